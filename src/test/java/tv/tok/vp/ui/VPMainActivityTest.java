/*
 * Checks the home screen opened the way a host app opens it: TokVideoPlatform.launch is called
 * from a host activity, and the started intent is replayed into VPMainActivity. One test starts
 * with the platform unreachable, retries against the running server, and checks the rows and the
 * Sport row's see-all link. The other plays the embedded video, moves it to full screen and brings
 * it back.
 */
package tv.tok.vp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.api.ApiServer;
import tv.tok.vp.R;
import tv.tok.vp.TestSupport;
import tv.tok.vp.TokVideoPlatform;

@RunWith(RobolectricTestRunner.class)
public class VPMainActivityTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the home screen as a host activity's TokVideoPlatform.launch does. */
    private VPMainActivity launch() {
        // The host only supplies a context. Its shadow records the intent launch starts, and that
        // exact intent builds the home activity, so the home gets whatever extras launch puts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TokVideoPlatform.launch(host);
        return Robolectric.buildActivity(VPMainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static String rowTitle(LinearLayout rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.tokvp_videos_container_title)).getText().toString();
    }

    @Test
    public void homeShowsItsRowsAndRetriesAfterANetworkIssue() throws Exception {
        // Started and stopped at once, this server leaves an address with nothing behind it, so
        // the first home load fails and the retry button shows.
        ApiServer closed = ApiServer.start(0);
        closed.stop();
        TestSupport.pointAt(closed);
        VPMainActivity home = launch();
        View retry = home.findViewById(R.id.tokvp_home_retry_container);
        TestSupport.waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);

        TestSupport.pointAt(server);
        home.findViewById(R.id.tokvp_home_retry).performClick();
        LinearLayout rows = home.findViewById(R.id.tokvp_home_container);
        // the embedded video's row, one featured group, one group per category, other categories
        TestSupport.waitFor("the home rows", () -> rows.getChildCount() == 5);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals("Featured", rowTitle(rows, 1));
        assertEquals("Sport", rowTitle(rows, 2));
        assertEquals("News", rowTitle(rows, 3));
        assertEquals("Other categories", rowTitle(rows, 4));
        // The featured row holds three video cells in its horizontal container.
        assertEquals(3, ((LinearLayout) rows.getChildAt(1).findViewById(R.id.horizontalscrollViewContainer)).getChildCount());

        // Row 2 is Sport, so its see-all link must open the category screen with the Sport id.
        rows.getChildAt(2).findViewById(R.id.tokvp_videos_container_see_all).performClick();
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(VPCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("cat-sport", category.getStringExtra("tokvp_intentkey_category_id"));
    }

    @Test
    public void theEmbeddedPlayerGoesFullScreenAndBack() {
        VPMainActivity home = launch();
        SimpleExoPlayerView player = home.findViewById(R.id.tokvp_home_player);
        View play = home.findViewById(R.id.tokvp_home_player_play);
        TestSupport.waitFor("the embedded video", () -> play.getVisibility() == View.VISIBLE);
        // Tapping play hides the play overlay and sets the player to play when ready.
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertTrue(player.getPlayer().getPlayWhenReady());

        // Tapping the embedded container moves the same player view into the full-screen
        // container, as assertSame checks, and asks for landscape orientation.
        home.findViewById(R.id.tokvp_home_embedded_container).performClick();
        View fullScreen = home.findViewById(R.id.tokvp_embedded_full_screen_player_container);
        assertSame(fullScreen, player.getParent());
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        // The VOD controls appear only some time after the switch, so the test waits for them.
        TestSupport.waitFor("the VOD controls", () ->
                home.findViewById(R.id.tokvp_player_embedded_full_screen_vod_controls).getVisibility() == View.VISIBLE);

        // Closing puts the player view back in its home container and hides the full-screen
        // container. It also clears FLAG_FULLSCREEN from the window flags, which the bitwise AND
        // checks.
        home.findViewById(R.id.controller_streaming_close).performClick();
        assertSame(home.findViewById(R.id.tokvp_home_player_container), player.getParent());
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
