// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (the
// served 2.19 lacks the API the library calls): the stand-in player measures nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
