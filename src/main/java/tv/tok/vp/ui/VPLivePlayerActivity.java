/*
 * Plays a live HLS stream chosen by the video id in the launching intent, with tap-toggled
 * animated controls and an optional live badge. onCreate wires the views, fetches the video record
 * through VPAPIClient and, on success, hands its stream URL to play(), which sets mCurrentVideoUrl
 * and builds the player through the base class's initializePlayer. The ExoPlayer listeners map
 * playback states onto the intro and buffering overlays and report to updatePlayingStatus. The
 * play/pause button, goPlay/goPause and onTap share the inherited mPlaying flag with the base
 * class, and every lifecycle callback is also forwarded to TokTv so its button and overlay follow
 * the activity.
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
import tv.tok.vp.ui.sharedviews.WebImageView;

/**
 * Relies on inherited state from VPBaseVideoActivity (mPlayer, mPlaying, mEnded, mInteracting,
 * mCurrentVideoUrl and the intro, buffering and player views), which this class assigns or reads
 * rather than declaring.
 */
public class VPLivePlayerActivity extends VPBaseVideoActivity {
    private static final String LOG_TAG = "TOKVP.LivePlayer";

    /**
     * Root view that receives the immersive system UI flags in onResume.
     */
    private View mContentView;

    /**
     * Tracks whether the controls are currently shown or animating in; showControls and
     * hideControls check it so a repeated call does not restart the animations.
     */
    private boolean mControlsShown = false;
    private ImageView mControlsPlayPause, mControlsClose;

    private ImageView mLiveBadge;
    /**
     * Copied from the fetched video's liveBadgeShown; decides whether the badge is made visible on
     * load and whether it takes part in the control animations.
     */
    private boolean mIsLiveBadgeShown;

    /**
     * Stays null until the video request succeeds, so analytics events sent before then carry a
     * null id.
     */
    private String mVideoId;

