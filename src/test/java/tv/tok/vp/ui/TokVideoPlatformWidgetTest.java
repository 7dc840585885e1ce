/*
 * Puts the video platform widget in a plain host activity with a text colour attribute, first
 * pointed at an address with no server, so its load fails and the error view shows. After it is
 * pointed at the running server, a retry tap must list the videos in that colour. A rebind of the
 * first row must keep its cover, and a row tap must start VPWidgetActivity for that video.
 */
package tv.tok.vp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.api.ApiServer;
import tv.tok.vp.R;
import tv.tok.vp.TestSupport;
import tv.tok.vp.TokVideoPlatformWidget;
import tv.tok.vp.ui.sharedviews.WebImageView;

@RunWith(RobolectricTestRunner.class)
public class TokVideoPlatformWidgetTest {

    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theWidgetListsTheVideosAfterARetryAndATapOpensTheVideo() throws Exception {
        server = TestSupport.startPlatform();
        // A server started and stopped at once leaves an address that nothing answers on, so the
        // widget's first request fails.
        ApiServer closed = ApiServer.start(0);
        closed.stop();
        TestSupport.pointAt(closed);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TokVideoPlatformWidget widget = new TokVideoPlatformWidget(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tokvpWidgetTextColor, "#FFAA0000").build());
        host.setContentView(widget);
        View error = widget.findViewById(R.id.tokvp_widget_error);
        TestSupport.waitFor("the error", () -> error.getVisibility() == View.VISIBLE);

        TestSupport.pointAt(server);
        widget.findViewById(R.id.tokvp_widget_error_retry).performClick();
        RecyclerView list = widget.findViewById(R.id.tokvp_widget_recycler);
        // Requires four adapter items and at least one laid-out child, so that child 0 can be
        // read.
        TestSupport.waitFor("the videos", () -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);
        assertEquals(View.GONE, error.getVisibility());
        TextView title = list.getChildAt(0).findViewById(R.id.tokvp_widget_item_title);
        assertEquals("Match of the week", title.getText().toString());
        // The colour given in the attribute set, #FFAA0000, reaches the item title.
        assertEquals(0xFFAA0000, title.getCurrentTextColor());

        // binding the same video again keeps its cover
        WebImageView cover = list.getChildAt(0).findViewById(R.id.tokvp_cover);
        TestSupport.waitFor("the cover", () -> cover.getImageUrl() != null);
        // A change notice with a payload rebinds row 0 in place; idling the main looper lets the
        // rebind run before the check.
        list.getAdapter().notifyItemChanged(0, "the same video");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(cover.getImageUrl());

        list.getChildAt(0).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VPWidgetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("vod-free-1", intent.getStringExtra("tokvp_intentkey_video_id"));
    }
}
