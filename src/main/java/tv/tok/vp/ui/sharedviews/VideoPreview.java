/*
 * Builds a tile that shows one video's cover image, an optional title and a play icon chosen by
 * video type. The whole setup happens once, in the constructor, from the Video passed in.
 * Instances inflated from XML have no video and keep the layout unchanged. Square or rectangular
 * dimension resources set the cover's size and the width used to request the cover image.
 */
package tv.tok.vp.ui.sharedviews;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import tv.tok.vp.R;
import tv.tok.vp.model.Video;
import tv.tok.vp.utils.CoverUtils;
import tv.tok.vp.utils.StringUtils;

public class VideoPreview extends ConstraintLayout {

    private Video mVideo;

    private boolean mIsSquareShape = false;

    private boolean mIsTitleBelowToShow = false;


    /**
     * This is the only constructor that supplies a video. The fields must be assigned before init,
     * because init reads them.
     */
    public VideoPreview(Context context, Video video, boolean isSquareShape, boolean isTitleBelowToShow) {
        super(context, null);
        mVideo = video;
        mIsSquareShape = isSquareShape;
        mIsTitleBelowToShow = isTitleBelowToShow;
        init(context);
    }


    public VideoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public VideoPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        if(inflater != null) {
            inflater.inflate(R.layout.tokvp_video_preview, this, true);
        }
        // Inflated from a layout, there is no video: the view keeps the layout's content.
        if (mVideo == null) return;

        ImageView playImageView = (ImageView) findViewById(R.id.tokvp_icon_play);
        TextView titleTextView = (TextView) findViewById(R.id.tokvp_video_preview_title);

        // The title shows only when requested and non-empty; otherwise it is set to GONE, so it
        // takes no space in the layout.
        if (mIsTitleBelowToShow && !StringUtils.isEmpty(mVideo.title))
            titleTextView.setText(mVideo.title);
        else
            titleTextView.setVisibility(View.GONE);

        WebImageView coverView = (WebImageView) findViewById(R.id.tokvp_video_preview_cover);
        String url = mVideo.cover;

        ConstraintLayout.LayoutParams viewParams;
        boolean isTablet = getResources().getBoolean(R.bool.tokvp_istablet);

        // The square shape applies only on phones. On tablets a square request still gets the
        // rectangular size.
        if (mIsSquareShape && !isTablet) {
            viewParams = new ConstraintLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.tokvp_square_videos_size),
                getResources().getDimensionPixelSize(R.dimen.tokvp_square_videos_size)
            );

            // The cover URL passes through CoverUtils.getUrl with the same dimension resource the
            // tile uses, and the title's maximum width matches the tile width.
            url = CoverUtils.getUrl(context, url, R.dimen.tokvp_square_videos_size);
            titleTextView.setMaxWidth((int)getResources().getDimension(R.dimen.tokvp_square_videos_size));
        } else {
            viewParams = new ConstraintLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.tokvp_rectangular_videos_width),
                getResources().getDimensionPixelSize(R.dimen.tokvp_rectangular_videos_height)
            );

            url = CoverUtils.getUrl(context, url, R.dimen.tokvp_rectangular_videos_width);
            titleTextView.setMaxWidth((int)getResources().getDimension(R.dimen.tokvp_rectangular_videos_width));
        }

        coverView.setLayoutParams(viewParams);

        // An empty URL leaves the cover without an image request.
        if (!StringUtils.isEmpty(url))
            coverView.setImageUrl(url);

        // VOD and LIVE share one icon. A type not listed here keeps the icon from the layout.
        switch(mVideo.videoType) {
            case VOD:
                playImageView.setImageResource(R.drawable.tokvp_icon_play_unselected);
                break;
            case LIVE:
                playImageView.setImageResource(R.drawable.tokvp_icon_play_unselected);
                break;
            case SMART_HIGHLIGHTS:
                playImageView.setImageResource(R.drawable.tokvp_icon_smart_highlights);
                break;
        }

    }


}
