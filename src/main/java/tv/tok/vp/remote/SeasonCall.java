/*
 * Requests one season of a category with a GET to "/category/{categoryId}/{seasonId}" and, on HTTP
 * 200, parses the body into a Season handed to notifyResponse. The two ids are fixed at
 * construction and read only by buildEndpoint, which onError also calls to label its log line. Any
 * other status makes handleResponse return false. A null body is wrapped and sent through onError
 * to notifyFailure.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.vp.model.Season;
import tv.tok.vp.model.Video;

/**
 * Season call.
 */
class SeasonCall extends VPAPICall<Season> {

    /**
     * Both ids are set once by the constructor, e.g. ("c1", "s2") gives the endpoint
     * "/category/c1/s2".
     */
    private String mCategoryID;
    private String mSeasonId;

    SeasonCall(String apiKey, String categoryID, String seasonId) {
        super(apiKey);
        mCategoryID = categoryID;
        mSeasonId = seasonId;
    }

    @Override
    Method buildMethod() {
        return Method.GET;
    }

    @Override
    String buildEndpoint() {
        // Both ids are concatenated as given, so they must be usable as path segments. A null id
        // becomes the text "null".
        return "/category/"+mCategoryID+"/"+mSeasonId;
    }

    @Override
    boolean handleResponse(int responseCode, Map<String,String> responseHeaders, JSONObject payload) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                try {
                    // Only a null payload makes parseResponse throw; every other problem is
                    // absorbed inside it, so a 200 with odd content still reports a Season.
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
     * Header fields use optString: missing ones become "" and never fail the call. Invalid videos
     * are logged and dropped. A non-array "videos" leaves videos unset.
     */
    private Season parseResponse(JSONObject payload) throws Exception {
        if (payload == null || JSONObject.NULL.equals(payload)) throw new Exception("response is null");

        Season ret = new Season();
        // These header fields are not compared with mCategoryID or mSeasonId, so the Season
        // carries whatever ids the server sent back.
        ret.categoryId = payload.optString("category_id");
        ret.title = payload.optString("title");
        ret.seasonId = payload.optString("season_id");

        if (!payload.isNull("videos")) {
            try {
                List<Video> categoryVideos = new ArrayList<>();
                JSONArray arr = payload.getJSONArray("videos");
                for (int i=0;i<arr.length();++i) {
                    // Entries go through the shared video parser, which needs video_id and
                    // video_type, e.g. three entries with one null and one lacking video_id yield
                    // a one-element array.
                    if (!arr.isNull(i)) {
                        try {
                            categoryVideos.add(JSONParserCommons.parseVideo(arr.getJSONObject(i)));
                        } catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid category videos item", ex);
                        }
                    }
                }
                ret.videos = categoryVideos.toArray(new Video[categoryVideos.size()]);
            } catch (Exception ex) {
                Log.w("TOKVP.API", "invalid category videos list", ex);
            }
        }

        return ret;
    }

}
