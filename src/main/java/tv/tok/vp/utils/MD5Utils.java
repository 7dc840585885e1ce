/*
 * Hashes text to a hex MD5 string and turns any failure into an unchecked exception.
 */
package tv.tok.vp.utils;

import java.security.MessageDigest;

public class MD5Utils {

    /**
     * The MD5 of the UTF-8 bytes of the text, as 32 lowercase hex digits.
     */
    public static String compute(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder ret = new StringBuilder();
            // b & 0xff widens the signed byte to 0..255, so -1 prints as ff rather than ffffffff.
            for (byte b : digest)
                ret.append(String.format("%02x", b & 0xff));
            return ret.toString();
        } catch (Exception ex) {
            // Null text also ends up here, because its NullPointerException is caught too.
            throw new RuntimeException("MD5 unavailable", ex);
        }
    }

}