    public VPLivePlayerActivity() {
        super(R.layout.tokvp_activity_live_player);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentView = findViewById(R.id.content);

        // These inherited view fields must be set before play() and the player listeners run,
        // because the base class's intro, buffering and player helpers use them.
        mIntroView = (WebImageView) findViewById(R.id.tokvp_cover);
        mBufferingView = findViewById(R.id.tokvp_buffering);
        mPlayerView = (SimpleExoPlayerView) findViewById(R.id.tokvp_player);
        mLiveBadge = (ImageView) findViewById(R.id.tokvp_player_live_badge);
        findViewById(R.id.tokvp_tap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPLivePlayerActivity.this.onTap();
            }
        });
        // The generic loader view from the layout is hidden here; loading progress is shown
        // through showLoader instead.
        findViewById(R.id.tokvp_loader).setVisibility(View.GONE);

        // Controls
        mControlsPlayPause = (ImageView) findViewById(R.id.controller_streaming_play_pause);
        mControlsPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on mPlaying rather than on the player's own state, and assumes mPlayer
                // has already been created by initializePlayer; goPlay and goPause then keep the
                // flag and icon in step.
                if (mPlaying) {
                    mPlayer.setPlayWhenReady(false);
                    goPause();
                } else {
                    mPlayer.setPlayWhenReady(true);
                    goPlay();
                }
            }
        });
        mControlsClose = (ImageView) findViewById(R.id.controller_streaming_close);
        mControlsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPLivePlayerActivity.this.onBackPressed();
            }
        });

        // Load video
        String videoId = getIntent().getStringExtra(Constants.VPIntentKey.VIDEO_ID);
        // A missing or empty id skips the network request entirely and closes the activity with an
        // error toast.
        if (videoId != null && !"".equals(videoId)) {
            // The runnable handed to showLoader calls finish(), so whatever triggers it closes the
            // player instead of leaving an empty screen.
            showLoader(true, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            VPAPIClient.getVideo(this, videoId, new Callback<Video, VPAPIException>() {
                @Override
                public void onResponse(Video video) {
                    GAClient.trackScreenView(VPLivePlayerActivity.this, "Video " + video.videoId);
                    mVideoId = video.videoId;
                    hideLoader();
                    // The badge is shown immediately when the flag is set; later, showControls and
                    // hideControls animate it in and out only when the same flag is true.
                    mIsLiveBadgeShown = video.liveBadgeShown;
                    if (mIsLiveBadgeShown) {
                        mLiveBadge.setVisibility(View.VISIBLE);
                    }
                    // play() only stores the URL and initializes the player inside the runnable
                    // given to showIntro, while goPlay marks the state as playing right away and
                    // logs the start event.
                    play(video.streamHls);
                    goPlay();
                }

                @Override
                public void onFailure(VPAPIException error) {
                    // On failure the activity is finished first; the toast is built from the
                    // activity context and still appears after finish().
                    finish();
                    Toast.makeText(VPLivePlayerActivity.this, R.string.tokvp_error_general_try_again, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            toast(R.string.tokvp_error_general_try_again);
            finish();
        }

        // Initialize the TokTv library for this activity which will show and position the TOK TV button
        TokTv.onActivityCreate(
                this,
                R.style.TOKVP_SocialButton_Player,
                R.style.TOKVP_SocialOverlay_General,
                savedInstanceState);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onResume() {
        super.onResume();

        // Sticky immersive mode together with hidden navigation and fullscreen flags is reapplied
        // on every resume, because the system may restore the bars while the activity is in the
        // background.
        mContentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        // On API 23 and below this runs on every resume; on newer APIs it runs only when no player
        // exists, for example after releasePlayer has set mPlayer to null.
        if ((Util.SDK_INT <= Build.VERSION_CODES.M) || (mPlayer == null)) {
            // On API 23 and below, or when no player is available yet, initialize the player here
            initializePlayer(false, new MyVideoListener(), new MyPlayerEventListener());
        }

        // Ensure TOK TV button is visible on screen, in case it has been hidden previously (e.g. when
        // showing the player)
        TokTv.setButtonVisibility(true);

        // Inform the TokTv library this activity is returning to foreground
        TokTv.onActivityResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Inform the TokTv library this activity is leaving the foreground to background
        TokTv.onActivityPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Inform the TokTv library this activity is being destroyed and will no longer be used
        TokTv.onActivityDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // Inform the TokTv library when user hits the back button so it has a chance to intercept it and
        // handle potential messages through the native back interaction
        if(!TokTv.onActivityBackPressed(this)) {
            // Falls back to the default behaviour, which finishes the activity, only when TokTv
            // did not consume the back press.
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Inform the TokTv library of any activity results it may need to handle. Some functionality will not work unless this is done:
        if(!TokTv.onActivityResult(this, requestCode, resultCode, data)) {
            // Unlike the category screen, the superclass is called only for results that TokTv did
            // not handle.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inform the TokTv library of events such as keyboard and orientation changes in order to
        // show/hide and position the TOK TV button accordingly
        TokTv.onActivityConfigurationChanged(this, newConfig);
    }

    /**
     * The URL must be stored before initializePlayer runs, since the player is built for
     * mCurrentVideoUrl.
     */
    private void play(final String url) {
        showIntro(new Runnable() {
            @Override
            public void run() {
                // Set the stream url and init the player
                mCurrentVideoUrl = url;
                initializePlayer(false, new MyVideoListener(), new MyPlayerEventListener());
            }
        });
    }

    /**
     * Sets the shared mPlaying flag that onTap and showControls check, switches the icon to pause
     * and sends a start event with mVideoId.
     */
    private void goPlay() {
        mPlaying = true;
        mControlsPlayPause.setImageResource(R.drawable.tokvp_ic_pause);
        GAClient.trackEvent(this, "Video LIVE", "Video Started", mVideoId);
    }

    /**
     * Clears mPlaying, so onTap ignores taps and showControls does nothing until playback resumes.
     */
    private void goPause() {
        mPlaying = false;
        mControlsPlayPause.setImageResource(R.drawable.tokvp_ic_play);
        GAClient.trackEvent(this, "Video LIVE", "Video Stopped", mVideoId);
    }

    /**
     * Setting mPlayer to null after release is what lets the null check in onResume build a fresh
     * player later.
     */
    @Override
    protected void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private class MyPlayerEventListener extends MyBasePlayerEventListener implements Player.EventListener {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            Log.d(LOG_TAG, "onTimelineChanged: " + timeline + " " + manifest);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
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
            // STATE_READY removes both the intro cover and the buffering view; STATE_BUFFERING
            // shows buffering; STATE_ENDED hides buffering and marks the stream ended; any other
            // state, such as idle, only hides buffering.
            switch (playbackState) {
                case Player.STATE_READY:
                    hideIntro();
                    hideBuffering();
                    break;
                case Player.STATE_BUFFERING:
                    showBuffering();
                    break;
                case Player.STATE_ENDED:
                    hideBuffering();
                    ended = true;
                    break;
                default:
                    hideBuffering();
            }
            updatePlayingStatus(playWhenReady, ended);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.d(LOG_TAG, "onRepeatModeChanged: " + repeatMode);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(LOG_TAG, "onPlayerError", error);
            toast(R.string.tokvp_error_general_try_again);
        }

        @Override
        public void onPositionDiscontinuity() {
            Log.d(LOG_TAG, "onPositionDiscontinuity");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d(LOG_TAG, "onPlaybackParametersChanged: " + playbackParameters);
        }
    }

    /**
     * Only logs size changes and the first rendered frame; the behaviour of the base listener is
     * inherited unchanged.
     */
    private class MyVideoListener extends MyBaseVideoListener implements SimpleExoPlayer.VideoListener {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(LOG_TAG, "onVideoSizeChanged: " + width + "x" + height);
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.d(LOG_TAG, "onRenderedFirstFrame");
        }
    }

    private void onTap() {
        // Taps are ignored while paused or after the stream has ended, so the controls cannot be
        // toggled in those states.
        if (mPlaying && !mEnded) {
            // Any pending auto-hide is cancelled first so it cannot fire in the middle of the
            // toggle; a new one is scheduled only when showing and the user is not interacting.
            cancelHideControls();
            if (mControlsShown) {
                hideControls();

                // Hide the TOK TV button in the player
                TokTv.setButtonVisibility(false);
            } else {
                showControls();
                if (!mInteracting) {
                    scheduleHideControls();
                }

                // Show the TOK TV button in the player
                TokTv.setButtonVisibility(true);
            }
        }
    }

    @Override
    protected void showControls() {
        // Requires mPlaying as well, so calls made while paused leave the controls hidden.
        if (!mControlsShown && mPlaying) {
            mControlsShown = true;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.tokvp_controls_bottom_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The play/pause button becomes visible as its slide-in starts, whereas the
                    // close button and the badge become visible only when their animations end.
                    mControlsPlayPause.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsPlayPause.startAnimation(animation);

            Animation animationClose = AnimationUtils.loadAnimation(this, R.anim.tokvp_controls_top_in);
            animationClose.setAnimationListener(new Animation.AnimationListener() {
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
            mControlsClose.startAnimation(animationClose);

            Animation animationBadge = AnimationUtils.loadAnimation(this, R.anim.tokvp_controls_top_in);
            animationBadge.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mLiveBadge.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The badge listener is built either way, but the animation starts only when the video
            // asked for the badge.
            if (mIsLiveBadgeShown) {
                mLiveBadge.startAnimation(animationBadge);
            }
        }
    }

    @Override
    protected void hideControls() {
        if (mControlsShown) {
            mControlsShown = false;
            Animation animationPlayPause = AnimationUtils.loadAnimation(this, R.anim.tokvp_controls_bottom_out);
            animationPlayPause.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the layout space, so showing the controls
                    // again does not shift other views.
                    mControlsPlayPause.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsPlayPause.startAnimation(animationPlayPause);

            Animation animationClose = AnimationUtils.loadAnimation(this, R.anim.tokvp_controls_top_out);
            animationClose.setAnimationListener(new Animation.AnimationListener() {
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
            mControlsClose.startAnimation(animationClose);

            // The badge animates out only when it was enabled for this video, which matches the
            // condition used in showControls.
            if (mIsLiveBadgeShown) {
                Animation animationBadge = AnimationUtils.loadAnimation(this, R.anim.tokvp_controls_top_out);
                animationBadge.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLiveBadge.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mLiveBadge.startAnimation(animationBadge);
            }
        }
    }
}
