/*
 * Base model for a playable item: HLS stream, id, type, texts, cover, offer strings, related
 * videos, a live-badge flag and optional smart-highlights data. EmbeddedVideo and SmartHighLights
 * extend it.
 */
package tv.tok.vp.model;

import java.util.Arrays;

public class Video {

    public static enum Type {
        VOD,
        SMART_HIGHLIGHTS,
        LIVE
    }

    public String streamHls;

    public String videoId;

    public Type videoType;

    public String title;

    public String description;

    public String cover;

    public String[] offers;

    public Video[] relatedVideos;

    public boolean liveBadgeShown;

    public SmartHighLights smartHighLights;

    /**
     * Related videos and smartHighLights print through their own toString, so nested related
     * videos expand recursively.
     */
    @Override
    public String toString() {
        return "Video{" +
                "streamHls='" + streamHls + '\'' +
                ", videoId='" + videoId + '\'' +
                ", videoType=" + videoType +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", cover='" + cover + '\'' +
                ", offers=" + Arrays.toString(offers) +
                ", relatedVideos=" + Arrays.toString(relatedVideos) +
                ", liveBadgeShown=" + liveBadgeShown +
                ", smartHighLights=" + smartHighLights +
                '}';
    }
}
