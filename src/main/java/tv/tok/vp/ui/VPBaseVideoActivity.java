/*
 * Base for player screens: it holds the ExoPlayer state, builds an HLS player on demand, and
 * manages the controls auto-hide timer, the intro overlay, the buffering overlay and a
 * related-videos carousel. Subclasses set mCurrentVideoUrl, mPlayerView, mPlayerController,
 * mBufferingView and mIntroView before using these helpers, and supply the release and show/hide
 * controls methods. The player is released in onPause up to API 23 and in onStop above it. Each
 * call to updatePlayingStatus that changes the state shows the controls and restarts the hide
 * timer, but only while the video is playing, not ended and not being interacted with.
 */
package tv.tok.vp.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import tv.tok.TokTv;
import tv.tok.vp.R;
import tv.tok.vp.ga.GAClient;
import tv.tok.vp.model.Video;
import tv.tok.vp.ui.sharedviews.PlayerController;
import tv.tok.vp.ui.sharedviews.VideosContainer;
import tv.tok.vp.ui.sharedviews.WebImageView;

public abstract class VPBaseVideoActivity extends VPBaseActivity {

    /**
     * Lets showBuffering and hideBuffering touch the view only when the state actually changes.
     */
    protected boolean mBufferingShown = false;

    /**
     * Read by onBackPressed so that back first closes the carousel.
     */
    protected boolean mOtherVideosCarouselShown;
    private LinearLayout mCarouselLayout;

    protected String mCurrentVideoUrl;
    protected SimpleExoPlayer mPlayer;
    protected SimpleExoPlayerView mPlayerView;
    protected PlayerController mPlayerController;
    protected View mBufferingView;
    /**
     * initializePlayer seeks to this window and position unless the window is C.INDEX_UNSET. An
     * int field starts at 0, so a fresh player seeks to window 0, position 0 unless a subclass
     * sets otherwise.
     */
    protected int mResumeWindow;
    protected long mResumePosition;

    protected static final int HIDE_CONTROLS_TIMEOUT = 5000;
    /**
     * Runs on the main looper and is shared by all instances. removeCallbacks matches this
     * runnable instance, so each activity cancels only its own hide routine.
     */
    protected static final Handler sHandler = new Handler(Looper.getMainLooper());

    protected final Runnable mHideControlsRoutine = new Runnable() {
        @Override public void run() {
            hideControls();
            TokTv.setButtonVisibility(false);
        }
    };

    protected WebImageView mIntroView;

    /**
     * Starts true, so the first showIntro runs its callback at once without animating, and
     * hideIntro is needed before the intro can fade in.
     */
    protected boolean mIntroShown = true;
    protected boolean mPlaying = false;
    protected boolean mEnded = false;
    protected boolean mInteracting = false;

    protected VPBaseVideoActivity(int layoutResId) {
        super(layoutResId);
    }

