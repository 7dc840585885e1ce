/*
 * Answers each purchase on the main thread from a one-shot token taken at request time; the sku is
 * ignored.
 */
package stubs.billing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's billing service, which the subscription screen asks to buy a plan.
 * No store is reached: a purchase request answers on the main thread as cancelled (nothing paid),
 * unless a test has set the next purchase with setNextPurchase, which then answers with that
 * purchase token once.
 */
public final class Billing {

    public interface PurchaseListener {
        void onPurchased(String purchaseToken);
        void onCancelled();
    }

    private static String sNextPurchaseToken;

    /** For tests only: the next purchase request is paid, with this token. */
    public static void setNextPurchase(String purchaseToken) {
        sNextPurchaseToken = purchaseToken;
    }

    public static void purchase(String sku, final PurchaseListener listener) {
        final String purchaseToken = sNextPurchaseToken;
        sNextPurchaseToken = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (purchaseToken != null) {
                    listener.onPurchased(purchaseToken);
                } else {
                    listener.onCancelled();
                }
            }
        });
    }
}
