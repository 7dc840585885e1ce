/*
 * Runs each VPAPIClient request against the local ApiServer and checks both the parsed models and
 * the callback events. The expected values are the server's fixture data. Results are delivered on
 * the main looper, so tests wait for them through Result.await or TestSupport.waitFor. The plan
 * test registers first, so that the claim and getMe after it act for that user.
 */
package tv.tok.vp.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import tv.tok.vp.Globals;
import tv.tok.vp.TestSupport;
import tv.tok.vp.model.Category;
import tv.tok.vp.model.ClaimPlan;
import tv.tok.vp.model.EmbeddedVideo;
import tv.tok.vp.model.Home;
import tv.tok.vp.model.Me;
import tv.tok.vp.model.Season;
import tv.tok.vp.model.SmartHighLights;
import tv.tok.vp.model.Subscriptions;
import tv.tok.vp.model.Video;

@RunWith(RobolectricTestRunner.class)
public class VPAPIClientTest {

    /** Records what a call delivers, in order. */
    static class Result<R> extends Callback<R, VPAPIException> {
        /**
         * Keeps every callback in the order it arrived, so a test can assert that a call gave
         * exactly one outcome.
         */
        final List<String> events = new ArrayList<>();
        R value;
        VPAPIException failure;

        @Override public void onResponse(R ret) { events.add("response"); value = ret; }
        @Override public void onFailure(VPAPIException err) { events.add("failure"); failure = err; }
        /**
         * Returns false; with that, the refused-connection test sees a failure right after the
         * network event.
         */
        @Override public boolean onNetworkIssue() { events.add("network"); return false; }
        /**
         * Returns true, and the cancel test then sees nothing but this event.
         */
        @Override public boolean onCancel() { events.add("cancel"); return true; }

        R await() {
            TestSupport.waitFor("a response", () -> !events.isEmpty());
            // Any first event other than a response fails here too, not only a timeout.
            assertEquals("[response]", events.toString());
            return value;
        }
    }

    private ApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void home() {
        Result<Home> r = new Result<>();
        VPAPIClient.getHome(context, r);
        Home home = r.await();
        assertEquals("vod-free-1", home.embeddedVideo.videoId);
        assertEquals(EmbeddedVideo.LiveBadgePosition.BOTTOM_RIGHT, home.embeddedVideo.liveBadgePosition);
        assertTrue(home.embeddedVideo.muted);
        assertEquals(3, home.featuredVideos[0].video.length);
        assertEquals(2, home.categoryVideos.length);
        assertEquals("cat-sport", home.categories[0].categoryId);
    }

    @Test
    public void categoryAndSeason() {
        Result<Category> c = new Result<>();
        VPAPIClient.getCategory(context, "cat-sport", c);
        Category category = c.await();
        assertTrue(category.hasSeasons);
        assertEquals("2026", category.currentSeasonId);
        assertEquals(2, category.seasons.length);

        Result<Season> s = new Result<>();
        VPAPIClient.getSeason(context, "cat-sport", "2025", s);
        assertEquals("2025", s.await().seasonId);
    }

    @Test
    public void video() {
        Result<Video> r = new Result<>();
        VPAPIClient.getVideo(context, "vod-free-1", r);
        Video video = r.await();
        assertEquals(Video.Type.VOD, video.videoType);
        assertEquals("vod-free-2", video.relatedVideos[0].videoId);
        assertEquals(Video.Type.LIVE, video.relatedVideos[1].videoType);

        Result<Video> missing = new Result<>();
        VPAPIClient.getVideo(context, "no-such-video", missing);
        // An unknown id ends in a failure, not in a null response.
        TestSupport.waitFor("the failure", () -> !missing.events.isEmpty());
        assertEquals("[failure]", missing.events.toString());
    }

    @Test
    public void smartHighlights() {
        Result<SmartHighLights> r = new Result<>();
        VPAPIClient.getSmartHighLights(context, "sh-1", r);
        SmartHighLights sh = r.await();
        assertEquals(Video.Type.SMART_HIGHLIGHTS, sh.videoType);
        int defaults = 0, noStream = 0;
        for (SmartHighLights.Highlight h : sh.highlights) {
            if (h._default) defaults++;
            if (h.streamHls == null) noStream++;
        }
        // The fixture has exactly one default highlight and one highlight without a stream, so
        // both flags are counted item by item.
        assertEquals(1, defaults);
        assertEquals(1, noStream);
        assertTrue(sh.plays.length > 0 && sh.players.length > 0);
    }

    @Test
    public void registrationThenMe() {
        Result<Void> r = new Result<>();
        VPAPIClient.forceUserRegistration(context, r);
        // Registration delivers no value, so its effects are read from Globals and from the
        // environment preferences.
        r.await();
        Me me = Globals.getMe();
        assertTrue(me.registered);
        assertEquals(0, me.offers.length);
        // The API key received at registration is kept in the environment preferences.
        assertFalse(Globals.getEnvironmentPreferences(context).getString("api_key", "").isEmpty());
    }

    @Test
    public void plansThenClaimThenMe() {
        Result<Void> registration = new Result<>();
        VPAPIClient.forceUserRegistration(context, registration);
        // Registers first, so the claim and the getMe that follow act for a registered user.
        registration.await();

        Result<Subscriptions> plans = new Result<>();
        VPAPIClient.getSubscriptionPlans(context, new String[] {"premium"}, plans);
        Subscriptions subscriptions = plans.await();
        assertEquals(2, subscriptions.plans.length);
        assertEquals("tokvp.premium.month", subscriptions.plans[0].sku);

        Result<ClaimPlan> claim = new Result<>();
        VPAPIClient.claimPlan(context, "tokvp.premium.month", context.getPackageName(), "token-1", claim);
        assertTrue(claim.await().valid);
        // claim.value was already set by the await above.
        assertEquals("premium", claim.value.offer);

        Result<Me> me = new Result<>();
        VPAPIClient.getMe(context, me);
        // After the claim, the reloaded user carries the claimed offer.
        assertArrayEquals(new String[] {"premium"}, me.await().offers);
    }

    @Test
    public void refusedConnectionIsANetworkIssueThenAFailure() throws Exception {
        // Starting a server and then stopping it leaves a local port that refuses connections.
        ApiServer closed = ApiServer.start(0);
        closed.stop();
        TestSupport.pointAt(closed);
        Result<Home> r = new Result<>();
        VPAPIClient.getHome(context, r);
        // Two events are expected, so this waits for both instead of using await.
        TestSupport.waitFor("the failure", () -> r.events.size() == 2);
        assertEquals("[network, failure]", r.events.toString());
        // The failure keeps the connection's IOException as its cause.
        assertTrue(r.failure.getCause() instanceof IOException);
    }

    @Test
    public void cancelReachesOnCancelOnly() {
        Result<Void> r = new Result<>();
        VPAPIClient.forceUserRegistration(context, r);
        // Cancelled right after the request starts, through the callback's mCallController.
        r.mCallController.cancel();
        TestSupport.waitFor("the cancel", () -> !r.events.isEmpty());
        Result<Home> later = new Result<>();
        VPAPIClient.getHome(context, later);
        // A later request run to completion gives any late outcome of the cancelled call time to
        // arrive before the checks.
        later.await();
        assertEquals("[cancel]", r.events.toString());
        // Registration stored no user, so cancelling stopped its effect as well as its callbacks.
        assertNull(Globals.getMe());
    }
}
