// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Player (the served 2.19 lacks the API the
// library calls): the playback states, the event listener and the calls the library makes.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * ExoPlayer's Player also declares getPlaybackState, setRepeatMode and more, which are absent
 * here.
 */
public interface Player {

    /** Nothing to play: not prepared, released, or failed. */
    int STATE_IDLE = 1;
    /** Prepared, but the media is not loaded yet. */
    int STATE_BUFFERING = 2;
    /** Able to play from the current position. */
    int STATE_READY = 3;
    /** The end of the media was reached. */
    int STATE_ENDED = 4;

    /** Events are delivered on the main thread. */
    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void seekTo(int windowIndex, long positionMs);

    void release();

    /** The duration in milliseconds, or C.TIME_UNSET when not known (e.g. a live stream). */
    long getDuration();

    long getCurrentPosition();

    long getContentPosition();

    int getCurrentWindowIndex();
}
