/*
 * Reads TOKVP_TextAttributes once, in the constructor, and applies each one only when it is set.
 * Changes after that go through setFont or the normal text view setters.
 */
package tv.tok.vp.ui.sharedviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import tv.tok.vp.R;

/**
 * Text view with an optional asset font, underline and caps, read from the TOKVP_TextAttributes
 * as Button reads them; fonts come from Button's shared typeface cache.
 */
public class TextView extends AppCompatTextView {

	/**
	 * Only the inflation constructor exists, so this view is built from layouts or with an
	 * explicit attribute set.
	 */
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	@SuppressLint("CustomViewStyleable")
	private void init(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TOKVP_TextAttributes);

		String fontName = array.getString(R.styleable.TOKVP_TextAttributes_tokvpFont);
		if (fontName != null) {
			setFont(fontName);
		}

		boolean underline = array.getBoolean(R.styleable.TOKVP_TextAttributes_tokvpUnderlined, false);
		// ORs the flag in, so paint flags that are already set are kept.
		if (underline) setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		boolean caps = array.getBoolean(R.styleable.TOKVP_TextAttributes_tokvpCaps, false);
		// Only turns caps on; a false attribute leaves whatever caps setting the superclass
		// applied.
		if (caps) setAllCaps(true);

		// The TypedArray must be recycled, and nothing is read from it after this.
		array.recycle();
	}

	/**
	 * Sets the font from a path relative to the assets folder. A font that cannot be loaded
	 * leaves the current typeface.
	 */
	public void setFont(String assetPath) {
		Button.applyFont(this, assetPath);
	}

}
