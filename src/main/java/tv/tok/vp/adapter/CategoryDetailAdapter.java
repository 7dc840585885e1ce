/*
 * Binds an array of videos to a RecyclerView. Each row inflates tokvp_category_detail_item and is
 * filled from the video at its position. Each bound row's click listener captures that video and
 * hands it to the OnItemSelected given at construction.
 */
package tv.tok.vp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.tok.vp.R;
import tv.tok.vp.model.Video;
import tv.tok.vp.ui.sharedviews.TextView;
import tv.tok.vp.ui.sharedviews.WebImageView;
import tv.tok.vp.utils.CoverUtils;
import tv.tok.vp.utils.StringUtils;

/**
 * List of the videos of a category or season, one row per video: cover, title and description.
 * A tap on a row reports its video.
 */
public class CategoryDetailAdapter extends RecyclerView.Adapter<CategoryDetailAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Kept by reference as passed in; may be null, which getItemCount counts as zero rows.
     */
    private final Video[] mVideos;
    private final OnItemSelected mOnItemSelected;

    public CategoryDetailAdapter(Context context, Video[] videos, OnItemSelected onItemSelected) {
        mContext = context;
        mVideos = videos;
        mOnItemSelected = onItemSelected;
    }

    @Override
    public int getItemCount() {
        // A season without a videos list gives an empty list.
        return null != mVideos ? mVideos.length : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.tokvp_category_detail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Video video = mVideos[position];
        // emptyIfNull keeps a null away from setText, and every view is set on each bind, so a
        // recycled row shows nothing of the video it showed before.
        holder.mTitleView.setText(StringUtils.emptyIfNull(video.title));
        holder.mDescriptionView.setText(StringUtils.emptyIfNull(video.description));
        holder.mCoverView.setImageUrl(CoverUtils.getUrl(mContext, video.cover, R.dimen.tokvp_category_item_cover_width));
        // A new listener on every bind captures this position's video, so a recycled row reports
        // the video it now shows; mOnItemSelected must be non-null or a tap throws.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemSelected.onVideoSelected(video);
            }
        });
    }

    /**
     * Finds the three views once per inflated row, so binding never searches the tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final WebImageView mCoverView;
        private final TextView mTitleView;
        private final TextView mDescriptionView;

        private ViewHolder(View itemView) {
            super(itemView);
            mCoverView = itemView.findViewById(R.id.tokvp_category_detail_item_cover);
            mTitleView = itemView.findViewById(R.id.tokvp_category_detail_item_title);
            mDescriptionView = itemView.findViewById(R.id.tokvp_category_detail_item_description);
        }
    }

    public interface OnItemSelected {
        void onVideoSelected(Video video);
    }
}
