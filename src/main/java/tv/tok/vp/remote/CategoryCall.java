/*
 * Issues a GET to /category/<id> and turns a 200 JSON body into a Category. buildMethod and
 * buildEndpoint describe the request, handleResponse parses the body and reports it through
 * notifyResponse, and any parse or API error goes through onError, which logs it and passes a
 * VPAPIException to notifyFailure. Seasons and videos are parsed item by item, so one bad entry is
 * logged and dropped while the rest of the category is kept.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.vp.model.Category;
import tv.tok.vp.model.Video;

/**
 * Fetches a single category by ID, including its seasons and videos.
 */
class CategoryCall extends VPAPICall<Category> {

    /**
     * Set once by the constructor and read only through buildEndpoint. A null ID would be
     * concatenated as the text "null", giving "/category/null".
     */
    private String mCategoryID;

    CategoryCall(String apiKey, String categoryID) {
        super(apiKey);
        mCategoryID = categoryID;
    }

    @Override
    Method buildMethod() {
        return Method.GET;
    }

    @Override
    String buildEndpoint() {
        // The ID goes into the path exactly as given, without encoding.
        return "/category/" + mCategoryID;
    }

    @Override
    boolean handleResponse(int httpStatus, Map<String, String> headers, JSONObject responseObject) {
        // Returns true once a 200 has been reported, either as a response or as a failure. Any
        // other status returns false.
        if (httpStatus == HttpURLConnection.HTTP_OK) {
            try {
                notifyResponse(parseResponse(responseObject));
            }
            catch (Exception ex) {
                // A parse failure reaches the callback as a failure instead of a response.
                onError(new Exception("invalid server response", ex));
            }
            return true;
        }

        return false;
    }

    @Override
    void onError(Exception ex) {
        // The log message includes the endpoint, so it also shows which category ID failed.
        Log.e("TOKVP.API", "API error (" + buildEndpoint() + ")", ex);
        notifyFailure(new VPAPIException("API Error", ex));
    }

    private Category parseResponse(final JSONObject response) throws Exception {
        // The second check also rejects the JSON null sentinel.
        if (response != null && !JSONObject.NULL.equals(response)) {
            Category ret = new Category();

            // Missing keys give an empty string, and false for has_seasons.
            ret.categoryId          = response.optString("category_id");
            ret.title               = response.optString("title");
            ret.cover               = response.optString("cover");
            ret.currentSeasonId     = response.optString("current_season_id");
            ret.hasSeasons          = response.optBoolean("has_seasons");

            // parse available_seasons
            if (!response.isNull("available_seasons")) {
                // If available_seasons is not an array, getJSONArray throws, this outer catch logs
                // it, and seasons is left unassigned while the other fields are still returned.
                try {
                    List<Category.Season> list = new ArrayList<>();
                    JSONArray jsonArr = response.getJSONArray("available_seasons");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // Null entries are skipped without a log line. Only entries that fail to
                        // parse are logged.
                        if (jsonArr.isNull(i))
                            continue;
                        try {
                            list.add(parseSeason(jsonArr.getJSONObject(i)));
                        }
                        catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid featured videos item", ex);
                        }
                    }
                    // The array holds only the seasons that parsed, in server order. Example:
                    // three entries, one null and one malformed, give a one-element array.
                    ret.seasons = list.toArray(new Category.Season[list.size()]);
                }
                catch (Exception ex) {
                    Log.w("TOKVP.API", "invalid featured videos list", ex);
                }
            }

            // parse videos
            if (!response.isNull("videos")) {
                try {
                    List<Video> list = new ArrayList<>();
                    JSONArray jsonArr = response.getJSONArray("videos");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        if (jsonArr.isNull(i))
                            continue;
                        try {
                            // Videos use the shared JSONParserCommons parser. If it throws, only
                            // this video is dropped.
                            list.add(JSONParserCommons.parseVideo(jsonArr.getJSONObject(i)));
                        }
                        catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid category videos item", ex);
                        }
                    }
                    // As with seasons, the length is the count of items that parsed, not the JSON
                    // array length.
                    ret.videos = list.toArray(new Video[list.size()]);
                }
                catch (Exception ex) {
                    Log.w("TOKVP.API", "invalid category videos list", ex);
                }
            }

            return ret;
        }
        else {
            throw new Exception("response is null");
        }
    }

    /**
     * Any exception from parseString propagates to the loop above, which drops just this season.
     */
    private Category.Season parseSeason(JSONObject jsonObject) throws Exception {
        Category.Season ret = new Category.Season();
        ret.title       = JSONParserCommons.parseString(jsonObject, "title", false, false, true);
        ret.seasonId    = JSONParserCommons.parseString(jsonObject, "season_id", false, false, true);
        return ret;
    }

}
