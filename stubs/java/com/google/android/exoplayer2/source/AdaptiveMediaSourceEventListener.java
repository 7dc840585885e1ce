// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener
// (the served 2.19 lacks the API the library calls): only the type of HlsMediaSource's listener
// argument, which the library passes as null.
package com.google.android.exoplayer2.source;

/**
 * No load callbacks, unlike ExoPlayer's.
 */
public interface AdaptiveMediaSourceEventListener {
}
