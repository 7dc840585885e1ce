/*
 * Plays one on-demand video whose id comes from the launch intent. onCreate wires the views and
 * the controller listener, then asks VPAPIClient for the video; on success play() shows the intro
 * and then initializes the player with the video's HLS URL. Player state changes go through
 * MyPlayerEventListener, which toggles the buffering and intro views, reports completion, shows
 * related videos at the end and passes the playing state to updatePlayingStatus. Taps toggle the
 * animated bottom and close controls, tracked by mControlsBottomShown. Lifecycle, back and
 * activity-result calls are forwarded to TokTv, and TokTv's back and result handlers run before
 * the default ones.
 */
package tv.tok.vp.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.util.Util;

import tv.tok.TokTv;
import tv.tok.vp.Constants;
import tv.tok.vp.R;
import tv.tok.vp.ga.GAClient;
import tv.tok.vp.model.Video;
import tv.tok.vp.remote.Callback;
import tv.tok.vp.remote.VPAPIClient;
import tv.tok.vp.remote.VPAPIException;
import tv.tok.vp.ui.sharedviews.PlayerController;
import tv.tok.vp.ui.sharedviews.WebImageView;

public class VPVodPlayerActivity extends VPBaseVideoActivity {

    private static final String LOG_TAG = "TOKVP.VodPlayer";

    /**
     * Set only in the getVideo success callback. The play and pause tracking and onStop check it
     * for null before reading videoId.
     */
    private Video mCurrentVideo;

    private View mContentView;
    private View mControlsBottomView;
    private ImageView mControlsClose;

    /**
     * True from showControls until hideControls. It stops the show animation from restarting and
     * decides whether a tap shows or hides the controls.
     */
    private boolean mControlsBottomShown = false;

