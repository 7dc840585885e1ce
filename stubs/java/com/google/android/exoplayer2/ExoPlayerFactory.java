// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ExoPlayerFactory (the served 2.19 lacks
// the API the library calls).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** The stand-in player selects no tracks, so the selector only completes the signature. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        // The context goes unused; ExoPlayer builds renderers from it.
        return new SimpleExoPlayer();
    }
}
