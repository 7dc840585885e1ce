/*
 * Plays short clips chosen from three lists (highlights, plays and players) belonging to one
 * video, whose id arrives in the launching intent. On first start the smart-highlights data is
 * fetched once. The activity then waits for the cover image to load, fail or be absent, hides the
 * loader, and after 500 ms opens the Highlights box. Picking an item in any box resets the
 * quartile flags, hands the item's HLS stream to the player, and records the item's id and type,
 * which every analytics sender uses to build its event text. Only one box is current at a time,
 * and the top and bottom bars auto-hide only while a clip plays with no box open; lifecycle, back
 * and result calls are forwarded to TokTv first.
 */
package tv.tok.vp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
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
import tv.tok.vp.model.SmartHighLights;
import tv.tok.vp.remote.Callback;
import tv.tok.vp.remote.VPAPIClient;
import tv.tok.vp.remote.VPAPIException;
import tv.tok.vp.ui.box.BaseBox;
import tv.tok.vp.ui.box.HighlightsBox;
import tv.tok.vp.ui.box.PlayersBox;
import tv.tok.vp.ui.box.PlaysBox;
import tv.tok.vp.ui.sharedviews.PlayerController;
import tv.tok.vp.ui.sharedviews.WebImageView;
import tv.tok.vp.utils.APIUtils;
import tv.tok.vp.utils.CoverUtils;

