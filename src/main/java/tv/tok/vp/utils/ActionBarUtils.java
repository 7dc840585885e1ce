/*
 * Replaces each menu icon with the drawable DrawableUtils.tint returns. Call it after the menu is
 * built, because only the items present at that moment are tinted.
 */
package tv.tok.vp.utils;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

public class ActionBarUtils {

    /**
     * Tints the icon of every item of the menu; items without an icon are left alone.
     */
    public static void tintAllIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null)
                item.setIcon(DrawableUtils.tint(icon, color));
        }
    }

}
