// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.PlaybackParameters (the served 2.19 lacks
// the API the library calls): only named in a listener method; the stand-in player never changes
// its parameters, so it never reports any.
package com.google.android.exoplayer2;

/**
 * ExoPlayer's carries speed and pitch.
 */
public final class PlaybackParameters {
}
