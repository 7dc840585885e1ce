// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ExoPlayer (the served 2.19 lacks the API
// the library calls): a Player that is prepared with a MediaSource.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * ExoPlayer's also has prepare(source, resetPosition, resetState).
 */
public interface ExoPlayer extends Player {

    /** Starts loading the source from its default position, leaving the player BUFFERING. */
    void prepare(MediaSource mediaSource);
}
