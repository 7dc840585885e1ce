/*
 * Builds a titled row of preview tiles, either videos or categories, once in the constructor,
 * adding them to a container taken from the inflated layout. Video taps and the "see all" link go
 * to the OnItemSelected listener, and category taps go to OnCategorySelected. The listener fields
 * are read when a click happens, so listeners set after construction still receive events. The
 * constructor chosen decides the content; the XML constructors add no tiles.
 */
package tv.tok.vp.ui.sharedviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import tv.tok.vp.R;
import tv.tok.vp.model.Home;
import tv.tok.vp.model.Video;

public class VideosContainer extends LinearLayout {


    private String mTitle;


    private OnItemSelected mOnItemSelected  = null;


    /**
     * mVideos and mCategories are each set by a different constructor, so a row built through them
     * holds only one kind of tile.
     */
    private Video[] mVideos;


    private boolean mIsSquareShape = false;


    private Home.Category[] mCategories;

    private android.widget.TextView mSeeAll;

    private OnCategorySelected mOnCategorySelected;


    /**
     * The fields are assigned before init because init reads them to build the row.
     */
    public VideosContainer(Context context, String title, Video[] videos, boolean isSquareShape) {
        super(context, null);
        mTitle = title;
        mVideos = videos;
        mIsSquareShape = isSquareShape;
        init(context);
    }


    public VideosContainer(Context context, String title, Home.Category[] categories) {
        super(context, null);
        mTitle = title;
        mCategories = categories;
        init(context);
    }


	public VideosContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}


    public VideosContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // If no inflater is returned, nothing is built and mSeeAll stays null; hideSeeAll relies
        // on this branch having run.
        if(inflater != null) {
            LinearLayout rootLayout = (LinearLayout)inflater.inflate(R.layout.tokvp_videos_container, this, true);
            TextView titleTextView = (TextView)rootLayout.findViewById(R.id.tokvp_videos_container_title);
            LinearLayout videosContainer = (LinearLayout)rootLayout.findViewById(R.id.horizontalscrollViewContainer);
            mSeeAll = (android.widget.TextView)rootLayout.findViewById(R.id.tokvp_videos_container_see_all);
            mSeeAll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemSelected != null) {
                        mOnItemSelected.onSeeAllCategorySelected();
                    }
                }
            });

            titleTextView.setText(mTitle);

            if (mVideos != null && mVideos.length > 0) {
                for (final Video video : mVideos) {
                    // Each video tile shows its title below the cover and uses the row's square
                    // flag.
                    final VideoPreview videoPreview = new VideoPreview(context, video, mIsSquareShape, true);
                    // Each click handler captures its own video, so a tile always reports the
                    // video it displays.
                    videoPreview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mOnItemSelected != null) {
                                mOnItemSelected.onVideoSelected(video);
                            }
                        }
                    });
                    videosContainer.addView(videoPreview);
                }
            }


            if (mCategories != null && mCategories.length > 0) {
                for (final Home.Category category : mCategories) {
                    // Category tiles go into the same container as videos; their listener is also
                    // read when the click happens.
                    final CategoryPreview view = new CategoryPreview(context, category);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mOnCategorySelected != null) {
                                mOnCategorySelected.onCategorySelected(category);
                            }
                        }
                    });
                    videosContainer.addView(view);
                }
            }

        }


    }


    /**
     * Clears the background of the inflated child with this id, not of this view itself.
     */
    public void removeBackgroundColor() {
        findViewById(R.id.tokvp_videos_container).setBackgroundColor(Color.TRANSPARENT);
    }


    public void setOnItemSelectedListener (OnItemSelected listener) {
        this.mOnItemSelected = listener;
    }

    public void hideSeeAll() {
        this.mSeeAll.setVisibility(GONE);
    }

    public void setOnCategorySelectedListener(OnCategorySelected listener) {
        this.mOnCategorySelected = listener;
    }


    /**
     * Both methods run from click handlers created in init.
     */
    public interface OnItemSelected {
        void onVideoSelected(Video video);
        void onSeeAllCategorySelected();
    }


    public interface OnCategorySelected {
        void onCategorySelected(Home.Category category);
    }
}
