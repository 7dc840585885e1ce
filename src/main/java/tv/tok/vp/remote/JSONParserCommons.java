/*
 * Shared helpers that read typed fields out of org.json objects and build Video and EmbeddedVideo
 * models from them. The field readers follow one contract: a field that is absent or JSON null
 * yields null, or false for booleans, unless requireNotNull is set, in which case they throw.
 * parseVideo and parseEmbeddedVideo share parseVideo_Internal for the common fields, and the
 * embedded variant then reads extra fields on top. Failures surface as exceptions for the caller
 * to log or skip.
 */
package tv.tok.vp.remote;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.vp.model.EmbeddedVideo;
import tv.tok.vp.model.Video;
import tv.tok.vp.utils.StringUtils;

class JSONParserCommons {

    public static Video parseVideo(JSONObject payload) throws Exception {
        Video ret = new Video();
        parseVideo_Internal(ret, payload);
        return ret;
    }

    public static EmbeddedVideo parseEmbeddedVideo(JSONObject payload) throws Exception {
        EmbeddedVideo ret = new EmbeddedVideo();
        parseVideo_Internal(ret, payload);
        // parseVideo_Internal already read stream_hls as optional; this repeat read requires it
        // non-empty, so an embedded video without a stream throws where a plain Video would not.
        ret.streamHls = JSONParserCommons.parseString(payload, "stream_hls", true, true, true);
        ret.autoPlay = JSONParserCommons.parseBoolean(payload, "autoplay", false);
        ret.muted = JSONParserCommons.parseBoolean(payload, "muted", false);
        // Required here, yet any unrecognised text still maps to BOTTOM_RIGHT instead of failing.
        ret.liveBadgePosition = JSONParserCommons.parseLiveBadgePosition(payload, "live_badge_position", true);
        return ret;
    }

    private static void parseVideo_Internal(Video video, JSONObject payload) throws Exception {
        // Only video_id, which must be present and non-empty, and video_type, which must be a
        // known value, can reject a video by content; the other fields are optional apart from
        // wrong JSON types and bad related videos.
        video.streamHls = parseString(payload, "stream_hls", false, false, true);
        video.videoId = parseString(payload, "video_id", true, true, true);
        video.videoType = parseVideoType(payload, "video_type", true);
        video.title = parseString(payload, "title", false, false, true);
        video.description = parseString(payload, "description", false, false, true);
        video.cover = parseString(payload, "cover", false, false, true);
        // Offers drop null and blank entries after trimming.
        video.offers = parseStringArray(payload, "offers", false, false, true, true, true);
        video.relatedVideos = parseRelatedVideos(payload, "related_videos", false);
        video.liveBadgeShown = parseBoolean(payload, "live_badge_shown", false);
    }