    /**
     * Does nothing for null or empty input. Picking a video starts the normal video flow and
     * finishes this player. The carousel becomes visible when the fade-in starts.
     */
    protected void showOtherVideos(Video[] videos) {
        if (videos != null && videos.length > 0) {
            mOtherVideosCarouselShown = true;
            mCarouselLayout = (LinearLayout) findViewById(R.id.tokvp_other_video_gallery_container);
            VideosContainer videosContainer = new VideosContainer(this, "", videos, false);
            videosContainer.setOnItemSelectedListener(new VideosContainer.OnItemSelected() {
                @Override public void onSeeAllCategorySelected() {
                }

                @Override public void onVideoSelected(Video video) {
                    GAClient.trackEvent(VPBaseVideoActivity.this,
                            "Related Videos",
                            "Launch Video",
                            video.videoId);
                    startVideoFlow(video);
                    finish();
                }
            });
            mCarouselLayout.addView(videosContainer);
            videosContainer.removeBackgroundColor();
            videosContainer.hideSeeAll();

            Animation startAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.tokvp_carousel_video_fade_in);
            startAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mCarouselLayout.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animation animation) {
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            mCarouselLayout.startAnimation(startAnimation);
        }
    }

    protected void showBuffering() {
        if (!mBufferingShown) {
            mBufferingShown = true;
            mBufferingView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideBuffering() {
        if (mBufferingShown) {
            mBufferingShown = false;
            mBufferingView.setVisibility(View.INVISIBLE);
        }
    }

    protected void toast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the transition animation for this activity.
        overridePendingTransition(0, 0);
        // From API 24 an activity can stay visible while paused in multi-window mode, so the
        // player is released in onStop there and in onPause below it.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    /**
     * Removing the views leaves the container empty for a later showOtherVideos.
     */
    @Override public void onBackPressed() {
        if (mOtherVideosCarouselShown) {
            mOtherVideosCarouselShown = false;
            mCarouselLayout.setVisibility(View.GONE);
            mCarouselLayout.removeAllViews();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //cancel the scheduled task to hide the controls
        cancelHideControls();
    }

    protected abstract void releasePlayer();

    protected abstract void hideControls();

    protected abstract void showControls();

    /**
     * Returns without effect while mCurrentVideoUrl is null. The player is created once, and its
     * listeners are attached once. The controller is bound only when showControls is set. Each
     * call builds a new HLS source from mCurrentVideoUrl and prepares it, so calling again
     * switches media on the existing player.
     */
    protected void initializePlayer(boolean showControls,
            MyBaseVideoListener videoListener, MyBasePlayerEventListener playerEventListener) {

        if(mCurrentVideoUrl == null){
            return;
        }

        if (mPlayer == null) {
            // 1. Create a default TrackSelector
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

            // 2. Create the player
            mPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

            //handle events from player
            mPlayer.addListener(playerEventListener);
            mPlayer.addVideoListener(videoListener);
            mPlayerView.setPlayer(mPlayer);
            if (showControls) {
                mPlayerController.setPlayer(mPlayer);
            }
        }

        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "VideoDemo"));

        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new HlsMediaSource(Uri.parse(mCurrentVideoUrl),
                dataSourceFactory, new Handler(Looper.getMainLooper()), null);

        // Prepare the player with the source.
        mPlayer.setPlayWhenReady(true);
        // The seek is issued before prepare so that playback starts at the saved point.
        if (mResumeWindow != C.INDEX_UNSET) {
            mPlayer.seekTo(mResumeWindow, mResumePosition);
        }
        mPlayer.prepare(videoSource);
    }

    protected void cancelHideControls() {
        sHandler.removeCallbacks(mHideControlsRoutine);
    }

    /**
     * Does not cancel first, so two calls queue two runs. updatePlayingStatus cancels before
     * scheduling.
     */
    protected void scheduleHideControls() {
        sHandler.postDelayed(mHideControlsRoutine, HIDE_CONTROLS_TIMEOUT);
    }

    /**
     * If the intro is already shown, after runs synchronously. Otherwise the intro fades in, and
     * after is posted to the main handler when the animation ends.
     */
    protected void showIntro(final Runnable after) {
        if (!mIntroShown) {
            mIntroShown = true;
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.tokvp_highlightsplayer_intro_fadein);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mIntroView.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animation animation) {
                    if (after != null) {
                        sHandler.post(after);
                    }
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            mIntroView.startAnimation(animation);
        } else if (after != null) {
            after.run();
        }
    }

    /**
     * Only a real change acts. For example, going from not playing to playing (not ended, not
     * interacting) shows the controls and hides them 5000 ms later, while a repeat of the same
     * values does nothing.
     */
    protected void updatePlayingStatus(final boolean playing, final boolean ended) {
        boolean change = false;

        if (mPlaying != playing) {
            mPlaying = playing;
            change = true;
        }

        if (mEnded != ended) {
            mEnded = ended;
            change = true;
        }

        if (!change) return;

        cancelHideControls();
        showControls();
        TokTv.setButtonVisibility(true);

        if (mPlaying && !mEnded && !mInteracting) {
            scheduleHideControls();
        }
    }

    /**
     * The view is set to GONE only when the fade-out ends, so it stays visible while animating.
     */
    protected void hideIntro() {
        if (mIntroShown) {
            mIntroShown = false;
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.tokvp_highlightsplayer_intro_fadeout);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {

                }

                @Override public void onAnimationEnd(Animation animation) {
                    mIntroView.setVisibility(View.GONE);
                }

                @Override public void onAnimationRepeat(Animation animation) {

                }
            });
            mIntroView.startAnimation(animation);
        }
    }

    /**
     * Subclasses extend this to supply the video listener for initializePlayer. As an inner class,
     * each instance belongs to an activity instance.
     */
    abstract class  MyBaseVideoListener implements SimpleExoPlayer.VideoListener {

    }

    /**
     * Subclasses extend this to supply the player event listener for initializePlayer, which adds
     * it to the player once at creation.
     */
    abstract class MyBasePlayerEventListener implements Player.EventListener{

    }
}
