// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.TrackGroupArray (the served 2.19
// lacks the API the library calls): only named in a listener method; the stand-in player reports
// no tracks.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
