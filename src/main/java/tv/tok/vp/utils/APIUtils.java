/*
 * Reads color and drawable resources with the current theme on Android versions that support it,
 * and with the older theme-less calls before that.
 */
package tv.tok.vp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class APIUtils {

    // - Resources

    public static int getColor(Context context, int id) {
        Resources res = context.getResources();
        // The themed getColor overload needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return res.getColor(id, context.getTheme());
        else
            return res.getColor(id);
    }

    // - Drawable Resources

    public static Drawable getDrawable(Context context, int id) {
        Resources res = context.getResources();
        // The themed getDrawable overload needs only API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return res.getDrawable(id, context.getTheme());
        else
            return res.getDrawable(id);
    }

}
