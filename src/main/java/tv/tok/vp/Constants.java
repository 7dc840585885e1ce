/*
 * Defines intent extra keys; the widget uses the video id, type and offers keys when it starts its
 * video activity.
 */
package tv.tok.vp;

@SuppressWarnings("unused")
public class Constants {

    // Intent keys
    public static abstract class VPIntentKey {

        public static final String
        VIDEO_ID = "tokvp_intentkey_video_id",
        VIDEO_TYPE = "tokvp_intentkey_video_type",
        OFFERS = "tokvp_intentkey_offers",
        CATEGORY_ID = "tokvp_intentkey_category_id",
        CATEGORY_TITLE = "tokvp_intentkey_category_title";
    }
}
