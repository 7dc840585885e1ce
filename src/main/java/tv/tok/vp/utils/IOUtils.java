/*
 * Closes resources without letting a failing close, even one that throws an Error, reach the
 * caller.
 */
package tv.tok.vp.utils;

import java.io.Closeable;

public class IOUtils {

    /**
     * Closes the stream, if any, and swallows whatever the close throws.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Throwable ignore) {
        }
    }

}
