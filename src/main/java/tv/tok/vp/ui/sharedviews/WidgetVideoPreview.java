package tv.tok.vp.ui.sharedviews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.tok.vp.R;
import tv.tok.vp.model.Video;
import tv.tok.vp.utils.CoverUtils;
import tv.tok.vp.utils.StringUtils;

/**
 * Preview tile whose width is derived from its height at 16:9. The cover URL depends on the
 * laid-out width, so no cover loads before the first layout with a positive width.
 */
public class WidgetVideoPreview extends FrameLayout {

    // - Fields

    private WebImageView mCoverView;
    private ImageView mActionView;
    private Video mVideo;

    /**
     * Stays 0 until the first layout with a positive width. While it is 0, every cover request
     * clears the image.
     */
    private int mCoverReferenceWidth;
    /**
     * Last URL handed to the cover view, used to skip reloading the same URL. It is null whenever
     * the cover was cleared.
     */
    private String mCurrentCover;

    // - Initialization

    public WidgetVideoPreview(@NonNull Context context) {
        super(context);
        init(context);
    }

    public WidgetVideoPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WidgetVideoPreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.tokvp_widget_video_preview, this, true);
        mCoverView = (WebImageView) findViewById(R.id.tokvp_cover);
        mActionView = (ImageView) findViewById(R.id.tokvp_action);
    }

    // - View Events

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Force widget to have a 16:9 aspect ratio based on constraint height.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The parent's width constraint is ignored. For example, a height of 180 gives 180 / 9 *
        // 16 = 320 wide.
        final int width = Math.round(height / 9f * 16f);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // If the view has valid positioning, and we don't have a valid cover reference width, validate it and update
        // the displayed cover.
        if (changed && mCoverReferenceWidth == 0) {
            final int width = Math.abs(r - l);
            // The reference width is taken from the first non-empty layout only. Later size
            // changes keep the same cover width selector.
            if (width > 0) {
                mCoverReferenceWidth = width;
                invalidateCover();
            }
        }
    }

    // - State Management

    public void setVideo(Video video) {
        mVideo = video;
        if (mVideo != null) {
            switch (mVideo.videoType) {
                case SMART_HIGHLIGHTS:
                    mActionView.setImageResource(R.drawable.tokvp_icon_smart_highlights);
                    break;
                default:
                    mActionView.setImageResource(R.drawable.tokvp_icon_play_unselected);
            }
        }
        // A null video leaves the action icon as it was and only clears the cover.
        invalidateCover();
    }

    private void invalidateCover() {
        // This method will take the currently configured video, and update the displayed cover only if the provided
        // video is not null and the cover template actually changed.

        // If the video is null, reset the cover.
        if (mVideo == null) {
            mCurrentCover = null;
            mCoverView.setImageUrl(null);
            return;
        }

        // If the video does not have a valid width or cover, reset the cover.
        else if (mCoverReferenceWidth == 0 || StringUtils.isEmpty(mVideo.cover)) {
            mCurrentCover = null;
            mCoverView.setImageUrl(null);
            return;
        }

        // If the video has a valid width and a cover URL, and the URL doesn't match the current one, load the new one.
        final String url = CoverUtils.getUrl(mVideo.cover, mCoverReferenceWidth);
        // With a reference width of 320, the "324" size is substituted into the cover template.
        if (!url.equals(mCurrentCover)) {
            mCurrentCover = url;
            mCoverView.setImageUrl(url);
        }

        // If the URL matches the current one, keep the displayed image (the same URL is a no-op).
        else
            mCoverView.setImageUrl(url);
    }

}
