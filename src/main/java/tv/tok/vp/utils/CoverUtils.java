/*
 * Fills a cover URL template by replacing every {$width} placeholder with a fixed width bucket:
 * the smallest of 324 to 2304 that is at least the requested width, else 4096.
 */
package tv.tok.vp.utils;

import android.content.Context;

public class CoverUtils {

    // - Cover Size Selector

    private static String getCoverWidthSelectorByWidth(int width) {
        // Example: 400 exceeds 324, so it yields 576.
        if (width <= 324) return "324";
        else if (width <= 576) return "576";
        else if (width <= 1080) return "1080";
        else if (width <= 1920) return "1920";
        else if (width <= 2304) return "2304";
        else return "4096";
    }

    // - Cover URL Mapping

    public static String getUrl(String cover, int width) {
        if (StringUtils.isEmpty(cover))
            return cover;
        else
            return cover.replaceAll("\\{\\$width\\}", getCoverWidthSelectorByWidth(width));
    }

    public static String getUrl(Context context, String cover, int refDim) {
        return getUrl(cover, Math.round(context.getResources().getDimension(refDim)));
    }

}
