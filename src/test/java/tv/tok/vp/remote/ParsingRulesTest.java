/*
 * Pins the parsing rules of JSONParserCommons, and checks that WidgetCall and SmartHighlightsCall
 * turn a finished reply into exactly one callback event, without a server. Replies are fed
 * straight to onCompleted, with the callback set by hand.
 */
package tv.tok.vp.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.tok.vp.model.EmbeddedVideo;
import tv.tok.vp.model.SmartHighLights;
import tv.tok.vp.model.Video;

@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

    private static JSONObject json(String s) throws Exception {
        // Lets the JSON be written with single quotes, so any apostrophe in a test string would
        // also become a double quote.
        return new JSONObject(s.replace('\'', '"'));
    }

    private static void assertRejected(String video) throws Exception {
        try {
            JSONParserCommons.parseVideo(json(video));
            fail("accepted " + video);
        } catch (Exception expected) {
        }
    }

    @Test
    public void videoFields() throws Exception {
        // The id and type are trimmed, the type ignores case, and offers lose null and blank
        // entries after trimming: [' premium ',null,' '] gives [premium].
        Video v = JSONParserCommons.parseVideo(json("{'video_id':' v1 ','video_type':' LIVE ','offers':[' premium ',null,' ']}"));
        assertEquals("v1", v.videoId);
        assertEquals(Video.Type.LIVE, v.videoType);
        assertArrayEquals(new String[] {"premium"}, v.offers);
        assertEquals(Video.Type.SMART_HIGHLIGHTS, JSONParserCommons.parseVideo(json("{'video_id':'a','video_type':'smart-highlights'}")).videoType);
        assertRejected("{'video_type':'vod'}");
        assertRejected("{'video_id':'','video_type':'vod'}");
        assertRejected("{'video_id':'a','video_type':'movie'}");
        // A related video that breaks the rules, here one without video_type, rejects the whole
        // video.
        assertRejected("{'video_id':'a','video_type':'vod','related_videos':[{'video_id':'b'}]}");

        String embedded = "{'video_id':'a','video_type':'live','stream_hls':'u','live_badge_position':";
        assertEquals(EmbeddedVideo.LiveBadgePosition.TOP_LEFT, JSONParserCommons.parseEmbeddedVideo(json(embedded + "' Top-Left '}")).liveBadgePosition);
        // An unknown badge position such as middle falls back to BOTTOM_RIGHT instead of failing;
        // the known positions are trimmed and case-insensitive.
        assertEquals(EmbeddedVideo.LiveBadgePosition.BOTTOM_RIGHT, JSONParserCommons.parseEmbeddedVideo(json(embedded + "'middle'}")).liveBadgePosition);
        try {
            JSONParserCommons.parseEmbeddedVideo(json("{'video_id':'a','video_type':'vod','live_badge_position':'top-left'}"));
            fail("embedded video without stream_hls accepted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void repliesGiveOneOutcome() throws Exception {
        // bad items of a list are dropped
        VPAPIClientTest.Result<Video[]> widget = new VPAPIClientTest.Result<>();
        WidgetCall widgetCall = new WidgetCall("");
        widgetCall.mCallback = widget;
        // Calling onCompleted directly skips the network, and the body is passed in as UTF-8
        // bytes.
        widgetCall.onCompleted(200, "OK", "application/json", Collections.<String, String>emptyMap(),
                "{\"videos\":[{\"video_id\":\"a\",\"video_type\":\"vod\"},{\"video_type\":\"vod\"},null]}".getBytes("UTF-8"));
        assertEquals("[response]", widget.events.toString());
        // Of the three items, the one without video_id fails and the null is skipped, which leaves
        // one video and a single response event.
        assertEquals(1, widget.value.length);

        // a smart highlights reply without its arrays, a body that is not JSON, an unhandled status
        String[][] replies = {{"200", "{\"video_id\":\"s\",\"video_type\":\"smart-highlights\"}"}, {"200", "<html>"}, {"500", "{}"}};
        for (String[] reply : replies) {
            VPAPIClientTest.Result<SmartHighLights> r = new VPAPIClientTest.Result<>();
            SmartHighlightsCall call = new SmartHighlightsCall("", "s");
            call.mCallback = r;
            call.onCompleted(Integer.parseInt(reply[0]), "", "application/json", Collections.<String, String>emptyMap(), reply[1].getBytes("UTF-8"));
            // Each reply must give exactly one failure and nothing else, including the 500 that
            // handleResponse declines.
            assertEquals(reply[1], "[failure]", r.events.toString());
        }
    }
}
