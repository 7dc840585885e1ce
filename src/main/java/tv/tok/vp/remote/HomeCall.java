/*
 * Fetches the home screen data with a GET to /home and turns the JSON reply into a Home model.
 * handleResponse accepts only HTTP 200, hands the payload to parseResponse, and reports the result
 * through notifyResponse or, if parsing throws, through onError, which logs and calls
 * notifyFailure. Parsing is lenient: each section and each list item is parsed in its own try
 * block, so a malformed piece is logged and dropped while the rest of the Home is still delivered.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.vp.model.Home;
import tv.tok.vp.model.Video;

/**
 * Home call.
 */
class HomeCall extends VPAPICall<Home> {

    HomeCall(String apiKey) {
        super(apiKey);
    }

    @Override
    Method buildMethod() {
        return Method.GET;
    }

    @Override
    String buildEndpoint() {
        return "/home";
    }

    @Override
    boolean handleResponse(int responseCode, Map<String,String> responseHeaders, JSONObject payload) {
        // Any code other than 200 returns false at once with nothing notified, leaving what
        // follows to the caller.
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // A parse failure is reported through onError, yet the method still returns true
                // because the 200 reply was consumed; the wrapper keeps the original cause for the
                // log.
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
        // The log line carries the endpoint path, giving "API error (/home)", before the cause is
        // wrapped in a VPAPIException for notifyFailure.
        Log.e("TOKVP.API", "API error (" + buildEndpoint() + ")", ex);
        notifyFailure(new VPAPIException("API Error", ex));
    }

    private Home parseResponse(JSONObject payload) throws Exception {
        // This is the only exception parseResponse throws itself: a missing payload or a JSON null
        // rejects the whole reply, while every failure below is only logged.
        if (payload == null || JSONObject.NULL.equals(payload)) throw new Exception("response is null");

        Home ret = new Home();

        // isNull is true for an absent key and for an explicit JSON null alike, so either leaves
        // embeddedVideo as Home's constructor set it; an embedded video without stream_hls throws
        // inside and is logged and skipped.
        if (!payload.isNull("embedded_video")) {
            try {
                ret.embeddedVideo = JSONParserCommons.parseEmbeddedVideo(payload.getJSONObject("embedded_video"));
            } catch (Exception ex) {
                Log.w("TOKVP.API", "invalid embedded video", ex);
            }
        }

        if (!payload.isNull("featured_videos")) {
            try {
                List<Home.FeaturedVideos> items = new ArrayList<>();
                JSONArray arr = payload.getJSONArray("featured_videos");
                // Null entries are skipped silently and entries that throw are logged and skipped,
                // so three entries, one null and one malformed, give an array of one.
                for (int i=0;i<arr.length();++i) {
                    if (!arr.isNull(i)) {
                        try {
                            items.add(parseFeaturedVideos(arr.getJSONObject(i)));
                        } catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid featured videos item", ex);
                        }
                    }
                }
                // An empty JSON array yields a zero-length array rather than null; a non-array
                // value makes getJSONArray throw and leaves featuredVideos unset.
                ret.featuredVideos = items.toArray(new Home.FeaturedVideos[items.size()]);
            } catch (Exception ex) {
                Log.w("TOKVP.API", "invalid featured videos list", ex);
            }
        }

        if (!payload.isNull("category_videos")) {
            try {
                List<Home.CategoryVideos> items = new ArrayList<>();
                JSONArray arr = payload.getJSONArray("category_videos");
                for (int i=0;i<arr.length();++i) {
                    if (!arr.isNull(i)) {
                        try {
                            // An entry without a non-empty category_id throws in
                            // parseCategoryVideos and is dropped from the list.
                            items.add(parseCategoryVideos(arr.getJSONObject(i)));
                        } catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid category videos item", ex);
                        }
                    }
                }
                ret.categoryVideos = items.toArray(new Home.CategoryVideos[items.size()]);
            } catch (Exception ex) {
                Log.w("TOKVP.API", "invalid category videos list", ex);
            }
        }

        if (!payload.isNull("categories")) {
            try {
                List<Home.Category> items = new ArrayList<>();
                JSONArray arr = payload.getJSONArray("categories");
                for (int i=0;i<arr.length();++i) {
                    if (!arr.isNull(i)) {
                        try {
                            items.add(parseCategory(arr.getJSONObject(i)));
                        } catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid category item", ex);
                        }
                    }
                }
                ret.categories = items.toArray(new Home.Category[items.size()]);
            } catch (Exception ex) {
                Log.w("TOKVP.API", "invalid category list", ex);
            }
        }

        return ret;
    }

    private Home.FeaturedVideos parseFeaturedVideos(JSONObject payload) throws Exception {
        Home.FeaturedVideos ret = new Home.FeaturedVideos();
        ret.title = JSONParserCommons.parseString(payload, "title", false, false, true);

        // An absent or null videos key leaves video unset rather than empty, so readers must
        // handle both null and zero length.
        if (!payload.isNull("videos")) {
            List<Video> videoItems = new ArrayList<>();
            JSONArray arr2 = payload.getJSONArray("videos");
            for (int j=0;j<arr2.length();++j) {
                if (!arr2.isNull(j)) {
                    try {
                        // A video that throws, for example for an unknown video_type, is left out
                        // while the rest of the group stays.
                        Video video = JSONParserCommons.parseVideo(arr2.getJSONObject(j));
                        videoItems.add(video);
                    } catch (Exception ex) {
                        Log.w("TOKVP.API", "invalid video in featured videos list", ex);
                    }
                }
            }
            ret.video = videoItems.toArray(new Video[videoItems.size()]);
        }

        return ret;
    }

    private Home.CategoryVideos parseCategoryVideos(JSONObject payload) throws Exception {
        Home.CategoryVideos ret = new Home.CategoryVideos();
        // A missing or empty category_id propagates to parseResponse, which discards this whole
        // group.
        ret.categoryId = JSONParserCommons.parseString(payload, "category_id", true, true, true);
        ret.title = JSONParserCommons.parseString(payload, "title", false, false, true);

        if (!payload.isNull("videos")) {
            List<Video> videoItems = new ArrayList<>();
            JSONArray arr2 = payload.getJSONArray("videos");
            for (int j=0;j<arr2.length();++j) {
                if (!arr2.isNull(j)) {
                    try {
                        Video video = JSONParserCommons.parseVideo(arr2.getJSONObject(j));
                        videoItems.add(video);
                    } catch (Exception ex) {
                        Log.w("TOKVP.API", "invalid video in category videos list", ex);
                    }
                }
            }
            ret.video = videoItems.toArray(new Video[videoItems.size()]);
        }

        return ret;
    }

    private Home.Category parseCategory(JSONObject payload) throws Exception {
        Home.Category ret = new Home.Category();
        // A missing or empty category_id drops this category in parseResponse; title and cover are
        // trimmed and may be null.
        ret.categoryId = JSONParserCommons.parseString(payload, "category_id", true, true, true);
        ret.title = JSONParserCommons.parseString(payload, "title", false, false, true);
        ret.cover = JSONParserCommons.parseString(payload, "cover", false, false, true);
        return ret;
    }

}
