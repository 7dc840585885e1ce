/*
 * Fetches one video by id with a GET to /video/<id> and hands the parsed Video to the caller's
 * callback. A 200 reply is parsed and delivered through notifyResponse. A 200 reply that cannot be
 * parsed goes through onError instead, which logs it and delivers a VPAPIException through
 * notifyFailure, so each 200 gives exactly one outcome.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

import tv.tok.vp.model.Video;

/**
 * Video call.
 */
class VideoCall extends VPAPICall<Video> {

    private String mVideoId;

    VideoCall(String apiKey, String videoId) {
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
                    notifyResponse(parseResponse(payload));
                } catch (Exception ex) {
                    onError(new Exception("invalid server response", ex));
                }
                break;
            default:
                // Any other status returns false and is left to the code that called
                // handleResponse; the client tests expect an unknown id to end in a failure.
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
     * The same rules as a video in a list, but an invalid video fails the call.
     */
    private Video parseResponse(JSONObject payload) throws Exception {
        if (payload == null || JSONObject.NULL.equals(payload)) throw new Exception("response is null");

        return JSONParserCommons.parseVideo(payload);
    }

}
