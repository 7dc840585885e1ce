/*
 * A FrameLayout that, the first time it is attached to a window, asks the API for widget videos,
 * shows a loader while waiting and then shows either the video list or an error view with a retry
 * button. Optional XML attributes set the background, the loader tint and a font, size and colour
 * that are applied to the error texts and to every item title. Each list item is bound by the
 * inner adapter and holder from the shared mVideos array, and tapping one starts VPWidgetActivity
 * with the video's id, type and offers. onMeasure forces a fixed height derived from two dimension
 * resources, and analytics events record the screen view, the first scroll and each launch.
 */
package tv.tok.vp;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.tok.vp.ga.GAClient;
import tv.tok.vp.model.Video;
import tv.tok.vp.remote.Callback;
import tv.tok.vp.remote.VPAPIClient;
import tv.tok.vp.remote.VPAPIException;
import tv.tok.vp.ui.VPWidgetActivity;
import tv.tok.vp.ui.sharedviews.WidgetVideoPreview;
import tv.tok.vp.utils.APIUtils;
import tv.tok.vp.utils.StringUtils;

public class TokVideoPlatformWidget extends FrameLayout {

    protected static final String LOG_TAG = Globals.BASE_LOG_TAG + ".TokVPWidget";
    /**
     * The adapter reads mVideos from the enclosing widget, so loadVideos only has to replace the
     * array and notify this instance.
     */
    private final VideosAdapter mVideosAdapter = new VideosAdapter();
    /**
     * Pixel heights read from dimension resources and rounded; onMeasure uses the minimum only for
     * exact specs and the ideal height otherwise.
     */
    private final int mMinHeight, mIdealHeight;
    private Context mContext;
    private String mTextFont;
    /**
     * Boxed so that null means the attribute was not given, in which case applyFontAttributes
     * leaves the view's own size or colour alone.
     */
    private Integer mTextSize, mTextColor;
    private RecyclerView mVideosView;
    private ProgressBar mLoaderView;
    private View mErrorView;
    /**
     * Set on the first attach so that detaching and reattaching the widget does not trigger
     * another load.
     */
    private boolean mVideosAttemptedToLoad;
    /**
     * Null until a successful response, and the adapter reports zero items while it is null.
     */
    private Video[] mVideos;

    /**
     * The final heights are assigned in each constructor because init, being an ordinary method,
     * cannot set final fields.
     */
    public TokVideoPlatformWidget(Context context) {
        super(context);
        mMinHeight = Math.round(getResources().getDimension(R.dimen.tokvp_widget_min_height));
        mIdealHeight = Math.round(getResources().getDimension(R.dimen.tokvp_widget_ideal_height));
        init(context, null);
    }

    public TokVideoPlatformWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinHeight = Math.round(getResources().getDimension(R.dimen.tokvp_widget_min_height));
        mIdealHeight = Math.round(getResources().getDimension(R.dimen.tokvp_widget_ideal_height));
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        mContext = context;
        mVideosAttemptedToLoad = false;
        // The accent colour is the default loader tint; the loader colour attribute overrides it
        // below.
        Integer loaderColor = APIUtils.getColor(mContext, R.color.tokvp_color_accent);

        if (attrs != null) {

            // Every read is guarded by hasValue, so the 0 defaults are never used, and the array
            // is recycled once all values are copied out.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokVideoPlatformWidget);

            if (a.hasValue(R.styleable.TokVideoPlatformWidget_tokvpWidgetBackgroundColor)) {
                setBackgroundColor(a.getColor(R.styleable.TokVideoPlatformWidget_tokvpWidgetBackgroundColor, 0));
            }

            if (a.hasValue(R.styleable.TokVideoPlatformWidget_tokvpWidgetLoaderColor)) {
                loaderColor = a.getColor(R.styleable.TokVideoPlatformWidget_tokvpWidgetLoaderColor, 0);
            }

            if (a.hasValue(R.styleable.TokVideoPlatformWidget_tokvpWidgetTextColor)) {
                mTextColor = a.getColor(R.styleable.TokVideoPlatformWidget_tokvpWidgetTextColor, 0);
            }

            if (a.hasValue(R.styleable.TokVideoPlatformWidget_tokvpWidgetTextSize)) {
                // Converts the dimension (dp, sp or px) to whole pixels, which applyFontAttributes
                // later sets directly on the paint.
                mTextSize = a.getDimensionPixelSize(R.styleable.TokVideoPlatformWidget_tokvpWidgetTextSize, 0);
            }

            if (a.hasValue(R.styleable.TokVideoPlatformWidget_tokvpWidgetTextFont)) {
                mTextFont = a.getString(R.styleable.TokVideoPlatformWidget_tokvpWidgetTextFont);
            }

            a.recycle();
        }

