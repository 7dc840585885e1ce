/*
 * Tints a drawable through a DrawableCompat wrapper, mutating the original so the tint stays off
 * drawables sharing its constant state.
 */
package tv.tok.vp.utils;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class DrawableUtils {

    public static Drawable tint(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        drawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

}
