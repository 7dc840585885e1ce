/*
 * Checks WebImageView and HttpBitmapLoader against cover images served by the local platform
 * server. The first test shows a cover through the view, then stops the server and loads the same
 * URL at a smaller size, so the bitmap can only come from the disk cache. The second test sends
 * three requests for one URL and cancels one of them.
 */
package tv.tok.vp.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.api.ApiServer;
import tv.tok.vp.TestSupport;
import tv.tok.vp.net.HttpBitmapLoader;
import tv.tok.vp.ui.sharedviews.WebImageView;

@RunWith(RobolectricTestRunner.class)
public class WebImageViewTest {

    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCoverLoadsOverHttpAndAgainFromTheDiskCache() throws Exception {
        server = TestSupport.startPlatform();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebImageView cover = new WebImageView(host);
        // A one-element array lets the anonymous listener count loads.
        final int[] loads = {0};
        cover.setListener(new WebImageView.Listener() {
            @Override public void onLoadError() {}
            @Override public void onImageLoaded() { loads[0]++; }
        });
        String url = server.getBaseUrl() + "/covers/vod-1.png?w=324";
        cover.setImageUrl(url);
        host.setContentView(cover);
        TestSupport.waitFor("the cover", () -> loads[0] > 0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) cover.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(160, shown.getWidth());

        // with the server gone, a load at another size (not in memory) can only come from the
        // cache file (HttpClient keeps it in the cache folder of the first context it served)
        server.stop();
        final Bitmap[] again = {null};
        HttpBitmapLoader.load(host, url, 80, 45, new HttpBitmapLoader.Callback() {
            @Override public void onLoaded(String u, Bitmap bitmap, boolean fromMemory) { again[0] = bitmap; }
            @Override public void onError(String u) {}
        });
        TestSupport.waitFor("the cached cover", () -> again[0] != null);
        assertEquals(80, again[0].getWidth());
        // the first layout came while the cover was loading, and started no second load
        assertEquals(1, loads[0]);
    }

    @Test
    public void callersOfOneUrlGetTheirOwnSizeAndCancelOnlyTheirOwnRequest() throws Exception {
        server = TestSupport.startPlatform();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The nanoTime query makes a URL no earlier load has used, so no cached copy can match it.
        String url = server.getBaseUrl() + "/covers/vod-2.png?t=" + System.nanoTime();
        List<String> got = new ArrayList<>();
        HttpBitmapLoader.Canceller cancelled = HttpBitmapLoader.load(host, url, 80, 45, answer("cancelled", got));
        HttpBitmapLoader.load(host, url, 80, 45, answer("small", got));
        HttpBitmapLoader.load(host, url, answer("full", got));
        // Cancelled right after the three loads are sent, so only the other two callers are
        // answered: the sized one at 80 pixels wide and the unsized one at full width, 160.
        cancelled.cancel();
        TestSupport.waitFor("two answers", () -> got.size() == 2);
        // Sorted because the order of the two answers is not fixed.
        Collections.sort(got);
        assertEquals("[full 160, small 80]", got.toString());
    }

    private static HttpBitmapLoader.Callback answer(final String caller, final List<String> got) {
        return new HttpBitmapLoader.Callback() {
            // Records the caller with the bitmap width, or with error, as one string per answer.
            @Override public void onLoaded(String u, Bitmap bitmap, boolean fromMemory) { got.add(caller + " " + bitmap.getWidth()); }
            @Override public void onError(String u) { got.add(caller + " error"); }
        };
    }
}