    public VPVodPlayerActivity() {
        super(R.layout.tokvp_activity_vod_player);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentView = findViewById(R.id.content);
        mIntroView = (WebImageView) findViewById(R.id.tokvp_cover);
        mControlsBottomView = findViewById(R.id.tokvp_controls_bottom);
        mBufferingView = findViewById(R.id.tokvp_buffering);
        mPlayerView = (SimpleExoPlayerView) findViewById(R.id.tokvp_player);

        mPlayerController = (PlayerController) findViewById(R.id.tokvp_controller);

        mControlsClose = (ImageView) findViewById(R.id.controller_vod_close);
        mControlsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.tokvp_tap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });

        mPlayerController.setListener(new PlayerController.Listener() {
            // These flags belong to the single listener set in onCreate, so each milestone event
            // is sent at most once per activity, even if the user seeks back before the point and
            // plays past it again.
            private boolean mGAFirstQuartileSent;
            private boolean mGAMidPointSent;
            private boolean mGAThirdQuartileSent;

            @Override
            public void onStartInteracting() {
                // The guard makes repeated start calls cancel the pending hide only once, which
                // keeps the controls up while the user drags.
                if (!mInteracting) {
                    mInteracting = true;
                    cancelHideControls();
                }
            }

            @Override
            public void onStopInteracting() {
                if (mInteracting) {
                    mInteracting = false;

                    // On release the pending hide is cancelled first and rescheduled only while
                    // playing, so the controls stay visible when paused.
                    cancelHideControls();
                    if (mPlaying) {
                        scheduleHideControls();
                    }
                }
            }

            @Override
            public void onPlay() {
                if (mCurrentVideo != null) {
                    GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video Started", mCurrentVideo.videoId);
                }
            }

            @Override
            public void onPause() {
                if (mCurrentVideo != null) {
                    GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video Stopped", mCurrentVideo.videoId);
                }
            }

            @Override
            public void onFirstQuartile() {
                if (!mGAFirstQuartileSent) {
                    mGAFirstQuartileSent = true;
                    GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video First Quartile", mCurrentVideo.videoId);
                }
            }

            @Override
            public void onMidPoint() {
                if (!mGAMidPointSent) {
                    mGAMidPointSent = true;
                    GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video Mid Point", mCurrentVideo.videoId);
                }
            }

            @Override
            public void onThirdQuartile() {
                if (!mGAThirdQuartileSent) {
                    mGAThirdQuartileSent = true;
                    GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video Third Quartile", mCurrentVideo.videoId);
                }
            }

            @Override
            public void onSeekBackward(final long seekBackwardDuration) {
                GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video Seek Backward", mCurrentVideo.videoId, seekBackwardDuration);
            }

            @Override
            public void onSeekForward(final long seekForwardDuration) {
                GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video Seek Forward", mCurrentVideo.videoId, seekForwardDuration);
            }
        });

        // The resume window and position start as ExoPlayer's unset markers. releasePlayer and
        // position discontinuities later overwrite them with the player's values.
        clearResumePosition();

        findViewById(R.id.tokvp_loader).setVisibility(View.GONE);

        String videoId = getIntent().getStringExtra(
                Constants.VPIntentKey.VIDEO_ID);
        // A null id and an empty id are treated the same way: the user gets the toast and the
        // activity finishes without any API call.
        if (videoId != null && !"".equals(videoId)) {

            showLoader(true, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

            // In the success callback the video is stored before play() is called, so the
            // analytics callbacks that read mCurrentVideo have a value once playback starts. On
            // failure the activity finishes and a long error toast is shown.
            VPAPIClient.getVideo(this, videoId,
                                 new Callback<Video, VPAPIException>() {
                                     @Override
                                     public void onResponse(Video video) {
                                         GAClient.trackScreenView(
                                             VPVodPlayerActivity.this, "Video " + video.videoId);

                                         mCurrentVideo = video;
                                         hideLoader();
                                         play(video.streamHls);
                                     }

                                     @Override
                                     public void onFailure(VPAPIException error) {
                                         finish();
                                         Toast.makeText(
                                             VPVodPlayerActivity.this,
                                             R.string.tokvp_error_general_try_again,
                                             Toast.LENGTH_LONG).show();
                                     }
                                 });
        } else {
            toast(R.string.tokvp_error_general_try_again);
            finish();
        }

        // This runs on every path, including the invalid-id branch, because finish() only
        // schedules closing and does not stop onCreate.
        TokTv.onActivityCreate(this, R.style.TOKVP_SocialButton_Player,
                               R.style.TOKVP_SocialOverlay_General, savedInstanceState);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onResume() {
        super.onResume();
        // Immersive-sticky full screen hides the status and navigation bars. It is reapplied on
        // each resume, not set once in onCreate.
        mContentView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // On API 23 and below the player is initialized on every resume. On newer versions it is
        // initialized only when mPlayer is null, for example after releasePlayer cleared it.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || mPlayer == null) {
            initializePlayer(true, new MyVideoListener(),
                             new MyPlayerEventListener());
        }

        TokTv.setButtonVisibility(true);

        TokTv.onActivityResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        TokTv.onActivityPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The stop event is sent only for a loaded video that is playing and not ended. Leaving
        // after completion therefore does not add "Video Stopped" after "Video Completed".
        if (mCurrentVideo != null && mPlaying && !mEnded) {
            GAClient.trackEvent(this, "Video VOD", "Video Stopped", mCurrentVideo.videoId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TokTv.onActivityDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // TokTv gets the first chance to consume back. The default back handling runs only if
        // TokTv reports it unhandled. The close button also routes through here.
        boolean processed = TokTv.onActivityBackPressed(this);
        if (!processed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same precedence as back: results TokTv does not process fall through to the base
        // activity.
        boolean processed = TokTv.onActivityResult(this, requestCode, resultCode, data);
        if (!processed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        TokTv.onActivityConfigurationChanged(this, newConfig);
    }

    /**
     * The URL is stored, and the player built, only when showIntro runs its runnable. A call that
     * arrives before then leaves mCurrentVideoUrl unchanged.
     */
    private void play(final String url) {
        showIntro(new Runnable() {
            @Override
            public void run() {
                mCurrentVideoUrl = url;

                initializePlayer(true, new MyVideoListener(),
                                 new MyPlayerEventListener());
            }
        });
    }

    /**
     * The resume point is captured before release because a released player can no longer report
     * its position. Nulling mPlayer lets onResume on newer APIs build a new player.
     */
    @Override
    protected void releasePlayer() {
        if (mPlayer != null) {
            updateResumePosition();

            mPlayer.release();
            mPlayer = null;
        }
    }

    private void updateResumePosition() {
        mResumeWindow = mPlayer.getCurrentWindowIndex();
        // The content position is clamped so it never goes below zero. For example, a position of
        // -100 is stored as 0.
        mResumePosition = Math.max(0, mPlayer.getContentPosition());
    }

    private void clearResumePosition() {
        mResumeWindow = C.INDEX_UNSET;
        mResumePosition = C.TIME_UNSET;
    }

    /**
     * Taps are ignored unless the video is playing and not ended. Any pending hide is cancelled
     * first, so an old timer cannot hide controls that were just shown. The TokTv button's
     * visibility follows the controls.
     */
    private void onTap() {
        if (mPlaying && !mEnded) {
            cancelHideControls();

            if (mControlsBottomShown) {
                hideControls();

                TokTv.setButtonVisibility(false);
            } else {
                showControls();

                if (!mInteracting) {
                    scheduleHideControls();
                }

                TokTv.setButtonVisibility(true);
            }
        }
    }

    @Override
    protected void showControls() {
        // The controls show only when they are hidden and playback is active. The bottom bar
        // becomes visible at animation start so its slide-in is seen. The close button becomes
        // visible only when its own animation ends.
        if (!mControlsBottomShown && mPlaying) {
            mControlsBottomShown = true;

            Animation a =
                AnimationUtils.loadAnimation(this,
                                             R.anim.tokvp_highlightsplayer_controls_bottom_in);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mControlsBottomView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsBottomView.startAnimation(a);


            Animation aClose = AnimationUtils.loadAnimation(this,
                                                            R.anim.tokvp_controls_top_in);
            aClose.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mControlsClose.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsClose.startAnimation(aClose);
        }
    }

    @Override
    protected void hideControls() {
        // The bottom bar is set INVISIBLE only after its out animation ends, so the animation is
        // seen. INVISIBLE keeps the bar's layout space.
        if (mControlsBottomShown) {
            mControlsBottomShown = false;

            Animation a =
                AnimationUtils.loadAnimation(this,
                                             R.anim.tokvp_highlightsplayer_controls_bottom_out);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mControlsBottomView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsBottomView.startAnimation(a);
        }

        // The close button's hide animation runs outside the mControlsBottomShown check. It
        // therefore plays even when the controls are already hidden.
        Animation aClose = AnimationUtils.loadAnimation(this, R.anim.tokvp_controls_top_out);
        aClose.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mControlsClose.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mControlsClose.startAnimation(aClose);
    }

    private class MyPlayerEventListener extends MyBasePlayerEventListener
        implements Player.EventListener {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            Log.d(LOG_TAG, "onTimelineChanged: " + timeline + " " + manifest);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups,
                                    TrackSelectionArray trackSelections) {
            Log.d(LOG_TAG, "onTracksChanged: " + trackGroups + " " + trackSelections);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.d(LOG_TAG, "onLoadingChanged: " + isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(LOG_TAG, "onPlayerStateChanged: " + playWhenReady + " " + playbackState);

            boolean ended = false;
            // Each state adjusts the buffering and intro views. Only STATE_ENDED marks the
            // playback as ended.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    showBuffering();
                    break;

                case Player.STATE_READY:
                    hideIntro();
                    hideBuffering();
                    break;

                case Player.STATE_ENDED:
                    // Completion is reported, buffering is hidden and the related videos are
                    // shown. ended becomes true for updatePlayingStatus.
                    GAClient.trackEvent(VPVodPlayerActivity.this, "Video VOD", "Video Completed", mCurrentVideo.videoId);

                    hideBuffering();

                    ended = true;

                    showOtherVideos(mCurrentVideo.relatedVideos);

                    break;

                // Idle, and any state not listed, only hides the buffering view.
                case Player.STATE_IDLE:
                default:
                    hideBuffering();

                    break;
            }

            // This runs for every state change. ended is true only for STATE_ENDED, and
            // playWhenReady is passed through unchanged.
            updatePlayingStatus(playWhenReady, ended);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.d(LOG_TAG, "onRepeatModeChanged: " + repeatMode);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Playback errors are logged and shown as a toast, but the activity stays open.
            Log.e(LOG_TAG, "onPlayerError", error);

            toast(R.string.tokvp_error_general_try_again);
        }

        @Override
        public void onPositionDiscontinuity() {
            Log.d(LOG_TAG, "onPositionDiscontinuity");
            // Seeks and other position jumps refresh the saved resume window and position.
            updateResumePosition();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d(LOG_TAG, "onPlaybackParametersChanged: " + playbackParameters);
        }
    }

    /**
     * Size and first-frame events are only logged. Any other behavior comes from
     * MyBaseVideoListener.
     */
    public class MyVideoListener extends MyBaseVideoListener
        implements SimpleExoPlayer.VideoListener {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio) {
            Log.d(LOG_TAG, "onVideoSizeChanged: " + width + "x" + height);
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.d(LOG_TAG, "onRenderedFirstFrame");
        }
    }
}
