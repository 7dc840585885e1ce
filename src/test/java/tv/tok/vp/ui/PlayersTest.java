/*
 * Drives the VOD, live and smart highlights player activities under Robolectric against a local
 * platform server, which is started before each test and stopped after it. Each activity is built
 * from an intent carrying only the video id. The main looper's clock is moved by hand, so playback
 * positions and controller times follow the simulated clock exactly. waitForClipStart and
 * waitForEvent hold a test until a new clip plays from its start and until the server has recorded
 * the matching analytics hit.
 */
package tv.tok.vp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import tv.tok.vp.R;
import tv.tok.vp.TestSupport;

/** The three players, each started with the intent the video flow builds. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * A new server for each test, so hits recorded in one test never reach waitForEvent in the
     * next.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T start(Class<T> activityClass, String videoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        // A null id leaves the extra out entirely, which is how the missing-id test reaches the
        // activity's error path.
        if (videoId != null) {
            intent.putExtra("tokvp_intentkey_video_id", videoId);
        }
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Moves the clock on, running what falls due on the main thread. */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SimpleExoPlayer player(Activity activity) {
        // getPlayer() can be null until the activity has attached a player, which is why the waits
        // check for null first.
        return ((SimpleExoPlayerView) activity.findViewById(R.id.tokvp_player)).getPlayer();
    }

    /** Lets an intro run, then waits until a clip is loaded (the buffering indicator gone) at its start. */
    private static SimpleExoPlayer waitForClipStart(String what, Activity activity) {
        advance(400);
        View buffering = activity.findViewById(R.id.tokvp_buffering);
        // The position check tells a new clip from the previous one. The smart highlights test
        // plays each clip for 3000 ms first, so an old clip would sit near 3000 while a new one
        // starts below 1000.
        TestSupport.waitFor(what, () -> player(activity) != null
                && buffering.getVisibility() == View.INVISIBLE && player(activity).getCurrentPosition() < 1000);
        return player(activity);
    }

    private void waitForEvent(String action) {
        TestSupport.waitFor("the event " + action, () -> {
            // Any hit recorded since the server started counts, not only new ones. Each action
            // waited on carries its own clip id, so an earlier step's hit cannot satisfy a later
            // wait.
            for (Map<String, String> hit : server.getHits()) {
                if (action.equals(hit.get("ea"))) {
                    return true;
                }
            }
            return false;
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void vodPlayerPlaysTheStreamWithItsTimesAndEndsOnTheRelatedVideos() {
        VPVodPlayerActivity activity = start(VPVodPlayerActivity.class, "vod-free-1");
        // vod.m3u8: three 2-second segments and an end
        TestSupport.waitFor("the stream loaded",
                () -> player(activity) != null && player(activity).getDuration() == 6000);

        // the controller polls every 250 ms: 2.35 to 2.6 s played, 3.4 to 3.65 s left
        advance(2600);
        assertEquals("0:02", text(activity, R.id.controller_elapsed));
        assertEquals("-0:03", text(activity, R.id.controller_remaining));

        // 2600 + 4000 = 6600 ms, past the 6000 ms duration, so playback has ended and the related
        // gallery shows, here with one video.
        advance(4000);
        ViewGroup related = activity.findViewById(R.id.tokvp_other_video_gallery_container);
        assertEquals(View.VISIBLE, related.getVisibility());
        assertEquals(1, related.getChildCount());
    }

    @Test
    public void vodPlayerWithoutVideoIdToastsAndCloses() {
        VPVodPlayerActivity activity = start(VPVodPlayerActivity.class, null);

        // The activity gives up during setup itself, so no wait is needed before checking the
        // finish or the toast.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.tokvp_error_general_try_again),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void livePlayerShowsTheBadgeAndPausesAndPlays() {
        VPLivePlayerActivity activity = start(VPLivePlayerActivity.class, "live-1");
        SimpleExoPlayer player = waitForClipStart("the live stream", activity);
        assertEquals(C.TIME_UNSET, player.getDuration());
        // the controls show as it starts to play
        advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tokvp_player_live_badge).getVisibility());
        View playPause = activity.findViewById(R.id.controller_streaming_play_pause);
        assertEquals(View.VISIBLE, playPause.getVisibility());

        playPause.performClick();
        long pausedAt = player.getCurrentPosition();
        // At least the 500 ms advanced since the clip started has played before the pause.
        assertTrue(pausedAt >= 500);
        advance(1000);
        assertEquals(pausedAt, player.getCurrentPosition());

        playPause.performClick();
        advance(1000);
        // Resumed playback follows the simulated clock exactly: advancing 1000 ms adds exactly
        // 1000 ms to the position.
        assertEquals(pausedAt + 1000, player.getCurrentPosition());
    }

    @Test
    public void smartHighlightsPlayerPlaysTheChosenHighlightPlayAndPlayer() {
        VPSmartHighlightsPlayerActivity activity = start(VPSmartHighlightsPlayerActivity.class, "sh-1");
        ViewGroup boxes = activity.findViewById(R.id.tokvp_box_container);
        // the highlights box opens by itself, on the default highlight
        TestSupport.waitFor("the highlights box", () -> {
            // Each poll moves the clock 100 ms, so work the activity posted for later can fall
            // due.
            advance(100);
            return boxes.findViewById(R.id.minutes) != null;
        });
        assertEquals("All the match", text(activity, R.id.minutes));

        ((SeekBar) boxes.findViewById(R.id.seekbar)).setProgress(1);
        // Moving the seek bar relabels the box at once, with no clock advance; step 1 is the goals
        // highlight.
        assertEquals("Goals", text(activity, R.id.minutes));
        boxes.findViewById(R.id.button).performClick();
        waitForClipStart("the highlight playing", activity);
        waitForEvent("Highlight Started hl-goals");
        // Plays 3000 ms so that the next waitForClipStart can only succeed on the newly chosen
        // clip.
        advance(3000);

        activity.findViewById(R.id.option_plays).performClick();
        GridLayout plays = activity.findViewById(R.id.grid);
        assertEquals("Opening goal (0:06)", ((TextView) plays.getChildAt(0)).getText().toString());
        plays.getChildAt(0).performClick();
        waitForClipStart("the play playing", activity);
        waitForEvent("Play Started play-1");
        advance(3000);

        RecyclerView players = openPlayers(activity);
        players.getChildAt(0).performClick();
        waitForClipStart("the player playing", activity);
        waitForEvent("Player Started player-1");

        // dragging the controller's seek bar back to the start is a backward seek
        advance(3000);
        SeekBar seekBar = activity.findViewById(R.id.controller_seekbar);
        long now = SystemClock.uptimeMillis();
        // A touch down and up at x = 0, the seek bar's left end, asks for position 0 after about
        // 3000 ms of play, hence a backward seek.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 1, 0));
        waitForEvent("Player Seek Backward player-1");
        assertTrue(player(activity).getCurrentPosition() < 1000);

        // a clip without a stream
        openPlayers(activity).getChildAt(2).performClick();
        assertEquals(activity.getString(R.string.tokvp_highlightsplayer_not_available),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the players option, then polls, advancing 100 ms each time, until the recycler holds
     * exactly three children.
     */
    private static RecyclerView openPlayers(Activity activity) {
        activity.findViewById(R.id.option_players).performClick();
        RecyclerView players = activity.findViewById(R.id.recycler);
        TestSupport.waitFor("the players listed", () -> {
            advance(100);
            return players.getChildCount() == 3;
        });
        return players;
    }
}
