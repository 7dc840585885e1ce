/*
 * Starts the library inside Robolectric against a local ApiServer on a free port. It also gives
 * tests a polling wait for results that are delivered on the main looper.
 */
package tv.tok.vp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import tv.tok.vp.ga.GATestEndpoint;

/**
 * Starts the platform as a host app does, against the API stand-in on a free port of this machine,
 * and waits for work that the library hands to the main thread.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the API stand-in, runs onApplicationCreate and points the API and analytics at the stand-in. */
    public static ApiServer startPlatform() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl reports that port.
        ApiServer server = ApiServer.start(0);
        pointAt(server);
        Application app = RuntimeEnvironment.getApplication();
        TokVideoPlatform.onApplicationCreate(app);
        // Pointed a second time because onApplicationCreate sets the API URL from the app's
        // configuration; the first call lets the Init hit sent at startup reach this server.
        pointAt(server);
        // Clears any user a previous test stored, so each test begins unregistered.
        Globals.setMe(null);
        return server;
    }

    /** Points the API and the analytics endpoint at the given server. */
    public static void pointAt(ApiServer server) {
        Globals.sApiUrl = server.getBaseUrl();
        GATestEndpoint.set(server.getBaseUrl() + "/collect");
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the posted main-thread work on each pass; without it the callbacks never fire.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // The short sleep gives the server and network threads time between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