    /**
     * Unlike the lists in the home parser, one null or malformed entry makes getJSONObject or
     * parseVideo throw, failing the whole enclosing video; entries are parsed recursively through
     * parseVideo.
     */
    private static Video[] parseRelatedVideos(JSONObject payload, String fieldName, boolean requireNotNull) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }
        List<Video> items = new ArrayList<>();
        JSONArray arr = payload.getJSONArray(fieldName);
        for (int i=0;i<arr.length();++i) {
            items.add(JSONParserCommons.parseVideo(arr.getJSONObject(i)));
        }
        return items.toArray(new Video[items.size()]);
    }

    private static EmbeddedVideo.LiveBadgePosition parseLiveBadgePosition(JSONObject payload, String fieldName, boolean requireNotNull, EmbeddedVideo.LiveBadgePosition... restrict) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }
        // Matching ignores case and surrounding spaces: " Top-Left " becomes "top-left" and maps
        // to TOP_LEFT.
        String value = payload.getString(fieldName).trim().toLowerCase();
        EmbeddedVideo.LiveBadgePosition ret;
        switch (value) {
            case "top-left":
                ret = EmbeddedVideo.LiveBadgePosition.TOP_LEFT;
                break;
            case "top-right":
                ret = EmbeddedVideo.LiveBadgePosition.TOP_RIGHT;
                break;
            case "bottom-left":
                ret = EmbeddedVideo.LiveBadgePosition.BOTTOM_LEFT;
                break;
            case "bottom-right":
                ret = EmbeddedVideo.LiveBadgePosition.BOTTOM_RIGHT;
                break;
            default:
                // Unknown text falls back instead of throwing, so "center" yields BOTTOM_RIGHT.
                ret = EmbeddedVideo.LiveBadgePosition.BOTTOM_RIGHT;
        }
        // An empty restrict list, which is what the only caller passes, admits any value;
        // otherwise the result must equal one of the listed entries.
        if (restrict != null && restrict.length > 0) {
            boolean found = false;
            for (EmbeddedVideo.LiveBadgePosition aux : restrict) if (ret.equals(aux)) {
                found = true;
                break;
            }
            if (!found) throw new Exception("invalid video type value '" + value + "' in field " + fieldName + " (not admitted value)");
        }
        return ret;
    }

    private static Video.Type parseVideoType(JSONObject payload, String fieldName, boolean requireNotNull, Video.Type... restrict) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }
        String value = payload.getString(fieldName).trim().toLowerCase();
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
                // Unlike the badge position, an unknown type such as "clip" throws, which rejects
                // the whole video.
                throw new Exception("invalid video type value '" + value + "' in field " + fieldName + " (unknown value)");
        }
        if (restrict != null && restrict.length > 0) {
            boolean found = false;
            for (Video.Type aux : restrict) if (ret.equals(aux)) {
                found = true;
                break;
            }
            if (!found) throw new Exception("invalid video type value '" + value + "' in field " + fieldName + " (not admitted value)");
        }
        return ret;
    }

    public static String[] parseStringArray(JSONObject payload, String fieldName, boolean requireNotNull, boolean requireNotEmpty, boolean ignoreNullValues, boolean ignoreEmptyValues, boolean trim) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }

        List<String> items = new ArrayList<>();
        JSONArray arr = payload.getJSONArray(fieldName);
        // With the flags used for offers, ["a", null, " ", " b "] becomes ["a", "b"]: the null is
        // skipped, " " trims to empty and is dropped, and " b " trims to "b".
        for (int i=0;i<arr.length();++i) {
            if (arr.isNull(i)) {
                if (ignoreNullValues) continue;
                items.add(null);
            }
            else {
                String item = arr.getString(i);
                if (trim) item = item.trim();
                if (item.length()==0 && ignoreEmptyValues) continue;
                items.add(item);
            }
        }

        return items.toArray(new String[items.size()]);
    }

    public static String parseString(JSONObject payload, String fieldName, boolean requireNotNull, boolean requireNotEmpty, boolean trim) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }
        String value = payload.getString(fieldName);
        // Emptiness is tested on the untrimmed value, so trimming affects only the string handed
        // back.
        if (StringUtils.isEmpty(value) && requireNotEmpty) throw new Exception("field " + fieldName + " is empty");
        return trim ? value.trim() : value;
    }

    public static Integer parseInt(JSONObject payload, String fieldName, boolean requireNotNull) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }
        // The boxed Integer lets a null field be told apart from zero; a non-numeric value makes
        // getInt throw.
        return payload.getInt(fieldName);
    }

    public static Double parseDouble(JSONObject payload, String fieldName, boolean requireNotNull) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            return null;
        }
        // Boxed for the same reason as parseInt, so an absent value stays distinct from 0.0.
        return payload.getDouble(fieldName);
    }

    public static boolean parseBoolean(JSONObject payload, String fieldName, boolean requireNotNull) throws Exception {
        if (payload.isNull(fieldName)) {
            if (requireNotNull) throw new Exception("field " + fieldName + " is null");
            // An absent or null flag reads as false, so callers such as autoplay and muted cannot
            // tell it from an explicit false.
            return false;
        }
        return payload.getBoolean(fieldName);
    }

}
