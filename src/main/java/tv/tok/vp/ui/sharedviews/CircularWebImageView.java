/*
 * A WebImageView that crops each loaded bitmap into a circle whose diameter is the bitmap's
 * shorter side, and recycles bitmaps when they are unloaded.
 */
package tv.tok.vp.ui.sharedviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import tv.tok.vp.utils.BitmapUtils;

public class CircularWebImageView extends WebImageView {

	public CircularWebImageView(Context context) {
		super(context);
	}

	public CircularWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularWebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Bitmap onBitmapLoaded(Bitmap loadedBitmap) {
		// A 200 by 120 bitmap gives a circle 120 pixels across.
		int minSize = Math.min(loadedBitmap.getWidth(), loadedBitmap.getHeight());
		return BitmapUtils.circle(loadedBitmap, minSize);
	}

	@Override
	protected void onBitmapUnloaded(Bitmap bitmap) {
		// Recycling frees the pixel memory, so this bitmap must not be drawn or reused after
		// unloading.
		bitmap.recycle();
	}

}
