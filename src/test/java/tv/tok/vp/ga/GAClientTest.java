/*
 * Checks what GAClient sends to the collect endpoint, using the hits the local ApiServer records
 * as maps of query fields. setUp waits for the single Init hit sent at startup, so each test
 * counts from one known hit.
 */
package tv.tok.vp.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import tv.tok.vp.Globals;
import tv.tok.vp.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GAClientTest {

    private ApiServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        app = RuntimeEnvironment.getApplication();
        // the "Init" event of onApplicationCreate
        TestSupport.waitFor("init hit", () -> server.getHits().size() == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screenViewAndEventReachCollect() {
        GAClient.trackScreenView(app, "Main");
        GAClient.trackEvent(app, "Video VOD", "Video Seek Forward", "vod-free-1", 4000L);
        // Three hits arrive in the order they were tracked: Init, then the screen view, then the
        // event.
        TestSupport.waitFor("hits", () -> server.getHits().size() == 3);
        List<Map<String, String>> hits = server.getHits();
        assertEquals("Init", hits.get(0).get("ea"));
        // The Init event is sent without a label.
        assertFalse(hits.get(0).containsKey("el"));
        Map<String, String> view = hits.get(1);
        assertEquals("screenview", view.get("t"));
        assertEquals("Main", view.get("cd"));
        assertEquals(Globals.getGaUid(), view.get("tid"));
        assertNotNull(view.get("cid"));
        assertEquals(Globals.getAppCodename(), view.get("an"));
        assertEquals(Globals.getAppPackage(), view.get("aid"));
        assertEquals(Globals.getAppVersion(), view.get("av"));
        Map<String, String> event = hits.get(2);
        assertEquals("event", event.get("t"));
        assertEquals("Video VOD", event.get("ec"));
        assertEquals("Video Seek Forward", event.get("ea"));
        assertEquals("vod-free-1", event.get("el"));
        assertEquals("4000", event.get("ev"));
        // Hits from the same client carry the same client id.
        assertEquals(view.get("cid"), event.get("cid"));
    }

    @Test
    public void failedHitStaysQueuedAcrossProcessesAndGoesFirst() throws Exception {
        // While collect fails, the server records nothing, so the event stays queued.
        server.setCollectFailing(true);
        GAClient.trackEvent(app, "Widget", "Widget Scrolled");
        // reset drops GAClient's in-memory state, as a new process would, and both the queued hit
        // and the client id must survive it.
        GAClient.reset();
        server.setCollectFailing(false);
        GAClient.trackScreenView(app, "Widget");
        // The hits are Init, the queued event and the new screen view, so the retried hit is sent
        // before the new one.
        TestSupport.waitFor("queued hits", () -> server.getHits().size() == 3);
        List<Map<String, String>> hits = server.getHits();
        assertEquals("Widget Scrolled", hits.get(1).get("ea"));
        assertEquals("Widget", hits.get(2).get("cd"));
        // Matching the cid of the Init hit shows that the client id outlived reset.
        assertEquals(hits.get(0).get("cid"), hits.get(2).get("cid"));
    }
}
