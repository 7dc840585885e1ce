/*
 * A button configured from custom XML attributes: a font loaded from assets, underline, all caps,
 * and optional multiply color filters for the pressed and disabled states. The filters tint the
 * background, the compound drawables and the text paint. Typefaces are cached in one static map
 * shared by all instances. Touch down applies the pressed filters and touch up or cancel clears
 * them. setEnabled applies the disabled filters or clears all filters. Measuring and setting
 * gravity are retried once with plain text if they throw IndexOutOfBoundsException.
 */
package tv.tok.vp.ui.sharedviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

import tv.tok.vp.R;

public class Button extends AppCompatButton {

	/**
	 * Keyed by asset path and shared across every view that calls applyFont. Access is guarded by
	 * locking on the map itself.
	 */
	private static final Map<String, Typeface> TYPEFACE_CACHE = new HashMap<>();

	/**
	 * Each filter stays null when its attribute is absent, and a null filter leaves that state's
	 * colors unchanged.
	 */
	private ColorFilter mPressedBackgroundColorFilter;
	private ColorFilter mPressedTextColorFilter;

	private ColorFilter mDisabledBackgroundColorFilter;
	private ColorFilter mDisabledTextColorFilter;

	/**
	 * This constructor skips init, so no font, underline, caps or color filters are applied.
	 */
	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@SuppressLint("CustomViewStyleable")
	private void init(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TOKVP_TextAttributes);

		String fontName = array.getString(R.styleable.TOKVP_TextAttributes_tokvpFont);

		boolean underline = array.getBoolean(R.styleable.TOKVP_TextAttributes_tokvpUnderlined, false);
		// The OR adds underlining while keeping the paint flags already set.
		if (underline) setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		boolean caps = array.getBoolean(R.styleable.TOKVP_TextAttributes_tokvpCaps, false);
		if (caps) setAllCaps(true);

		array.recycle();

		if (fontName != null) {
			applyFont(this, fontName);
		}

		// Color Filter

		array = getContext().obtainStyledAttributes(attrs, R.styleable.TOKVP_ColorFilterAttributes);

		if (array.hasValue(R.styleable.TOKVP_ColorFilterAttributes_tokvpPressedBackgroundColorFilter)) {
			int color = array.getColor(R.styleable.TOKVP_ColorFilterAttributes_tokvpPressedBackgroundColorFilter, 0);
			// MULTIPLY scales each color channel by the filter color: white leaves the colors
			// unchanged, and mid-gray roughly halves their brightness.
			mPressedBackgroundColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}

		if (array.hasValue(R.styleable.TOKVP_ColorFilterAttributes_tokvpPressedTextColorFilter)) {
			int color = array.getColor(R.styleable.TOKVP_ColorFilterAttributes_tokvpPressedTextColorFilter, 0);
			mPressedTextColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}

		if (array.hasValue(R.styleable.TOKVP_ColorFilterAttributes_tokvpDisabledBackgroundColorFilter)) {
			int color = array.getColor(R.styleable.TOKVP_ColorFilterAttributes_tokvpDisabledBackgroundColorFilter, 0);
			mDisabledBackgroundColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}

		if (array.hasValue(R.styleable.TOKVP_ColorFilterAttributes_tokvpDisabledTextColorFilter)) {
			int color = array.getColor(R.styleable.TOKVP_ColorFilterAttributes_tokvpDisabledTextColorFilter, 0);
			mDisabledTextColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}

		array.recycle();

		// Filters are only read at this point, so a button declared disabled in XML gets its
		// disabled tint here rather than through setEnabled.
		if (!isEnabled()) {
			if (mDisabledBackgroundColorFilter != null) {
				applyBackgroundColorFilter(mDisabledBackgroundColorFilter);
			}
			if (mDisabledTextColorFilter != null) {
				applyTextColorFilter(mDisabledTextColorFilter);
			}
		}
	}

	/**
	 * Sets the font of the view from a path relative to the assets folder. A font that cannot be
	 * loaded leaves the current typeface.
	 */
	static void applyFont(android.widget.TextView view, String fontName) {
		Typeface typeface;
		// The lookup and the load share one lock, so each font path is loaded at most once. A
		// failed load is not cached, so later calls try again.
		synchronized (TYPEFACE_CACHE) {
			typeface = TYPEFACE_CACHE.get(fontName);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(view.getContext().getAssets(), fontName);
					TYPEFACE_CACHE.put(fontName, typeface);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (typeface != null) {
			// The previous style is carried over, so a bold button stays bold with the new font,
			// and a view with no typeface gets NORMAL.
			int style = Typeface.NORMAL;
			Typeface oldTypeface = view.getTypeface();
			if (oldTypeface != null) {
				style = oldTypeface.getStyle();
			}
			view.setTypeface(typeface, style);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IndexOutOfBoundsException exception) {
			this.setText(this.getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setGravity(int gravity) {
		try {
			super.setGravity(gravity);
		} catch (IndexOutOfBoundsException exception) {
			this.setText(this.getText().toString());
			super.setGravity(gravity);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling clears both filters, including a pressed tint still applied. Disabling without
		// a configured disabled filter leaves the current tint as it is.
		if (enabled) {
			applyBackgroundColorFilter(null);
			applyTextColorFilter(null);
		} else {
			if (mDisabledBackgroundColorFilter != null) {
				applyBackgroundColorFilter(mDisabledBackgroundColorFilter);
			}
			if (mDisabledTextColorFilter != null) {
				applyTextColorFilter(mDisabledTextColorFilter);
			}
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled button keeps its tint unchanged during touches, but the event still goes to
		// the superclass.
		if (isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					if (mPressedBackgroundColorFilter != null) {
						applyBackgroundColorFilter(mPressedBackgroundColorFilter);
					}
					if (mPressedTextColorFilter != null) {
						applyTextColorFilter(mPressedTextColorFilter);
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					if (mPressedBackgroundColorFilter != null) {
						applyBackgroundColorFilter(null);
					}
					if (mPressedTextColorFilter != null) {
						applyTextColorFilter(null);
					}
					break;
				}
			}
		}
		// The superclass result is always returned, so click and press handling work as in a plain
		// button.
		return super.onTouchEvent(event);
	}

	private void applyBackgroundColorFilter(ColorFilter colorFilter) {
		Drawable background = getBackground();
		if (background != null) {
			background.setColorFilter(colorFilter);
		}
		// Compound drawables get the same filter as the background. Empty drawable slots are null
		// and are skipped.
		for (Drawable drawable : getCompoundDrawables()) {
			if (drawable != null) {
				drawable.setColorFilter(colorFilter);
			}
		}
	}

	private void applyTextColorFilter(ColorFilter colorFilter) {
		Paint paint = getPaint();
		if (paint != null) {
			paint.setColorFilter(colorFilter);
		}
	}

}
