/*
 * Shows an image downloaded from an http or https URL in an inner ImageView, holding the bitmap
 * only while the view is attached to a window. Setting a URL, the first sized layout, attach and
 * detach each end in a call to onSomethingChanged, which starts or drops a load based on mUrl,
 * mAttached, mBitmap and mLoadCanceller. HttpBitmapLoader performs the load with a target size
 * derived from the view and display sizes. A result whose URL is no longer current is recycled.
 * Subclasses can transform the bitmap in onBitmapLoaded and release that result in
 * onBitmapUnloaded.
 */
package tv.tok.vp.ui.sharedviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.tok.vp.R;
import tv.tok.vp.net.HttpBitmapLoader;

public class WebImageView extends FrameLayout {

    public interface Listener {
        void onLoadError();
        void onImageLoaded();
    }


    private Listener mListener;

    private String mUrl;
    /**
     * The view's size at its first non-empty layout; it stays 0 until then.
     */
    private int mWidth;
    private int mHeight;

    private Bitmap mBitmap;
    /**
     * The bitmap shown on screen. It may be the same object as mBitmap when onBitmapLoaded returns
     * its input.
     */
    private Bitmap mFilteredBitmap;
    /**
     * Non-null only while a load is in flight. Together with mBitmap it marks the view as loaded
     * or loading.
     */
    private HttpBitmapLoader.Canceller mLoadCanceller;
    private boolean mAttached;

    private ImageView mInnerImageView;

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WebImageView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        mUrl = null;
        mAttached = false;
        mWidth = mHeight = 0;
        mBitmap = null;
        mListener = null;

        // The inner ImageView receives the same attrs, so XML attributes such as scaleType apply
        // to it. It stays invisible until a bitmap arrives.
        mInnerImageView = new ImageView(context, attrs);
        mInnerImageView.setVisibility(INVISIBLE);
        addView(mInnerImageView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int newWidth = right - left;
        int newHeight = bottom - top;

        // Only the first real size is recorded, and later resizes do not reload. If a load is
        // already in flight, the onSomethingChanged call does nothing.
        if (mWidth == 0 && mHeight == 0 && newWidth > 0 && newHeight > 0) {
            mWidth = newWidth;
            mHeight = newHeight;
            onSomethingChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        onSomethingChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        onSomethingChanged();
    }

    /**
     * Loads when a URL is set, the view is attached and nothing is loaded or loading yet; unloads,
     * or cancels the pending load, once detached.
     */
    private void onSomethingChanged() {
        if (mBitmap == null && mLoadCanceller == null) {
            if (mUrl != null && mAttached) {
                loadPictureBitmap();
            }
        } else if (!mAttached) {
            unloadPictureBitmap();
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public void setImageUrl(String url) {
        // A URL that is not http or https becomes null, which clears the image.
        if (url != null && (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url))) {
            url = null;
        }

        if (mUrl != null) {
            if (mUrl.equals(url)) {
                // same url => noop.
                return;
            }

            // different url => unload old one.
            unloadPictureBitmap();
        }

        // After an unload, a null URL leaves the view empty; a new URL loads once the view is
        // attached.
        mUrl = url;
        onSomethingChanged();
    }

    public String getImageUrl() {
        return mUrl;
    }

    private void loadPictureBitmap() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        assert wm != null;
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;
        // The target size in each dimension is the larger of half the display and 1.5 times the
        // view. On a 1080×1920 display with a 400×300 view, width is max(600, 540)=600 and height
        // is max(450, 960)=960.
        int refWidth = displayWidth / 2;
        int refHeight = displayHeight / 2;

        refWidth = Math.max(Math.round(((float) mWidth) * 1.5f), refWidth);
        refHeight = Math.max(Math.round(((float) mHeight) * 1.5f), refHeight);

        mLoadCanceller = HttpBitmapLoader.load(getContext(), mUrl, refWidth, refHeight, new HttpBitmapLoader.Callback() {
            @Override
            public void onLoaded(String url, Bitmap bitmap, boolean fromMemory) {
                // Cleared first, so a later onSomethingChanged sees no load in progress.
                mLoadCanceller = null;

                if (bitmap != null) {
                    // If the URL changed while loading, the bitmap goes back to the loader instead
                    // of being shown.
                    if (url.equals(mUrl)) {
                        mBitmap = bitmap;
                        mFilteredBitmap = onBitmapLoaded(mBitmap);
                        mInnerImageView.setImageBitmap(mFilteredBitmap);

                        // Images from memory appear at once. Network loads fade in and become
                        // visible when the animation starts.
                        if (fromMemory) {
                            mInnerImageView.setVisibility(VISIBLE);
                        } else {

                            Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tokvp_carousel_video_fade_in);
                            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mInnerImageView.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            mInnerImageView.startAnimation(fadeInAnimation);
                        }

                        if (mListener != null)
                            mListener.onImageLoaded();
                    } else {
                        HttpBitmapLoader.recycle(bitmap);
                    }

                    postInvalidate();
                } else {
                    // A null bitmap is handled as a load error.
                    onError(url);
                }
            }

            @Override
            public void onError(String url) {
                mLoadCanceller = null;

                // Errors for a URL that is no longer current are not reported.
                if (url.equals(mUrl)) {
                    if (mListener != null)
                        mListener.onLoadError();
                }
            }
        });
    }

    private void unloadPictureBitmap() {
        // The view is cleared before recycling, so the ImageView never draws a recycled bitmap.
        mInnerImageView.setImageBitmap(null);
        mInnerImageView.setVisibility(INVISIBLE);

        if (mLoadCanceller != null) {
            mLoadCanceller.cancel();
            mLoadCanceller = null;
        }

        if (mBitmap != null) {
            HttpBitmapLoader.recycle(mBitmap);

            // The original bitmap goes back through HttpBitmapLoader.recycle. A distinct filtered
            // bitmap is passed to onBitmapUnloaded so the subclass can release it.
            if (mFilteredBitmap != null && mFilteredBitmap != mBitmap) {
                onBitmapUnloaded(mFilteredBitmap);
            }

            mBitmap = null;
            mFilteredBitmap = null;
        }
    }

    /**
     * Subclass hook; by default the loaded bitmap is shown unchanged.
     */
    protected Bitmap onBitmapLoaded(Bitmap bitmap) {
        return bitmap;
    }

    protected void onBitmapUnloaded(Bitmap bitmap) {
    }
}
