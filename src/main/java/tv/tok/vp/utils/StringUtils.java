/*
 * String checks that accept null; null and empty count the same, and whitespace does not.
 */
package tv.tok.vp.utils;

public class StringUtils {

    /**
     * True for null and for the empty string. Blank text such as " " is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

}
