/*
 * Checks TokVideoPlatform startup: the configuration values read into Globals, the Init analytics
 * hit, the language fallback, the rejection of an unknown environment, and that launch starts the
 * main screen. Every test that starts the platform keeps its server in the field so that tearDown
 * stops it.
 */
package tv.tok.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.api.ApiServer;
import tv.tok.vp.ui.VPMainActivity;

@RunWith(RobolectricTestRunner.class)
public class TokVideoPlatformTest {

    private ApiServer server;

    @After
    public void tearDown() {
        // Tests that never start a server leave it null.
        if (server != null)
            server.stop();
    }

    @Test
    public void startupReadsTheConfigAndTracksInit() throws Exception {
        server = TestSupport.startPlatform();
        Application app = RuntimeEnvironment.getApplication();
        // A second onApplicationCreate sets the API URL back to the configured one, and the first
        // assertion checks that.
        TokVideoPlatform.onApplicationCreate(app);

        assertEquals("http://localhost:8080", Globals.getApiUrl());
        assertEquals("UA-00000000-1", Globals.getGaUid());
        assertEquals("sample-app", Globals.getApiAppId());
        assertEquals("sample-service", Globals.getApiServiceId());
        assertEquals("en", Globals.getLanguage());
        assertEquals("tokvp", Globals.getAppCodename());
        assertEquals(app.getPackageName(), Globals.getAppPackage());
        assertTrue(Globals.getUserAgent(), Globals.getUserAgent().endsWith(" tokvp/" + Globals.getAppVersion()));
        // Holds only when sEnvPrefsId is dev.
        assertEquals("tokvp_dev", "tokvp_" + Globals.sEnvPrefsId);

        // The Init hit is sent asynchronously, so the test polls the server's recorded hits for
        // one with the Init category and this tracking id.
        TestSupport.waitFor("the Init event", () -> server.getHits().stream()
                .anyMatch(hit -> "Init".equals(hit.get("ec")) && "UA-00000000-1".equals(hit.get("tid"))));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aDeviceLanguageThatIsNotSupportedFallsBackToTheFirstSupported() throws Exception {
        server = TestSupport.startPlatform();
        assertEquals("en", Globals.getLanguage());
    }

    @Test
    public void anEnvironmentOtherThanDevOrRelThrows() {
        final Application real = RuntimeEnvironment.getApplication();
        Resources base = real.getResources();
        // Resources that answer qa for the environment string and pass every other lookup to the
        // real resources.
        final Resources qa = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.toktv_environment ? "qa" : super.getString(id);
            }
        };
        // A bare Application with no base context, so only getApplicationContext is usable. The
        // test relies on onApplicationCreate reading its resources through that call.
        Application app = new Application() {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(real) {
                    @Override
                    public Resources getResources() {
                        return qa;
                    }
                };
            }
        };
        try {
            TokVideoPlatform.onApplicationCreate(app);
            fail("an unsupported environment was accepted");
        } catch (RuntimeException ex) {
            assertEquals("Unsupported TOK environment: qa", ex.getMessage());
        }
    }

    @Test
    public void launchOpensTheHomeScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TokVideoPlatform.launch(host);
        // Robolectric records the started intent instead of running the activity, so only the
        // intent's target class is checked.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VPMainActivity.class.getName(), started.getComponent().getClassName());
    }
}
