/*
 * Runs the video flow that a widget tap starts, against the local platform server, and checks
 * where it leads. A video needing an offer goes to VPSubscriptionActivity once the user is
 * registered, and a free one goes straight to VPVodPlayerActivity. On the subscription screen,
 * only a purchase the server accepts grants the offer, opens the player and finishes the screen.
 */
package tv.tok.vp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import stubs.billing.Billing;
import tv.tok.vp.Globals;
import tv.tok.vp.R;
import tv.tok.vp.TestSupport;
import tv.tok.vp.model.Video;

@RunWith(RobolectricTestRunner.class)
public class VPSubscriptionActivityTest {

    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the widget screen as a widget tap does and returns the screen the video flow opens. */
    private Intent startFlow(String videoId, String... offers) {
        // offers goes in as a String[] extra; when no offers are given, it is an empty array.
        Intent intent = new Intent(app, VPWidgetActivity.class);
        intent.putExtra("tokvp_intentkey_offers", offers);
        intent.putExtra("tokvp_intentkey_video_id", videoId);
        intent.putExtra("tokvp_intentkey_video_type", Video.Type.VOD);
        Robolectric.buildActivity(VPWidgetActivity.class, intent).setup();
        // peek leaves the intent in place while waiting, so the following get returns that same
        // intent and removes it.
        TestSupport.waitFor("a screen for " + videoId, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void videoFlowRegistersThenOpensSubscriptionOrPlayer() {
        Intent paid = startFlow("vod-premium-1", "premium");
        // The flow has registered the user by the time it opens a screen.
        assertTrue(Globals.getMe().registered);
        assertEquals(VPSubscriptionActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals("vod-premium-1", paid.getStringExtra("tokvp_intentkey_video_id"));

        // With no offers, the free video goes straight to the player.
        Intent free = startFlow("vod-free-1");
        assertEquals(VPVodPlayerActivity.class.getName(), free.getComponent().getClassName());
        assertEquals("vod-free-1", free.getStringExtra("tokvp_intentkey_video_id"));
    }

    @Test
    public void subscriptionStaysUnpaidUntilAPurchaseIsClaimed() {
        VPSubscriptionActivity activity = Robolectric.buildActivity(VPSubscriptionActivity.class,
                startFlow("vod-premium-1", "premium")).setup().get();
        ViewGroup plans = activity.findViewById(R.id.tokvp_subscription_plans);
        // The server lists two plans; index 0 is the monthly one that the test buys.
        TestSupport.waitFor("plans", () -> plans.getChildCount() == 2);
        ViewGroup monthly = (ViewGroup) plans.getChildAt(0);

        // The billing stand-in answers unpaid: nothing is claimed and the screen stays.
        monthly.findViewById(R.id.tokvp_subscription_plan_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        // startFlow already took the subscription intent, so any intent here would be a new screen
        // started by the tap.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // A purchase the server does not accept (empty token) is an invalid claim: error toast.
        Billing.setNextPurchase("");
        monthly.findViewById(R.id.tokvp_subscription_plan_buy).performClick();
        TestSupport.waitFor("error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.tokvp_error_general_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Billing.setNextPurchase("token-1");
        monthly.findViewById(R.id.tokvp_subscription_plan_buy).performClick();
        TestSupport.waitFor("the player", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VPVodPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("vod-premium-1", player.getStringExtra("tokvp_intentkey_video_id"));
        // The accepted purchase added the offer to the user held in Globals.
        assertTrue(Arrays.asList(Globals.getMe().offers).contains("premium"));
        assertTrue(activity.isFinishing());
    }
}
