/*
 * Each public method reads the stored key, builds the matching call and runs it with the caller's
 * callback. forceUserRegistration chains a RegisterCall and a MeCall and keeps the running one in
 * a one-element array, so that a single controller can cancel either. ForwardingCallback routes
 * the intermediate steps' failures, network issues and cancels to the caller.
 */
package tv.tok.vp.remote;

import android.content.Context;

import tv.tok.vp.Globals;
import tv.tok.vp.model.Category;
import tv.tok.vp.model.ClaimPlan;
import tv.tok.vp.model.Home;
import tv.tok.vp.model.Me;
import tv.tok.vp.model.Season;
import tv.tok.vp.model.SmartHighLights;
import tv.tok.vp.model.Subscriptions;
import tv.tok.vp.model.Video;
import tv.tok.vp.utils.StringUtils;

/**
 * Entry point of the platform API. Each method runs its call with the user's API key, kept in the
 * environment preferences (empty before registration), and returns the controller that cancels it.
 */
public class VPAPIClient {

    /**
     * Written only after a successful registration and read by every call.
     */
    private static final String PREF_API_KEY = "api_key";

    public static CallController getHome(Context context, Callback<Home, VPAPIException> callback) {
        return new HomeCall(getApiKey(context)).execute(context, callback);
    }

    public static CallController getCategory(Context context, String categoryId, Callback<Category, VPAPIException> callback) {
        return new CategoryCall(getApiKey(context), categoryId).execute(context, callback);
    }

    public static CallController getSeason(Context context, String categoryId, String seasonId, Callback<Season, VPAPIException> callback) {
        return new SeasonCall(getApiKey(context), categoryId, seasonId).execute(context, callback);
    }

    public static CallController getVideo(Context context, String videoId, Callback<Video, VPAPIException> callback) {
        return new VideoCall(getApiKey(context), videoId).execute(context, callback);
    }

    public static CallController getSmartHighLights(Context context, String videoId, Callback<SmartHighLights, VPAPIException> callback) {
        return new SmartHighlightsCall(getApiKey(context), videoId).execute(context, callback);
    }

    public static CallController getWidgetVideos(Context context, Callback<Video[], VPAPIException> callback) {
        return new WidgetCall(getApiKey(context)).execute(context, callback);
    }

    public static CallController getSubscriptionPlans(Context context, String[] offers, Callback<Subscriptions, VPAPIException> callback) {
        return new GetSubscriptionPlansCall(getApiKey(context), offers).execute(context, callback);
    }

    public static CallController claimPlan(Context context, String sku, String packageName, String purchaseToken, Callback<ClaimPlan, VPAPIException> callback) {
        return new ClaimPlanCall(getApiKey(context), sku, packageName, purchaseToken).execute(context, callback);
    }

    /**
     * Delivers the Me; the caller stores it with Globals.setMe.
     */
    public static CallController getMe(Context context, Callback<Me, VPAPIException> callback) {
        return new MeCall(getApiKey(context)).execute(context, callback);
    }

    /**
     * Registers the user when no API key is kept, keeping the new key, then loads the user into
     * Globals.setMe and answers onResponse(null). The returned controller (also set on the
     * callback) cancels whichever of the two calls is running.
     */
    public static CallController forceUserRegistration(final Context context, final Callback<Void, VPAPIException> callback) {
        // A one-element array, so the anonymous callback and the controller can replace and read
        // the running call after this method returns.
        final CallController[] current = new CallController[1];
        final Callback<Me, VPAPIException> meCallback = new ForwardingCallback<Me>(callback) {
            @Override
            public void onResponse(Me me) {
                // The Me is stored before the caller hears of success, so the caller can read it
                // from Globals at once.
                Globals.setMe(me);
                callback.onResponse(null);
            }
        };

        String apiKey = getApiKey(context);
        // Only an empty key triggers registration; any stored key goes straight to MeCall, even
        // one the server rejects.
        if (StringUtils.isEmpty(apiKey)) {
            current[0] = new RegisterCall(apiKey).execute(context, new ForwardingCallback<String>(callback) {
                @Override
                public void onResponse(String newApiKey) {
                    // Stored before MeCall starts, so a later MeCall failure does not cause
                    // another registration next time.
                    Globals.getEnvironmentPreferences(context).edit().putString(PREF_API_KEY, newApiKey).apply();
                    // Replaced on the main thread, where Remote delivers replies, so a cancel
                    // after this point stops MeCall rather than the finished RegisterCall.
                    current[0] = new MeCall(newApiKey).execute(context, meCallback);
                }
            });
        } else {
            current[0] = new MeCall(apiKey).execute(context, meCallback);
        }

        CallController controller = new CallController() {
            @Override
            public void cancel() {
                // current[0] is assigned before this controller exists.
                current[0].cancel();
            }
        };
        // The caller's callback holds this composite controller, while each step's own controller
        // stays on its ForwardingCallback.
        callback.mCallController = controller;
        return controller;
    }

    private static String getApiKey(Context context) {
        // An empty default means not yet registered, which forceUserRegistration checks with
        // isEmpty.
        return Globals.getEnvironmentPreferences(context).getString(PREF_API_KEY, "");
    }

    /**
     * Passes failures, network issues and cancels of a step on to the caller's callback.
     */
    private static abstract class ForwardingCallback<R> extends Callback<R, VPAPIException> {

        private final Callback<?, VPAPIException> mTarget;

        ForwardingCallback(Callback<?, VPAPIException> target) {
            mTarget = target;
        }

        @Override
        public void onFailure(VPAPIException err) {
            mTarget.onFailure(err);
        }

        @Override
        public boolean onNetworkIssue() {
            // Returns the caller's answer unchanged, so the caller's choice on a network issue or
            // a cancel also applies to the running step.
            return mTarget.onNetworkIssue();
        }

        @Override
        public boolean onCancel() {
            return mTarget.onCancel();
        }
    }
}