        // attachToRoot is true, so the layout's children become children of this FrameLayout and
        // the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.tokvp_widget, this, true);
        mVideosView = findViewById(R.id.tokvp_widget_recycler);

        // Sends at most one scroll event per widget instance: the first callback with a non-zero
        // dx or dy sets the flag and later scrolls are ignored.
        mVideosView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean mAlreadyScrolled = false;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!mAlreadyScrolled && (dx != 0 || dy != 0)) {
                    mAlreadyScrolled = true;
                    GAClient.trackEvent(mContext, "Widget", "Widget Scrolled");
                }
            }
        });

        mVideosView.setAdapter(mVideosAdapter);

        mLoaderView = findViewById(R.id.tokvp_widget_loader);
        mErrorView = findViewById(R.id.tokvp_widget_error);
        TextView errorMessageView = findViewById(R.id.tokvp_widget_error_message);
        TextView errorRetryView = findViewById(R.id.tokvp_widget_error_retry);

        // Retry swaps the error view for the loader and repeats the same request; it is the only
        // way to reload after a failure.
        errorRetryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorView.setVisibility(GONE);
                mLoaderView.setVisibility(VISIBLE);
                loadVideos();
            }
        });

        // Any failure while tinting is swallowed, so the loader then keeps its default colour.
        try {
            mLoaderView.getIndeterminateDrawable().setColorFilter(loaderColor, PorterDuff.Mode.MULTIPLY);
        } catch (Throwable t) {
            // ignored
        }

        applyFontAttributes(errorMessageView);
        applyFontAttributes(errorRetryView);

        GAClient.trackScreenView(mContext, "Widget");
    }

    /**
     * Always hands an EXACTLY spec to the parent measure. For example, with a minimum of 80 and an
     * ideal height of 200, EXACTLY 50 gives 80, AT_MOST 300 gives 200, AT_MOST 150 gives 150 and
     * UNSPECIFIED gives 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize;

        switch (heightMode) {

            case MeasureSpec.EXACTLY:
                hSize = MeasureSpec.getSize(heightMeasureSpec);
                hSize = hSize < mMinHeight ? mMinHeight : hSize;
                break;

            case MeasureSpec.AT_MOST:
                hSize = Math.min(mIdealHeight, MeasureSpec.getSize(heightMeasureSpec));
                break;

            case MeasureSpec.UNSPECIFIED:
                hSize = mIdealHeight;
                break;

            default:
                hSize = mIdealHeight;
                break;
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mVideosAttemptedToLoad) {
            mVideosAttemptedToLoad = true;
            loadVideos();
        }
    }

    /**
     * On success the list is shown and the loader hidden; on failure the error view is shown and
     * the list visibility is left as it was.
     */
    private void loadVideos() {

        VPAPIClient.getWidgetVideos(getContext(), new Callback<Video[], VPAPIException>() {
            @Override
            public void onResponse(Video[] videos) {

                // A null result is tolerated here because getItemCount then reports zero items.
                mVideos = videos;
                mVideosAdapter.notifyDataSetChanged();
                mVideosView.setVisibility(VISIBLE);
                mLoaderView.setVisibility(GONE);
            }

            @Override
            public void onFailure(VPAPIException ex) {

                mErrorView.setVisibility(VISIBLE);
                mLoaderView.setVisibility(GONE);
            }
        });
    }

    private class VideosAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public int getItemCount() {
            return null != mVideos ? mVideos.length : 0;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.tokvp_widget_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // The two flags choose the edge spacers: with 3 videos, position 0 shows the first
            // spacer, 2 shows the last and 1 shows neither, while a single video shows both.
            holder.bind(mVideos[position], position == 0, position == mVideos.length - 1);
        }

        @Override
        public void onViewRecycled(@NonNull MyViewHolder holder) {
            // Clearing the holder when it is recycled drops its video reference and preview
            // content, so a recycled row cannot launch a stale video.
            holder.reset();
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {

        private View mSpacerFirst, mSpacerLast;
        private TextView mTitleView;
        private WidgetVideoPreview mVideoPreview;
        /**
         * Null before bind and after reset; launchVideo returns early while it is null.
         */
        private Video mVideo = null;

        private MyViewHolder(View itemView) {
            super(itemView);

            mSpacerFirst = itemView.findViewById(R.id.tokvp_widget_item_spacer_first);
            mSpacerLast = itemView.findViewById(R.id.tokvp_widget_item_spacer_last);
            mTitleView = itemView.findViewById(R.id.tokvp_widget_item_title);
            mVideoPreview = itemView.findViewById(R.id.tokvp_widget_video_preview);

            // keep the title as wide as the preview
            mVideoPreview.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int width = right - left;
                    if (width > 0) {
                        final ViewGroup.LayoutParams params = mTitleView.getLayoutParams();
                        if (params.width != width) {
                            // The change is deferred with post so that it runs in a new layout
                            // pass instead of inside the current layout callback. The width check
                            // above keeps it from re-posting once the widths match.
                            TokVideoPlatformWidget.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    params.width = width;
                                    mTitleView.setLayoutParams(params);
                                    mTitleView.requestLayout();
                                }
                            });
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mVideo at tap time, so a reused holder launches whatever video is
                    // currently bound to it.
                    launchVideo(mVideo);
                }
            });

            applyFontAttributes(mTitleView);
        }

        /**
         * Called only with mVideo, so checking the field also guards the parameter.
         */
        private void launchVideo(Video video) {

            if (null == mVideo)
                return;

            // The analytics event carries the video id as its label, so launches can be counted
            // per video.
            GAClient.trackEvent(TokVideoPlatformWidget.this.mContext, "Widget", "Launch Video", video.videoId);
            Intent intent = new Intent (mContext, VPWidgetActivity.class);
            intent.putExtra(Constants.VPIntentKey.VIDEO_ID, video.videoId);
            intent.putExtra(Constants.VPIntentKey.VIDEO_TYPE, video.videoType);
            intent.putExtra(Constants.VPIntentKey.OFFERS, video.offers);
            mContext.startActivity(intent);
        }

        /**
         * Stores the video for the click handler, sets spacer visibility from the position flags
         * and fills the preview and title; a null title becomes empty text.
         */
        private void bind(Video v, boolean spacerFirst, boolean spacerLast) {

            mVideo = v;
            mSpacerFirst.setVisibility(spacerFirst ? VISIBLE : GONE);
            mSpacerLast.setVisibility(spacerLast ? VISIBLE : GONE);

            // bind preview
            mVideoPreview.setVideo(v);

            // bind data
            mTitleView.setText(StringUtils.emptyIfNull(v.title));
        }

        private void reset() {
            mVideo = null;
            mVideoPreview.setVideo(null);
            mTitleView.setText("");
        }
    }

    /**
     * The font applies only to the package's own TextView subclass and only when a non-empty name
     * was given. The size is set on the paint in raw pixels, matching the pixel value read in
     * init.
     */
    private void applyFontAttributes(TextView view) {

        if (!StringUtils.isEmpty(mTextFont) && view instanceof tv.tok.vp.ui.sharedviews.TextView) {
            ((tv.tok.vp.ui.sharedviews.TextView) view).setFont(mTextFont);
        }

        if (null != mTextSize) {
            view.getPaint().setTextSize(mTextSize);
        }

        if (null != mTextColor) {
            view.setTextColor(mTextColor);
        }
    }
}
