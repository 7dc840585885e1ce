/*
 * Shows a preview of a category from an inflated layout. When built with a category, it sets the
 * title and, if the category has a cover, loads the cover URL into an image view sized to the
 * phone square video size or the tablet rectangular video size. The XML constructors leave the
 * category null, so those views show the layout as inflated.
 */
package tv.tok.vp.ui.sharedviews;

import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import tv.tok.vp.R;
import tv.tok.vp.model.Home;
import tv.tok.vp.utils.CoverUtils;
import tv.tok.vp.utils.StringUtils;

public class CategoryPreview extends ConstraintLayout {

    private Home.Category mCategory;


    /**
     * The category must be set before init, which reads it right after inflating.
     */
    public CategoryPreview(android.content.Context context, Home.Category category) {
        super(context, null);
        mCategory = category;
        init(context);
    }

    public CategoryPreview(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CategoryPreview(android.content.Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(android.content.Context context) {

        // attachToRoot is true, so the layout's views become children of this view, where
        // findViewById then finds them.
        LayoutInflater.from(context).inflate(R.layout.tokvp_category_preview,this, true);
        // Inflated from a layout, there is no category: the view keeps the layout's content.
        if (mCategory == null) return;

        TextView titleTextView = (TextView) findViewById(R.id.tokvp_category_preview_title);
        titleTextView.setText(mCategory.title);

        ConstraintLayout.LayoutParams viewParams;
        // A resource value, so phone or tablet sizing follows the device's resource configuration
        // rather than being measured here.
        boolean isTablet = getResources().getBoolean(R.bool.tokvp_istablet);

        if (!isTablet) {
            // Phone layout
            //category cover size matches video size
            viewParams =
                    new ConstraintLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.tokvp_square_videos_size),
                            getResources().getDimensionPixelSize(R.dimen.tokvp_square_videos_size)
                    );
        }else{
            // Tablet layout
            //category cover size matches rectangular video size
            viewParams =
                    new ConstraintLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.tokvp_rectangular_videos_width),
                            getResources().getDimensionPixelSize(R.dimen.tokvp_rectangular_videos_height)
                    );
        }

        if(!StringUtils.isEmpty(mCategory.cover)){
            // The image URL is always requested for the square size, even when the tablet's
            // rectangular params below are applied.
            String coverUrl = CoverUtils.getUrl(context, mCategory.cover, R.dimen.tokvp_square_videos_size);
            WebImageView coverImageView = (WebImageView) findViewById(R.id.tokvp_category_preview_cover);
            coverImageView.setImageUrl(coverUrl);
            // The params are only applied when there is a cover, so a category without one keeps
            // the cover view's size from the layout.
            coverImageView.setLayoutParams(viewParams);
        }
    }
}
