// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Timeline (the served 2.19 lacks the API
// the library calls): only named in a listener method; the stand-in player reports no timeline.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
