/*
 * Requests one video with a GET to "/video/{videoId}" and, on HTTP 200, parses the body into a
 * SmartHighLights holding the video's header fields plus three lists read from a nested
 * smart_highlights object: highlights, plays and players. Parsing is all or nothing: a JSON type
 * error is rethrown, so handleResponse routes it through onError to notifyFailure and no partial
 * result is delivered. The static helpers never touch the stored video id, which only shapes the
 * endpoint. Any other status makes handleResponse return false.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.vp.model.SmartHighLights;
import tv.tok.vp.model.Video;

/**
 * Smart Highlights call.
 */
class SmartHighlightsCall extends VPAPICall<SmartHighLights> {
    /**
     * Read only by buildEndpoint, e.g. "abc" gives "/video/abc".
     */
    private String mVideoId;

    SmartHighlightsCall(String apiKey, String videoId) {
        super(apiKey);
        mVideoId = videoId;
    }

    @Override
    Method buildMethod() {
        return Method.GET;
    }

    @Override
    String buildEndpoint() {
        return "/video/" + mVideoId;
    }

    @Override
    boolean handleResponse(int responseCode, Map<String,String> responseHeaders, JSONObject payload) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                try {
                    // Failures from parseResponse arrive here as one of three kinds: the
                    // null-payload error, a JSONException wrapped as "Unexpected response value",
                    // or a plain video type error. Each is wrapped again as "invalid server
                    // response" before onError.
                    notifyResponse(parseResponse(payload));
                } catch (Exception ex) {
                    onError(new Exception("invalid server response", ex));
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    void onError(Exception ex) {
        Log.e("TOKVP.API", "API error (" + buildEndpoint() + ")", ex);
        notifyFailure(new VPAPIException("API Error", ex));
    }

    /**
     * Unlike the other calls, this one requires smart_highlights and all three of its arrays. A
     * JSONException is rethrown, so handleResponse reports it once through onError.
     */
    private SmartHighLights parseResponse(JSONObject payload) throws Exception {
        if (payload == null || JSONObject.NULL.equals(payload)) throw new Exception("response is null");

        SmartHighLights smartHighLights = new SmartHighLights();

        try {
            smartHighLights.videoId = payload.getString("video_id");
            // A missing or unknown video_type throws a plain Exception. That is not caught below
            // and reaches the catch in handleResponse instead.
            smartHighLights.videoType = parseVideoType(payload, "video_type", true);
            // optString never throws, so these three fields cannot fail the call and read "" when
            // absent.
            smartHighLights.title = payload.optString("title");
            smartHighLights.description = payload.optString("description");
            smartHighLights.cover = payload.optString("cover");

            /* SMART HIGHLIGHTS */
            JSONObject json = payload.getJSONObject("smart_highlights");
            // The arrays are read in this order; a failure in highlights means plays and players
            // are never parsed.
            smartHighLights.highlights = parseHighlights(json.getJSONArray("highlights"));
            smartHighLights.plays = parsePlays(json.getJSONArray("plays"));
            smartHighLights.players = parsePlayers(json.getJSONArray("players"));

        } catch (JSONException e) {
            // The cause is kept, so the log in onError shows the original JSON failure beneath the
            // wrapping exceptions.
            throw new Exception("Unexpected response value", e);
        }

        return smartHighLights;
    }

    /**
     * There is no per-item skip. Any entry that is not an object, including null, throws and fails
     * the whole response. id and name default to "", and stream_hls defaults to null.
     */
    private static SmartHighLights.Highlight[] parseHighlights(JSONArray array) throws JSONException {
        // An empty JSON array gives a zero-length array, never null.
        List<SmartHighLights.Highlight> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++){
            JSONObject jsonObject = array.getJSONObject(i);
            SmartHighLights.Highlight highlight = new SmartHighLights.Highlight();
            highlight.id = jsonObject.optString("id");
            highlight.name = jsonObject.optString("name");
            highlight.streamHls = jsonObject.optString("stream_hls", null);
            // An absent "default" means false.
            highlight._default = jsonObject.optBoolean("default", false);
            list.add(highlight);
        }
        return list.toArray(new SmartHighLights.Highlight[list.size()]);
    }

    /**
     * Same rules as parseHighlights. duration is kept as text, with "" when absent.
     */
    private static SmartHighLights.Play[] parsePlays(JSONArray array) throws JSONException {
        List<SmartHighLights.Play> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++){
            JSONObject jsonObject = array.getJSONObject(i);
            SmartHighLights.Play play = new SmartHighLights.Play();
            play.id = jsonObject.optString("id");
            play.name = jsonObject.optString("name");
            // No number parsing is done, so a numeric duration is stored in its text form.
            play.duration = jsonObject.optString("duration");
            play.streamHls = jsonObject.optString("stream_hls", null);
            list.add(play);
        }
        return list.toArray(new SmartHighLights.Play[list.size()]);
    }

    /**
     * Same per-entry rules as parseHighlights: each entry must be an object, id, name, picture and
     * duration fall back to "", stream_hls to null, and there is no default flag.
     */
    private static SmartHighLights.Player[] parsePlayers(JSONArray array) throws JSONException {
        List<SmartHighLights.Player> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++){
            JSONObject jsonObject = array.getJSONObject(i);
            SmartHighLights.Player player = new SmartHighLights.Player();
            player.id = jsonObject.optString("id");
            player.name = jsonObject.optString("name");
            player.picture = jsonObject.optString("picture");
            player.duration = jsonObject.optString("duration");
            player.streamHls = jsonObject.optString("stream_hls", null);
            list.add(player);
        }
        return list.toArray(new SmartHighLights.Player[list.size()]);
    }

    /**
     * Mirrors JSONParserCommons.parseVideoType: the same three values, with case and whitespace
     * ignored. The two must accept the same strings.
     */
    private static Video.Type parseVideoType(JSONObject obj, String fieldName, boolean requiredNotNull, Video.Type... restrictedValues) throws Exception {
        // isNull covers both a missing key and JSON null. The only caller passes true, so the null
        // return is never reached from this file.
        if (obj.isNull(fieldName)) {
            if (requiredNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }

        String value = obj.getString(fieldName).trim().toLowerCase();
        Video.Type ret;
        switch (value) {
            case "vod":
                ret = Video.Type.VOD;
                break;
            case "smart-highlights":
                ret = Video.Type.SMART_HIGHLIGHTS;
                break;
            case "live":
                ret = Video.Type.LIVE;
                break;
            default:
                // The rejected value is quoted after normalising, e.g. " Clip " appears as 'clip'
                // in the message.
                throw new Exception("invalid video type value '" + value + "' in field " + fieldName + " (unknown value)");
        }

        // An empty restrictedValues admits every parsed type; the only caller passes none, so this
        // check is skipped.
        if (restrictedValues != null && restrictedValues.length > 0) {
            boolean found = false;

            for (Video.Type aux : restrictedValues) {
                if (ret.equals(aux)) {
                    found = true;
                    break;
                }
            }

            if (!found){
                throw new Exception("invalid video type value '" + value + "' in field " + fieldName + " (not admitted value)");
            }
        }

        return ret;
    }
}
