package tv.tok.vp.ui.sharedviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import tv.tok.vp.R;

/**
 * Text view with an optional asset font, underline and caps, read from the TOKVP_TextAttributes
 * as Button reads them.
 */
public class TextView extends AppCompatTextView {

	/**
	 * Typefaces are shared by asset path across all instances, and access is synchronized. A
	 * failed load is not cached, so it is tried again next time.
	 */
	private static final Map<String, Typeface> TYPEFACE_CACHE = new HashMap<>();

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
		if (underline) setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		boolean caps = array.getBoolean(R.styleable.TOKVP_TextAttributes_tokvpCaps, false);
		if (caps) setAllCaps(true);

		array.recycle();
	}

	/**
	 * Sets the font from a path relative to the assets folder. A font that cannot be loaded
	 * leaves the current typeface.
	 */
	public void setFont(String assetPath) {
		Typeface typeface;
		synchronized (TYPEFACE_CACHE) {
			typeface = TYPEFACE_CACHE.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(getContext().getAssets(), assetPath);
					TYPEFACE_CACHE.put(assetPath, typeface);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (typeface != null) {
			// Keeps the existing style, so a bold or italic textStyle still applies with the
			// custom font.
			int style = Typeface.NORMAL;
			Typeface oldTypeface = getTypeface();
			if (oldTypeface != null) {
				style = oldTypeface.getStyle();
			}
			setTypeface(typeface, style);
		}
	}

}
