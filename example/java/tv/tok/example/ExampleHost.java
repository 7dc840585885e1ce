/*
 * Runs the platform end to end under Robolectric, the way a host app would. HostApplication starts
 * the local ApiServer and sends analytics to it before the platform initialises. The test then
 * launches VPMainActivity, waits for video rows, prints the screen's texts, renders the screen to
 * a PNG and lists the hits the server collected.
 */
package tv.tok.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.api.ApiServer;
import tv.tok.vp.R;
import tv.tok.vp.TokVideoPlatform;
import tv.tok.vp.ui.VPMainActivity;
import tv.tok.vp.ui.sharedviews.VideosContainer;

/**
 * A short host app, run under Robolectric by the README's start command: its Application starts the
 * platform, then it launches the platform, lets the home screen load from the API stand-in of stubs/
 * on port 8080, prints what the screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.HostApplication.class, qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    /**
     * Set by the first HostApplication.onCreate and reused while it is non-null; run() reads its
     * hits and stops it.
     */
    static ApiServer sServer;

    public static class HostApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            try {
                if (sServer == null)
                    sServer = ApiServer.start(8080);
                // Keep the analytics hits on this machine: the API stand-in collects them too.
                java.lang.reflect.Field collect = Class.forName("tv.tok.vp.ga.GAClient").getDeclaredField("sCollectEndpoint");
                // The field is package-private in another package, so it is reached by reflection;
                // it is static, so it is set with a null target.
                collect.setAccessible(true);
                collect.set(null, sServer.getBaseUrl() + "/collect");
            } catch (Exception ex) {
                // If the server cannot start or the field is missing, the Application fails, and
                // so does the test, instead of running against the real endpoint.
                throw new RuntimeException(ex);
            }
            TokVideoPlatform.onApplicationCreate(this);
        }
    }

    @Test
    public void run() throws Exception {
        // the host's own screen launches the platform
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent that launch starts is recorded on the host's shadow rather than run, so the
        // test takes it and builds VPMainActivity itself through setup().
        TokVideoPlatform.launch(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        VPMainActivity activity = Robolectric.buildActivity(VPMainActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        List<VideosContainer> rows = new ArrayList<>();
        // Up to 500 rounds of idle(20), about 10 s of wall time, wait for the home reply from a
        // pool thread; the loop ends at the first round that finds any visible row.
        for (int i = 0; i < 500 && rows.isEmpty(); i++) {
            idle(20);
            collect(root, rows);
        }
        idle(1500); // covers

        System.out.println();
        System.out.println("=== " + ((TextView) activity.findViewById(R.id.tokvp_toolbar_title)).getText() + " ===");
        for (VideosContainer row : rows) {
            List<String> texts = new ArrayList<>();
            texts(row, texts);
            // The first text found, depth first in child order, is the row's heading and the rest
            // are its items; a row without visible text prints an empty heading.
            System.out.println("* " + (texts.isEmpty() ? "" : texts.remove(0)));
            for (String text : texts)
                System.out.println("    - " + text);
        }

        // Measured and laid out again at the window's size so the drawing matches the loaded
        // views; NATIVE graphics mode makes draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/example-home.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println();
        System.out.println("Screen written to " + png);
        // Keys are measurement protocol parameters: t is the hit type, cd the screen name, ec and
        // ea the event category and action, tid the tracking id; an absent key prints null.
        for (Map<String, String> hit : sServer.getHits())
            System.out.println("Analytics hit: t=" + hit.get("t") + " cd=" + hit.get("cd") + " ec=" + hit.get("ec")
                    + " ea=" + hit.get("ea") + " tid=" + hit.get("tid"));
        sServer.stop();
    }

    /**
     * Runs the main-thread work already posted, gives background threads time to post their
     * results, then runs those results too.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first: a visible VideosContainer is added and not searched further, while any other
     * ViewGroup is searched even when hidden.
     */
    private static void collect(View view, List<VideosContainer> rows) {
        if (view instanceof VideosContainer && view.getVisibility() == View.VISIBLE)
            rows.add((VideosContainer) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), rows);
    }

    /**
     * Unlike collect, a hidden view hides its whole subtree; only non-empty TextViews are added,
     * and a TextView's children are never searched.
     */
    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }
}
