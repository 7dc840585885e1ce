// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.SimpleExoPlayer (the served 2.19 lacks
// the API the library calls). It loads the source's HLS media playlist on a background thread for
// its duration, reports BUFFERING then READY (or an error) on the main thread, moves its position
// with the clock while it plays and reports ENDED at the end of a finished playlist. It decodes and
// draws nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    /** Nothing is decoded, so no video listener is ever called. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    /**
     * Always the main looper, whereas ExoPlayer delivers events on the creating thread's looper
     * and falls back to the main one only when that thread has none.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();

    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;
    private long mDurationMs = C.TIME_UNSET;
    /** The position at mPositionTakenAt (uptime); it moves on from there while READY and playing. */
    private long mPositionMs;
    private long mPositionTakenAt;
    /** Bumped by prepare and release, so a load or a notice of an older preparation is dropped. */
    private int mPreparation;

    private final Runnable mEndRoutine = new Runnable() {
        @Override public void run() {
            mPositionMs = mDurationMs;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    @Override public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
    }

    /** Nothing is played out, so the volume changes nothing. */
    public void setVolume(float volume) {
    }

    /**
     * No onTimelineChanged, onTracksChanged or onLoadingChanged is ever sent here, whereas
     * ExoPlayer sends them as the source prepares and loads.
     */
    @Override public void prepare(final MediaSource mediaSource) {
        final int preparation = ++mPreparation;
        mDurationMs = C.TIME_UNSET;
        mPositionMs = 0;
        setState(STATE_BUFFERING);
        new Thread("SimpleExoPlayer:load") {
            @Override public void run() {
                try {
                    final long durationMs = mediaSource.loadDurationMs();
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            if (preparation == mPreparation) {
                                mDurationMs = durationMs;
                                mPositionTakenAt = SystemClock.uptimeMillis();
                                setState(STATE_READY);
                            }
                        }
                    });
                } catch (final IOException e) {
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            if (preparation == mPreparation) {
                                ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                                for (EventListener listener : mListeners) {
                                    listener.onPlayerError(error);
                                }
                                setState(STATE_IDLE);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            mPositionMs = getCurrentPosition();
            mPositionTakenAt = SystemClock.uptimeMillis();
            mPlayWhenReady = playWhenReady;
            scheduleEnd();
            for (EventListener listener : mListeners) {
                listener.onPlayerStateChanged(mPlayWhenReady, mState);
            }
        }
    }

    @Override public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override public void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    /** A media playlist is a single window, so only the position counts. */
    @Override public void seekTo(int windowIndex, long positionMs) {
        // Any window index is accepted here, whereas ExoPlayer throws IllegalSeekPositionException
        // for an index outside a non-empty timeline.
        mPositionMs = mDurationMs == C.TIME_UNSET
                ? Math.max(0, positionMs) : Math.max(0, Math.min(positionMs, mDurationMs));
        mPositionTakenAt = SystemClock.uptimeMillis();
        final int preparation = mPreparation;
        mHandler.post(new Runnable() {
            @Override public void run() {
                if (preparation == mPreparation) {
                    for (EventListener listener : mListeners) {
                        listener.onPositionDiscontinuity();
                    }
                }
            }
        });
        if (mState == STATE_ENDED && mPositionMs < mDurationMs) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    @Override public void release() {
        ++mPreparation;
        mHandler.removeCallbacks(mEndRoutine);
        mState = STATE_IDLE;
    }

    @Override public long getDuration() {
        return mDurationMs;
    }

    @Override public long getCurrentPosition() {
        long position = mPositionMs;
        if (mState == STATE_READY && mPlayWhenReady) {
            position += SystemClock.uptimeMillis() - mPositionTakenAt;
        }
        return mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs);
    }

    @Override public long getContentPosition() {
        return getCurrentPosition();
    }

    @Override public int getCurrentWindowIndex() {
        return 0;
    }

    /** Notices go out in a later main-thread message, as the real player's do after prepare. */
    private void setState(final int state) {
        mState = state;
        scheduleEnd();
        final int preparation = mPreparation;
        mHandler.post(new Runnable() {
            @Override public void run() {
                if (preparation == mPreparation) {
                    for (EventListener listener : mListeners) {
                        listener.onPlayerStateChanged(mPlayWhenReady, state);
                    }
                }
            }
        });
    }

    /** ENDED is due when a finished playlist plays up to its duration from the current position. */
    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndRoutine);
        if (mState == STATE_READY && mPlayWhenReady && mDurationMs != C.TIME_UNSET) {
            mHandler.postDelayed(mEndRoutine, mDurationMs - getCurrentPosition());
        }
    }
}
