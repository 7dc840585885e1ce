// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.trackselection.TrackSelection (the served
// 2.19 lacks the API the library calls): the stand-in player has no tracks to select.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
