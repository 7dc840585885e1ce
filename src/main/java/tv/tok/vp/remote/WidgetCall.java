/*
 * Fetches the widget's videos with a GET to /widget and delivers them as a Video array.
 * handleResponse parses only a 200 reply. A null payload fails the call through onError, which
 * logs the cause and wraps it in a VPAPIException. Any other status returns false to the caller of
 * handleResponse.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.vp.model.Video;

/**
 * Widget videos call.
 */
class WidgetCall extends VPAPICall<Video[]> {

    WidgetCall(String apiKey) {
        super(apiKey);
    }

    @Override
    Method buildMethod() {
        return Method.GET;
    }

    @Override
    String buildEndpoint() {
        return "/widget";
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
     * Invalid videos are logged and dropped. A missing or non-array "videos" gives null.
     */
    private Video[] parseResponse(JSONObject payload) throws Exception {
        if (payload == null || JSONObject.NULL.equals(payload)) throw new Exception("response is null");

        // Stays null unless a list is read, so a missing or null "videos" delivers a null array as
        // a successful response, not as a failure.
        Video[] ret = null;

        if (!payload.isNull("videos")) {
            try {
                List<Video> items = new ArrayList<>();
                JSONArray arr = payload.getJSONArray("videos");
                for (int i=0;i<arr.length();++i) {
                    // Null entries are skipped without a log, and an entry that fails parseVideo
                    // is logged and dropped. For example, [valid, no video_id, null] gives an
                    // array of one.
                    if (!arr.isNull(i)) {
                        try {
                            Video video = JSONParserCommons.parseVideo(arr.getJSONObject(i));
                            items.add(video);
                        } catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid widget videos item", ex);
                        }
                    }
                }
                ret = items.toArray(new Video[items.size()]);
            } catch (Exception ex) {
                Log.w("TOKVP.API", "invalid widget videos list", ex);
            }
        }

        return ret;
    }

}
