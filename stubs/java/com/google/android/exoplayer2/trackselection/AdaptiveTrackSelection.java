// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
// (the served 2.19 lacks the API the library calls): only its factory is built, and the stand-in
// player has no tracks to select.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        /**
         * Ignores the meter; ExoPlayer's adapts bitrate with it.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
