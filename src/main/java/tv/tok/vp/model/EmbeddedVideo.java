/*
 * Adds autoplay, mute and live-badge-corner settings to Video for an embedded player. toString
 * shows the two flags and the inherited liveBadgeShown, but not the corner.
 */
package tv.tok.vp.model;

public class EmbeddedVideo extends Video {

    public boolean autoPlay;
    public boolean muted;
    public LiveBadgePosition liveBadgePosition;

    public static enum LiveBadgePosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    @Override
    public String toString() {
        return "EmbeddedVideo{" +
                "autoPlay=" + autoPlay +
                ", muted=" + muted +
                ", liveBadgeShown=" + liveBadgeShown +
                '}';
    }
}
