// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.upstream.BandwidthMeter (the served 2.19
// lacks the API the library calls): only passed to the track selection; the stand-in player
// measures nothing.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
