/*
 * Lists the subscription plans for a video's offers and runs the purchase flow. The plans are
 * loaded first, then a plan is bought through Billing and the purchase token is claimed with the
 * API. After that the user is reloaded, the video opens and the screen closes. A loader covers the
 * screen during each network step, and every callback hides it again before it shows results or a
 * long error toast. Any failure leaves the user on this screen, where they can buy again.
 */
package tv.tok.vp.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import stubs.billing.Billing;
import tv.tok.vp.Constants;
import tv.tok.vp.Globals;
import tv.tok.vp.R;
import tv.tok.vp.ga.GAClient;
import tv.tok.vp.model.ClaimPlan;
import tv.tok.vp.model.Me;
import tv.tok.vp.model.SubscriptionPlan;
import tv.tok.vp.model.Subscriptions;
import tv.tok.vp.model.Video;
import tv.tok.vp.remote.Callback;
import tv.tok.vp.remote.VPAPIClient;
import tv.tok.vp.remote.VPAPIException;
import tv.tok.vp.ui.sharedviews.WebImageView;
import tv.tok.vp.utils.CoverUtils;

/**
 * Shows the plans that unlock a video's offers. A bought plan is claimed, the user is refreshed
 * and the video opens. The offers and the video come from the extras of
 * VPBaseActivity.requestSubscription.
 */
public class VPSubscriptionActivity extends VPBaseActivity {

    /**
     * Built only from the intent extras, so it holds just the offers, id and type needed to fetch
     * plans and to open the video afterwards.
     */
    private Video mVideo;

    public VPSubscriptionActivity() {
        super(R.layout.tokvp_activity_subscription);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);
        setActionTitle(R.string.tokvp_subscription_title);

        // The video type key is put twice, as a String and then as a Serializable; the Serializable
        // is the one kept.
        Bundle extras = getIntent().getExtras();
        // Created even when there are no extras, so mVideo is never null; its fields are then
        // null, and getSubscriptionPlans receives null offers.
        mVideo = new Video();
        if (extras != null) {
            mVideo.offers = extras.getStringArray(Constants.VPIntentKey.OFFERS);
            mVideo.videoId = extras.getString(Constants.VPIntentKey.VIDEO_ID);
            mVideo.videoType = (Video.Type) extras.getSerializable(Constants.VPIntentKey.VIDEO_TYPE);
        }

        showLoader(true, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        VPAPIClient.getSubscriptionPlans(this, mVideo.offers, new Callback<Subscriptions, VPAPIException>() {
            @Override
            public void onResponse(Subscriptions subscriptions) {
                hideLoader();
                setupUI(subscriptions);
            }

            @Override
            public void onFailure(VPAPIException failure) {
                hideLoader();
                // On failure no plans are drawn, and the screen stays empty apart from the toast.
                showError();
            }
        });
    }

    private void setupUI(Subscriptions subscriptions) {
        // Tracked only after the plans arrive, so a failed load sends no screen view.
        GAClient.trackScreenView(this, "Subscription");

        WebImageView cover = (WebImageView) findViewById(R.id.tokvp_subscription_cover);
        // The cover URL is requested for the screen's width in pixels.
        cover.setImageUrl(CoverUtils.getUrl(subscriptions.cover, getResources().getDisplayMetrics().widthPixels));

        // A null plans list leaves only the cover on screen.
        if (subscriptions.plans != null) {
            ViewGroup plansContainer = (ViewGroup) findViewById(R.id.tokvp_subscription_plans);
            for (final SubscriptionPlan plan : subscriptions.plans) {
                // Inflated with attachToRoot false so that the container's layout params apply,
                // then added by hand below.
                View row = getLayoutInflater().inflate(R.layout.tokvp_subscription_plan, plansContainer, false);
                ((TextView) row.findViewById(R.id.tokvp_subscription_plan_title)).setText(plan.title);
                ((TextView) row.findViewById(R.id.tokvp_subscription_plan_description)).setText(plan.description);
                ((TextView) row.findViewById(R.id.tokvp_subscription_plan_period)).setText(plan.period);
                row.findViewById(R.id.tokvp_subscription_plan_buy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // plan is final in each loop pass, so each row's button buys its own plan.
                        buy(plan);
                    }
                });
                plansContainer.addView(row);
            }
        }
    }

    /**
     * A cancelled purchase leaves the screen as it is.
     */
    private void buy(final SubscriptionPlan plan) {
        // Only onPurchased moves the flow on, and the token it receives is what claim sends to the
        // API.
        Billing.purchase(plan.sku, new Billing.PurchaseListener() {
            @Override
            public void onPurchased(String purchaseToken) {
                claim(plan, purchaseToken);
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    private void claim(SubscriptionPlan plan, String purchaseToken) {
        // The loader stays up through a valid claim into refreshMeAndShowVideo, which hides it;
        // every other path hides it here.
        showLoader();
        VPAPIClient.claimPlan(this, plan.sku, getPackageName(), purchaseToken, new Callback<ClaimPlan, VPAPIException>() {
            @Override
            public void onResponse(ClaimPlan claimPlan) {
                // An invalid claim is treated the same as a failed call.
                if (claimPlan.valid) {
                    refreshMeAndShowVideo();
                } else {
                    hideLoader();
                    showError();
                }
            }

            @Override
            public void onFailure(VPAPIException failure) {
                hideLoader();
                showError();
            }
        });
    }

    /**
     * The refreshed user carries the claimed offer, so the video flow lets this video through
     * from now on.
     */
    private void refreshMeAndShowVideo() {
        VPAPIClient.getMe(this, new Callback<Me, VPAPIException>() {
            @Override
            public void onResponse(Me me) {
                // Stored before showVideo, so the access check there sees the new offers.
                Globals.setMe(me);
                hideLoader();
                showVideo(mVideo);
                // Finishing removes this screen, so Back from the video does not return to the
                // plans.
                finish();
            }

            @Override
            public void onFailure(VPAPIException failure) {
                // The purchase was already claimed and only the reload of the user failed; the
                // user is left here with the error toast.
                hideLoader();
                showError();
            }
        });
    }

    private void showError() {
        Toast.makeText(this, R.string.tokvp_error_general_try_again, Toast.LENGTH_LONG).show();
    }
}
