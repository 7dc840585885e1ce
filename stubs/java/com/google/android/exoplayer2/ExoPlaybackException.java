// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ExoPlaybackException (the served 2.19
// lacks the API the library calls): the error a player reports when its source can't be loaded.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps only the cause; ExoPlayer's also sets TYPE_SOURCE.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
