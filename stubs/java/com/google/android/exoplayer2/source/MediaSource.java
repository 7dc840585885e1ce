// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.MediaSource (the served 2.19 lacks
// the API the library calls): what the stand-in player needs from a source.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * loadDurationMs is not an ExoPlayer MediaSource method.
 */
public interface MediaSource {

    /**
     * Loads the media (blocking; the player calls it off the main thread) and returns its duration
     * in milliseconds, or C.TIME_UNSET when the media has no end (a live stream).
     */
    long loadDurationMs() throws IOException;
}