/**
 * The KITKAT target matches SYSTEM_UI_FLAG_IMMERSIVE_STICKY used in onResume, which was introduced
 * in that API level.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class VPSmartHighlightsPlayerActivity extends VPBaseVideoActivity {
    /**
     * Tag for the debug and error logging done by the two player listeners.
     */
    private static final String LOG_TAG = "TOKVP.SHPlayer";

    /**
     * Stays null until getSmartHighLights answers; each analytics sender does nothing while it is
     * null.
     */
    private SmartHighLights mSmartHighLights;
    /**
     * Its children are removed and re-inflated on every configuration change, so the option
     * TextViews must be looked up again afterwards.
     */
    private LinearLayout mControlsTopView;
    private View mControlsBottomView;

    private TextView mOptionHighlights;
    private TextView mOptionPlays;
    private TextView mOptionPlayers;
    /**
     * Parent view handed to every box when it is constructed.
     */
    private FrameLayout mBoxContainer;
    /**
     * Receives the fullscreen system UI flags on each resume.
     */
    private View mContentView;

    /**
     * Makes onStart start the remote load only once per activity instance, even though onStart
     * runs again after each stop.
     */
    private boolean mConfigurationLoaded = false;
    /**
     * Lets the cover continuation open the Highlights box automatically only the first time it
     * runs.
     */
    private boolean mInit = false;

    /**
     * Set only in a box's onShown and cleared only in onDismissed when the dismissed box is still
     * this one; null means no box is open, which is what enables tap toggling and auto-hide.
     */
    private BaseBox mCurrentBox;
    /**
     * Tracks the intended state rather than the finished animation: it flips as soon as a show or
     * hide starts, and the top bar begins shown while the bottom bar begins hidden.
     */
    private boolean mControlsTopShown = true;
    private boolean mControlsBottomShown = false;
    /**
     * Stays null until the first item is picked, so Started/Stopped events from lifecycle or
     * controller callbacks are skipped before then.
     */
    private SMART_HIGHLIGHTS_TYPE mCurrentHighlightsType;
    /**
     * Id of the item now playing, appended to every analytics event text.
     */
    private String mCurrentItemId;
    /**
     * One-shot flags so each quartile event is sent at most once per picked clip; resetGAEvents
     * clears them.
     */
    private boolean mGAFirstQuartileSent;
    private boolean mGAMidPointSent;
    private boolean mGAThirdQuartileSent;

    /**
     * Passes this screen's layout to the base class.
     */
    public VPSmartHighlightsPlayerActivity() {
        super(R.layout.tokvp_activity_highlightsplayer);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentView = findViewById(R.id.content);
        // These fields belong to the base class and are assigned here from this layout.
        mIntroView = (WebImageView) findViewById(R.id.tokvp_cover);
        mControlsTopView = (LinearLayout) findViewById(R.id.tokvp_controls_top);
        mControlsBottomView = findViewById(R.id.tokvp_controls_bottom);
        mBufferingView = findViewById(R.id.tokvp_buffering);
        mPlayerView = (SimpleExoPlayerView) findViewById(R.id.tokvp_player);
        mPlayerController = (PlayerController) findViewById(R.id.tokvp_controller);

        mBoxContainer = (FrameLayout) findViewById(R.id.tokvp_box_container);

        // Setup Top Controls
        setupTopControls();

        // A tap anywhere on this overlay toggles both control bars through onTap.
        findViewById(R.id.tokvp_tap).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onTap();
            }
        });

        // Player Controller Listener
        mPlayerController.setListener(new PlayerController.Listener() {
            // Cancels any pending auto-hide while the user is working the controller, so the bars
            // cannot vanish mid-drag.
            public void onStartInteracting() {
                if (!mInteracting) {
                    mInteracting = true;
                    cancelHideControls();
                }
            }

            // Re-arms auto-hide only when a clip is playing and no box is open; with a box open
            // the bars stay up.
            public void onStopInteracting() {
                if (mInteracting) {
                    mInteracting = false;
                    cancelHideControls();
                    if (mPlaying && mCurrentBox == null) {
                        scheduleHideControls();
                    }
                }
            }

            // Each controller callback only forwards to the matching analytics sender.
            public void onPlay() {
                sendGAEventStarted();
            }

            public void onPause() {
                sendGAEventStopped();
            }

            // Repeated calls within one clip are ignored by the sender's one-shot flag.
            public void onFirstQuartile() {
                sendGAEventFirstQuartile();
            }

            public void onMidPoint() {
                sendGAEventMidPoint();
            }

            public void onThirdQuartile() {
                sendGAEventThirdQuartile();
            }

            // The seek distance in milliseconds is passed on as the event's numeric value.
            public void onSeekBackward(long milliseconds) {
                sendGAEventSeekBackward(milliseconds);
            }

            public void onSeekForward(long milliseconds) {
                sendGAEventSeekForward(milliseconds);
            }
        });

        // Starts with resume window and position set to ExoPlayer's unset markers, so no earlier
        // position is carried into the first player.
        clearResumePosition();

        // Setup TokTv
        TokTv.onActivityCreate(this, R.style.TOKVP_SocialButton_Player, R.style.TOKVP_SocialOverlay_General, savedInstanceState);
    }

    /**
     * Must run again after the top bar is re-inflated, because the old references would still
     * point at views that were removed.
     */
    private void setupTopControls() {
        mOptionHighlights = (TextView) findViewById(R.id.option_highlights);
        mOptionHighlights.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHighlightsBox();
            }
        });
        mOptionPlays = (TextView) findViewById(R.id.option_plays);
        mOptionPlays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPlaysBox();
            }
        });
        mOptionPlayers = (TextView) findViewById(R.id.option_players);
        mOptionPlayers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPlayersBox();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API M the player is created here; onResume creates it only on older APIs or when
        // no player exists, so each start yields one initialization. The Started event is skipped
        // until an item has been picked.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer(true, new MyVideoListener(), new MyPlayerEventListener());
            sendGAEventStarted();
        }
        // The flag is set before the call, so a second onStart while the request is in flight does
        // not issue another.
        if (!mConfigurationLoaded) {
            mConfigurationLoaded = true;
            loadRemoteConfiguration();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume so the hidden bars and layout-stable fullscreen mode are
        // restored after returning to the activity.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The mPlayer null check also covers a player released while the activity was in the
        // background.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || mPlayer == null) {
            initializePlayer(true, new MyVideoListener(), new MyPlayerEventListener());
            sendGAEventStarted();
        }
        // The social button is made visible on each resume before TokTv is told the activity
        // resumed.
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
        // Sends Stopped only when a clip is interrupted; a clip that ran to the end has already
        // sent Completed from the STATE_ENDED branch.
        if (mPlaying && !mEnded) {
            sendGAEventStopped();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TokTv.onActivityDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TokTv gets the result first; the base class sees it only when TokTv does not consume it.
        if (!TokTv.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: TokTv overlay, then the open box (dismissed, activity stays),
        // then the activity itself.
        if (!TokTv.onActivityBackPressed(this)) {
            if (mCurrentBox != null) {
                // close the top box
                mCurrentBox.dismiss();
            } else {
                // close the player
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // TokTv (don't touch this line)
        TokTv.onActivityConfigurationChanged(this, newConfig);

        // Re-inflate the top bar for the new configuration before laying out the current box
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old children are removed before inflating; inflating with attach set to true adds the
        // new bar directly to mControlsTopView.
        mControlsTopView.removeAllViews();
        if (inflater != null) {
            inflater.inflate(R.layout.tokvp_highlightsplayer_controls_top, mControlsTopView, true);
        }
        // Set up the buttons because the view was recreated
        setupTopControls();

        // Layout the current box if have
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mCurrentBox != null) {
                mCurrentBox.setLandscapeOrientation();
                updateOptionStyles();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mCurrentBox != null) {
                mCurrentBox.setPortraitOrientation();
                updateOptionStyles();
            }
        }
    }

    /**
     * Reads the video id, fetches its data asynchronously, and drives the loader, cover and first
     * box from the response.
     */
    private void loadRemoteConfiguration() {
        // Get video
        String videoId = getIntent().getStringExtra(Constants.VPIntentKey.VIDEO_ID);
        // A missing or empty id ends the activity at once with a toast, before any request is
        // made.
        if (videoId == null || "".equals(videoId)) {
            // we do not have video
            toast(R.string.tokvp_error_general_try_again);
            finish();
            return;
        }

        // Connect
        VPAPIClient.getSmartHighLights(this, videoId, new Callback<SmartHighLights, VPAPIException>() {
            @Override
            public void onResponse(SmartHighLights smartHighLights) {
                // now we have configuration
                GAClient.trackScreenView(VPSmartHighlightsPlayerActivity.this, "Video " + smartHighLights.videoId);
                mSmartHighLights = smartHighLights;

                // Wait for the cover to load, then open the first box, the Highlights list
                final Runnable doAfterImageLoad = new Runnable() {
                    @Override
                    public void run() {
                        // Hide loader
                        findViewById(R.id.tokvp_loader).setVisibility(View.GONE);

                        // Open the Highlights list after a delay, only the first time
                        if (!mInit) {
                            mInit = true;
                            // The Highlights box opens 500 ms after the loader disappears, via the
                            // shared handler.
                            sHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showHighlightsBox();
                                }
                            }, 500);
                        }
                    }
                };

                // The cover is requested for the display's pixel width; on a display 1080 px wide,
                // 1080 is passed to CoverUtils.getUrl.
                if (!TextUtils.isEmpty(mSmartHighLights.cover)) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    String coverUrl = CoverUtils.getUrl(mSmartHighLights.cover, size.x);
                    // Success and error both run the same continuation, so a broken cover image
                    // does not leave the loader showing.
                    mIntroView.setListener(new WebImageView.Listener() {
                        @Override
                        public void onImageLoaded() {
                            doAfterImageLoad.run();
                        }

                        @Override
                        public void onLoadError() {
                            doAfterImageLoad.run();
                        }
                    });
                    mIntroView.setImageUrl(coverUrl);
                } else {
                    doAfterImageLoad.run();
                }
            }

            @Override
            public void onFailure(VPAPIException error) {
                // A failed fetch shows a long toast and finishes, since the boxes cannot be built
                // without the data.
                Toast.makeText(VPSmartHighlightsPlayerActivity.this, R.string.tokvp_error_general_try_again, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Returns early when a Highlights box is already current; otherwise it marks the Highlights
     * option selected at once, before the box reports onShown.
     */
    private void showHighlightsBox() {
        if (mCurrentBox instanceof HighlightsBox) {
            // already current displayed
            return;
        }

        applyOptionStyle_Selected(mOptionHighlights);
        applyOptionStyle_NotSelected(mOptionPlays);
        applyOptionStyle_NotSelected(mOptionPlayers);

        HighlightsBox boxHighlights = new HighlightsBox(mBoxContainer, mSmartHighLights.highlights) {
            protected void onCompleted(SmartHighLights.Highlight item) {
                // An item without an HLS stream only shows a toast, and the current playback and
                // analytics state are left unchanged.
                if (item.streamHls == null) {
                    // no stream
                    toast(R.string.tokvp_highlightsplayer_not_available);
                } else {
                    // Flags are reset and id and type recorded before Started is sent, so the
                    // event names the new item; play defers player creation into showIntro's
                    // callback, so Started may be sent before the new player exists.
                    resetGAEvents();
                    play(item.streamHls);
                    mCurrentItemId = item.id;
                    mCurrentHighlightsType = SMART_HIGHLIGHTS_TYPE.HIGHLIGHTS;
                    sendGAEventStarted();
                }
            }
        };
        show(boxHighlights);
    }

    /**
     * Same flow as the Highlights box, but tags playback with type PLAY.
     */
    private void showPlaysBox() {
        if (mCurrentBox instanceof PlaysBox) {
            // already current displayed
            return;
        }

        applyOptionStyle_NotSelected(mOptionHighlights);
        applyOptionStyle_Selected(mOptionPlays);
        applyOptionStyle_NotSelected(mOptionPlayers);

        PlaysBox boxPlays = new PlaysBox(mBoxContainer, mSmartHighLights.plays) {
            protected void onCompleted(SmartHighLights.Play item) {
                if (item.streamHls == null) {
                    // no stream
                    toast(R.string.tokvp_highlightsplayer_not_available);
                } else {
                    resetGAEvents();
                    play(item.streamHls);
                    mCurrentItemId = item.id;
                    mCurrentHighlightsType = SMART_HIGHLIGHTS_TYPE.PLAY;
                    sendGAEventStarted();
                }
            }
        };
        show(boxPlays);
    }

    /**
     * Unlike the other two, this does not restyle the options up front; they change only when
     * onShown calls updateOptionStyles.
     */
    private void showPlayersBox() {
        if (mCurrentBox instanceof PlayersBox) {
            // already current displayed
            return;
        }

        PlayersBox boxPlayers = new PlayersBox(mBoxContainer, mSmartHighLights.players) {
            protected void onCompleted(SmartHighLights.Player item) {
                // Same null-stream check and call order as the other boxes, tagging playback with
                // type PLAYER.
                if (item.streamHls == null) {
                    // no stream
                    toast(R.string.tokvp_highlightsplayer_not_available);
                } else {
                    resetGAEvents();
                    play(item.streamHls);
                    mCurrentItemId = item.id;
                    mCurrentHighlightsType = SMART_HIGHLIGHTS_TYPE.PLAYER;
                    sendGAEventStarted();
                }
            }
        };
        show(boxPlayers);
    }

    /**
     * Dismisses any current box before the new one is set up. The listener's identity checks mean
     * a repeated onShown does nothing, and a late dismissal of a box already replaced leaves the
     * newer box current.
     */
    private void show(BaseBox box) {
        if (mCurrentBox != null) {
            mCurrentBox.dismiss();
        }
        box.addListener(new BaseBox.Listener() {
            @Override
            public void onShown(BaseBox boxShown) {
                // On show, the pending auto-hide is cancelled and both bars and the TokTv button
                // are shown while the user browses.
                if (mCurrentBox != boxShown) {
                    mCurrentBox = boxShown;
                    updateOptionStyles();
                    cancelHideControls();
                    showControlsTop();
                    showControlsBottom();
                    TokTv.setButtonVisibility(true);
                }
            }

            @Override
            public void onDismissed(BaseBox boxDismissed) {
                if (mCurrentBox == boxDismissed) {
                    mCurrentBox = null;
                    updateOptionStyles();
                    // Auto-hide is rearmed only for a clip still playing, not ended, and not being
                    // dragged; cancelling first keeps only one hide pending.
                    if (mPlaying && !mEnded && !mInteracting) {
                        cancelHideControls();
                        scheduleHideControls();
                    }
                }
            }
        });
        box.show();
    }

    /**
     * Full opacity in the default colour, used for all three options when no box is open.
     */
    private void applyOptionStyle_Normal(TextView option) {
        int color = APIUtils.getColor(this, R.color.tokvp_highlightsplayer_option_text_fg);
        option.setTextColor(color);
        option.setAlpha(1.0f);
    }

    /**
     * Selected colour at full opacity marks the option of the open box.
     */
    private void applyOptionStyle_Selected(TextView option) {
        int color = APIUtils.getColor(this, R.color.tokvp_highlightsplayer_option_text_fg_selected);
        option.setTextColor(color);
        option.setAlpha(1.0f);
    }

    /**
     * Default colour at half opacity dims the options of boxes not shown.
     */
    private void applyOptionStyle_NotSelected(TextView option) {
        int color = APIUtils.getColor(this, R.color.tokvp_highlightsplayer_option_text_fg);
        option.setTextColor(color);
        option.setAlpha(0.5f);
    }

    /**
     * Maps the open box's type to one selected and two dimmed options; any other value, including
     * null, sets all three to normal.
     */
    private void updateOptionStyles() {
        if (mCurrentBox instanceof HighlightsBox) {
            applyOptionStyle_Selected(mOptionHighlights);
            applyOptionStyle_NotSelected(mOptionPlays);
            applyOptionStyle_NotSelected(mOptionPlayers);
        } else if (mCurrentBox instanceof PlaysBox) {
            applyOptionStyle_NotSelected(mOptionHighlights);
            applyOptionStyle_Selected(mOptionPlays);
            applyOptionStyle_NotSelected(mOptionPlayers);
        } else if (mCurrentBox instanceof PlayersBox) {
            applyOptionStyle_NotSelected(mOptionHighlights);
            applyOptionStyle_NotSelected(mOptionPlays);
            applyOptionStyle_Selected(mOptionPlayers);
        } else {
            applyOptionStyle_Normal(mOptionHighlights);
            applyOptionStyle_Normal(mOptionPlays);
            applyOptionStyle_Normal(mOptionPlayers);
        }
    }

    /**
     * Called before each new clip so its quartile events can be sent again.
     */
    private void resetGAEvents() {
        mGAFirstQuartileSent = false;
        mGAMidPointSent = false;
        mGAThirdQuartileSent = false;
    }

    /**
     * The URL is stored and the player rebuilt only inside showIntro's callback, so the new player
     * is built with the new URL.
     */
    private void play(final String url) {
        showIntro(new Runnable() {
            @Override
            public void run() {
                mCurrentVideoUrl = url;
                initializePlayer(true, new MyVideoListener(), new MyPlayerEventListener());
            }
        });
    }

    @Override
    protected void releasePlayer() {
        // Saves the position before release and nulls the field, so onResume's null check will
        // create a new player.
        if (mPlayer != null) {
            updateResumePosition();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void hideControls() {
        hideControlsTop();
        hideControlsBottom();
    }

    @Override
    protected void showControls() {
        showControlsTop();
        showControlsBottom();
    }

    private void updateResumePosition() {
        // Requires a non-null player; both callers run only while one exists. Negative content
        // positions are clamped to 0.
        mResumeWindow = mPlayer.getCurrentWindowIndex();
        mResumePosition = Math.max(0, mPlayer.getContentPosition());
    }

    private void clearResumePosition() {
        mResumeWindow = C.INDEX_UNSET;
        mResumePosition = C.TIME_UNSET;
    }

    /**
     * Acts only while a clip plays, has not ended and no box is open. If both bars are hidden,
     * both are shown and auto-hide armed unless the user is interacting; if either is shown, both
     * are hidden, so top shown with bottom hidden leads to hiding.
     */
    private void onTap() {
        if (mPlaying && !mEnded && mCurrentBox == null) {
            cancelHideControls();
            if (!mControlsTopShown && !mControlsBottomShown) {
                showControlsTop();
                showControlsBottom();
                if (!mInteracting) {
                    scheduleHideControls();
                }
                TokTv.setButtonVisibility(true);
            } else {
                hideControlsTop();
                hideControlsBottom();
                TokTv.setButtonVisibility(false);
            }
        }
    }

    /**
     * The flag flips before the animation, so repeat calls during it do nothing; the bar becomes
     * visible when the animation starts.
     */
    private void showControlsTop() {
        if (!mControlsTopShown) {
            mControlsTopShown = true;
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.tokvp_highlightsplayer_controls_top_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mControlsTopView.setVisibility(View.VISIBLE);
                }

                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsTopView.startAnimation(anim);
        }
    }

    /**
     * The bar is set INVISIBLE only when the animation ends, so it keeps its layout space.
     */
    private void hideControlsTop() {
        if (mControlsTopShown) {
            mControlsTopShown = false;
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.tokvp_highlightsplayer_controls_top_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mControlsTopView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsTopView.startAnimation(anim);
        }
    }

    /**
     * Shown only while mPlaying, so before playback starts just the top bar can appear.
     */
    private void showControlsBottom() {
        if (!mControlsBottomShown && mPlaying) {
            mControlsBottomShown = true;
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.tokvp_highlightsplayer_controls_bottom_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mControlsBottomView.setVisibility(View.VISIBLE);
                }

                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsBottomView.startAnimation(anim);
        }
    }

    /**
     * Same pattern as hideControlsTop, applied to the bottom bar.
     */
    private void hideControlsBottom() {
        if (mControlsBottomShown) {
            mControlsBottomShown = false;
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.tokvp_highlightsplayer_controls_bottom_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mControlsBottomView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            mControlsBottomView.startAnimation(anim);
        }
    }

    /**
     * Chooses the Highlight, Play or Player prefix in each analytics event text.
     */
    private enum SMART_HIGHLIGHTS_TYPE {HIGHLIGHTS, PLAY, PLAYER}

    // Listeners

    private class MyVideoListener extends MyBaseVideoListener implements SimpleExoPlayer.VideoListener {
        /**
         * Video callbacks here only log; any behaviour comes from MyBaseVideoListener.
         */
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(LOG_TAG, "onVideoSizeChanged: " + width + "x" + height);
        }

        public void onRenderedFirstFrame() {
            Log.d(LOG_TAG, "onRenderedFirstFrame");
        }
    }

    /**
     * Drives buffering, intro and ended state from ExoPlayer callbacks; most other callbacks only
     * log.
     */
    private class MyPlayerEventListener extends MyBasePlayerEventListener implements Player.EventListener {
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            Log.d(LOG_TAG, "onTimelineChanged: " + timeline + " " + manifest);
        }

        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d(LOG_TAG, "onTracksChanged: " + trackGroups + " " + trackSelections);
        }

        public void onLoadingChanged(boolean isLoading) {
            Log.d(LOG_TAG, "onLoadingChanged: " + isLoading);
        }

        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(LOG_TAG, "onPlayerStateChanged: " + playWhenReady + " " + playbackState);
            // STATE_READY is where the intro is hidden, meaning the intro stays up until the first
            // ready state; ended is true only for STATE_ENDED and is passed with playWhenReady to
            // updatePlayingStatus.
            boolean ended = false;
            switch (playbackState) {
                case ExoPlayer.STATE_IDLE: {
                    hideBuffering();
                    break;
                }
                case ExoPlayer.STATE_BUFFERING: {
                    showBuffering();
                    break;
                }
                case ExoPlayer.STATE_READY: {
                    hideIntro();
                    hideBuffering();
                    break;
                }
                case ExoPlayer.STATE_ENDED: {
                    sendGAEventCompleted();
                    ended = true;
                    hideBuffering();
                    break;
                }
                default: {
                    hideBuffering();
                    break;
                }
            }
            updatePlayingStatus(playWhenReady, ended);
        }

        public void onRepeatModeChanged(int repeatMode) {
            Log.d(LOG_TAG, "onRepeatModeChanged: " + repeatMode);
        }

        /**
         * A playback error is logged and toasted, but the activity stays open.
         */
        public void onPlayerError(ExoPlaybackException e) {
            Log.e(LOG_TAG, "onPlayerError", e);
            toast(R.string.tokvp_error_general_try_again);
        }

        public void onPositionDiscontinuity() {
            Log.d(LOG_TAG, "onPositionDiscontinuity");
            // Keeps the saved resume position current after seeks or period changes.
            updateResumePosition();
        }

        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d(LOG_TAG, "onPlaybackParametersChanged: " + playbackParameters);
        }
    }

    // GA

    private void sendGAEventStarted() {
        // Builds text from type and item id; a HIGHLIGHTS item with id h7 gives "Highlight Started
        // h7", sent with the video id.
        if (mSmartHighLights != null && mCurrentHighlightsType != null) {
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight Started " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play Started " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player Started " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
            }
        }
    }

    private void sendGAEventCompleted() {
        // Sent from STATE_ENDED in the player listener with the same text pattern.
        if (mSmartHighLights != null && mCurrentHighlightsType != null) {
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight Completed " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play Completed " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player Completed " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
            }
        }
    }

    private void sendGAEventStopped() {
        // Sent on controller pause and on stop while a clip is mid-play.
        if (mSmartHighLights != null && mCurrentHighlightsType != null) {
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight Stopped " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play Stopped " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player Stopped " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
            }
        }
    }

    private void sendGAEventFirstQuartile() {
        // The flag is set before sending, so after seeking back over the first quartile the event
        // is not repeated for the same clip.
        if (mSmartHighLights != null && mCurrentHighlightsType != null && !mGAFirstQuartileSent) {
            mGAFirstQuartileSent = true;
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight First Quartile " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play First Quartile " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player First Quartile " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
            }
        }
    }

    private void sendGAEventMidPoint() {
        // Same one-shot rule as the first quartile, using mGAMidPointSent.
        if (mSmartHighLights != null && mCurrentHighlightsType != null && !mGAMidPointSent) {
            mGAMidPointSent = true;
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight Mid Point " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play Mid Point " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player Mid Point " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
            }
        }
    }

    private void sendGAEventThirdQuartile() {
        // Same one-shot rule, using mGAThirdQuartileSent.
        if (mSmartHighLights != null && mCurrentHighlightsType != null && !mGAThirdQuartileSent) {
            mGAThirdQuartileSent = true;
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight Third Quartile " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play Third Quartile " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player Third Quartile " + mCurrentItemId, mSmartHighLights.videoId);
                    break;
            }
        }
    }

    private void sendGAEventSeekForward(long milliSeconds) {
        // Unlike the other senders, passes the seek distance in milliseconds as a fifth argument.
        if (mSmartHighLights != null && mCurrentHighlightsType != null) {
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight Seek Forward " + mCurrentItemId, mSmartHighLights.videoId, milliSeconds);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play Seek Forward " + mCurrentItemId, mSmartHighLights.videoId, milliSeconds);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player Seek Forward " + mCurrentItemId, mSmartHighLights.videoId, milliSeconds);
                    break;
            }
        }
    }

    private void sendGAEventSeekBackward(long milliSeconds) {
        // Mirror of the forward sender for backward seeks.
        if (mSmartHighLights != null && mCurrentHighlightsType != null) {
            switch (mCurrentHighlightsType) {
                case HIGHLIGHTS:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Highlight Seek Backward " + mCurrentItemId, mSmartHighLights.videoId, milliSeconds);
                    break;
                case PLAY:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Play Seek Backward " + mCurrentItemId, mSmartHighLights.videoId, milliSeconds);
                    break;
                case PLAYER:
                    GAClient.trackEvent(this, "Video SMART-HIGHLIGHTS", "Player Seek Backward " + mCurrentItemId, mSmartHighLights.videoId, milliSeconds);
                    break;
            }
        }
    }
}
