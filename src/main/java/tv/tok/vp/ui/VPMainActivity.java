package tv.tok.vp.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import tv.tok.TokTv;
import tv.tok.vp.Constants;
import tv.tok.vp.R;
import tv.tok.vp.ga.GAClient;
import tv.tok.vp.model.Home;
import tv.tok.vp.model.Video;
import tv.tok.vp.remote.Callback;
import tv.tok.vp.remote.VPAPIClient;
import tv.tok.vp.remote.VPAPIException;
import tv.tok.vp.ui.sharedviews.PlayerController;
import tv.tok.vp.ui.sharedviews.TextView;
import tv.tok.vp.ui.sharedviews.VideosContainer;
import tv.tok.vp.ui.sharedviews.WebImageView;
import tv.tok.vp.utils.CoverUtils;
import tv.tok.vp.utils.StringUtils;

public class VPMainActivity extends VPBaseActivity {

	/**
	 * debug tag for the activity.
	 */
	private static final String LOG_TAG = "VPMainActivity";
	/**
	 * handler for operations over the UI.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	/**
	 * the main container for all the videos organized by categories.
	 */
	private LinearLayout mMainContainer;
	/**
	 * the embedded video container.
	 */
	private FrameLayout mEmbeddedVideoFullScreenContainer;
	/**
	 * the embedded video information.
	 */
	private ScrollView mEmbeddedVideoInfo;
	/**
	 * the player associated with the embedded video.
	 */
	private SimpleExoPlayer mEmbeddedPlayer;
	/**
	 * control button to indicate the audio is on.
	 */
	private ImageView mEmbeddedAudioView;
	/**
	 * control button to play/pause the play back.
	 */
	private ImageView mEmbeddedPlayerPlay;
	/**
	 * widget used to display the content of the player.
	 */
	private SimpleExoPlayerView mEmbeddedPlayerView;
	/**
	 * the preview image to display when nothing is playing.
	 */
	private WebImageView mEmbeddedCoverView;
	/**
	 * the live badge icon for the embedded video.
	 */
	private ImageView mEmbeddedLiveIcon;
	/**
	 * flag to state whether the embedded player is on full screen.
	 */
	private boolean mEmbeddedPlayerFullscreen;
	/**
	 * flag to state whether the title of the embedded video is available.
	 */
	private boolean mIsEmbeddedTitleAvailable;
	/**
	 * flag to state whether the embedded video would play automatically.
	 */
	private boolean mIsAutoPlayEnabled;
	/**
	 * flag to state whether the embedded video starts muted.
	 */
	private boolean mIsEmbeddedAudioMuted;
	/**
	 * URL of the embedded video.
	 */
	private String mEmbeddedVideoUrl;
	/**
	 * the controller to allow VOD controls in the play back.
	 */
	private PlayerController mPlayerController;
	/**
	 * view containing all the required controls to display on full screen.
	 */
	private View mVodControlsBottomView;
	/**
	 * button to close the full screen mode.
	 */
	private ImageView mControlsClose;
	/**
	 * flag to state whether the controls are shown on the full screen mode.
	 */
	private boolean mControlsShown;
	/**
	 * the timeout in milliseconds before to hide the controls on the full screen mode.
	 */
	private static final int HIDE_CONTROLS_TIMEOUT = 5000;
	/**
	 * the play/pause button in the controls on the full screen mode.
	 */
	private ImageView mControlsPlayPause;
	/**
	 * the progress bar displayed while the video is being buffered.
	 */
	private View mEmbeddedVideoProgressBar;
	/**
	 * state whether the video is playing or not.
	 */
	private boolean mPlaying = false;
	/**
	 * the type of the content of the embedded video.
	 */
	private Video.Type mVideoEmbeddedType;
	/**
	 * the ID of the content of the embedded video for GA tracking.
	 */
	private String mVideoEmbeddedID;
	/**
	 * the live badge on the full screen mode of the video player.
	 */
	private ImageView mFullScreenLiveBadge;
	/**
	 * flag to state if the live badge is shown.
	 */
	private boolean mIsLiveBadgeShown;

	/**
	 * basic constructor.
	 */
	public VPMainActivity() {

		super(R.layout.tokvp_activity_main);

	}

	/**
	 * <p>
	 *     Create the view and notify TokTv that this activity has been created.
	 * </p>
	 *
	 * @param savedInstanceState the bundle with elements to initialize the view
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated with a null root, so the root's layout attributes are not applied. The
		// match-parent params are therefore passed to addContentView explicitly.
		View childView = factory.inflate(R.layout.tokvp_home_embedded_fullscreen_player, null);
		addContentView(childView, new ConstraintLayout.LayoutParams(
				ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

		setBackEnabled(true);
		setActionTitle(getString(R.string.tokvp_home_title));

		mMainContainer = findViewById(R.id.tokvp_home_container);

		getHome();

		TokTv.onActivityCreate(this, R.style.TOKVP_SocialButton_General, R.style.TOKVP_SocialOverlay_General, savedInstanceState);

	}

	/**
	 * get the home structure with the elements to display on the view.
	 */
	private void getHome() {

		// The runnable given with the loader finishes the activity.
		showLoader(true, new Runnable() {

			@Override
			public void run() {

				finish();

			}

		});

		VPAPIClient.getHome(this, new Callback<Home, VPAPIException>() {

			@Override
			public void onResponse(Home response) {

				hideLoader();
				setupUI(response);

			}

			@Override
			public void onFailure(VPAPIException failure) {

				hideLoader();
				Toast.makeText(VPMainActivity.this,
						R.string.tokvp_error_general_try_again,
						Toast.LENGTH_LONG).show();

			}

			@Override
			public boolean onNetworkIssue() {

				// A network issue shows the retry button instead of the error toast used for other
				// failures.
				hideLoader();

				showRetryGetHomeButton();

				return true;
			}

		});

	}

	/**
	 * Request the user to show the actual home structure if the initial request failed.
	 */
	private void showRetryGetHomeButton() {

		findViewById(R.id.tokvp_home_retry_container).setVisibility(View.VISIBLE);
		findViewById(R.id.tokvp_home_retry).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The retry container is hidden before re-requesting, and getHome shows the loader
				// again.
				findViewById(R.id.tokvp_home_retry_container).setVisibility(View.GONE);
				getHome();

			}

		});

	}

	/**
	 * <p>
	 *     resume the activity, start the embedded player if required and notify TokTV.
	 * </p>
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Pairs with onPause and onStop. Up to API 23 the player is released in every onPause, so
		// it must be rebuilt on every resume. On later versions it is released only in onStop, so
		// it is rebuilt only when it is null. Before the home data arrives mEmbeddedVideoUrl is
		// null and initializePlayer returns without doing anything.
		if (Util.SDK_INT <= Build.VERSION_CODES.M || mEmbeddedPlayer == null) {

			initializePlayer();

		}

		TokTv.setButtonVisibility(true);
		TokTv.onActivityResume(this);

	}

	/**
	 * <p>
	 *     pause the activity reducing the resources to use.
	 * </p>
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Only up to API 23; on later versions the player survives a pause and is released in
		// onStop instead. Changing one threshold without the others leaves a player leaked or
		// missing.
		if (Util.SDK_INT <= Build.VERSION_CODES.M) {

			releasePlayer();

		}

		TokTv.onActivityPause(this);

	}

	/**
	 * <p>
	 *     stops the activities and reduce the resources to use.
	 * </p>
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (Util.SDK_INT > Build.VERSION_CODES.M) {

			releasePlayer();

		}

	}

	/**
	 * <p>
	 *     destroy the activity and notify TokTV.
	 * </p>
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		TokTv.onActivityDestroy(this);

	}

	/**
	 * <p>
	 *     control when the user press back over the activity. If the current player is on
	 *     full-screen it will be shown on the embedded mode, otherwise the player is released
	 *     and the default back behaviour applies.
	 * </p>
	 */
	@Override
	public void onBackPressed() {

		// TokTv gets the back press first; only when it returns false is it handled here.
		if (!TokTv.onActivityBackPressed(this)) {

			if (mEmbeddedPlayer != null && mEmbeddedPlayerFullscreen) {

				// Cancels the pending auto-hide first so it cannot fire after the player has
				// returned to embedded mode.
				cancelHideControls();
				reduceEmbeddedVideo();
				showEmbeddedVideoInfoIfRequired();

				if (mControlsShown) {

					hideControls();

				}

			} else {

				// The player is released before the default back handling finishes the activity.
				releasePlayer();
				super.onBackPressed();

			}

		}

	}

	/**
	 * <p>
	 *     lets TokTV SDK handle the result first; if it does not, the result continues with its
	 *     natural process.
	 * </p>
	 *
	 * @param requestCode the code of the request to move to a different activity.
	 * @param resultCode the code of the result of the process.
	 * @param data the data retrieved during the execution.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result goes to the superclass only when TokTv does not consume it.
		if (!TokTv.onActivityResult(this, requestCode, resultCode, data)) {

			super.onActivityResult(requestCode, resultCode, data);

		}

	}

	/**
	 * <p>
	 *     the configuration change give details about the current device, is based on the
	 *     orientation change. The function notifies TokTV SDK and adjust the elements of the
	 *     player to match the device orientation.
	 * </p>
	 *
	 * @param newConfig the new configuration of the device reacting to the orientation change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		TokTv.onActivityConfigurationChanged(this, newConfig);

		// While in full screen the player lives in its own container, so the embedded layout is
		// recomputed only in embedded mode. This callback fires only for configuration changes the
		// activity is declared to handle; others recreate the activity.
		if (!mEmbeddedPlayerFullscreen) {

			showEmbeddedVideoInfoIfRequired();

		}

	}

	/**
	 * <p>
	 *     if there is a embedded player, it will be released to remove the resources associated with
	 *     playing and streaming video HLS.
	 * </p>
	 */
	private void releasePlayer() {

		if (mEmbeddedPlayer != null) {

			mEmbeddedPlayer.release();
			mEmbeddedPlayer = null;

		}

	}

	/**
	 * <p>
	 *     initialize the player if required and all the elements(callbacks, source, etc.,) to work
	 *     with the player when some video is present. When the autoplay of the player is enabled
	 *     the play back will start. The muted state is applied to the audio.
	 * </p>
	 */
	private void initializePlayer() {

		if (mEmbeddedVideoUrl == null) {

			return;

		}

		// Listeners and view bindings are attached only when a player is created. A reused player
		// just gets a new source, so the listeners are not registered twice. This branch relies on
		// setupUI having already looked up mEmbeddedPlayerView and mPlayerController.
		if (mEmbeddedPlayer == null) {

			BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
			TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
			TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
			mEmbeddedPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

			mEmbeddedPlayer.addListener(new MyPlayerEventListener());
			mEmbeddedPlayer.addVideoListener(new MyVideoListener());

			mEmbeddedPlayerView.setPlayer(mEmbeddedPlayer);
			mPlayerController.setPlayer(mEmbeddedPlayer);

		}

		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this,
				Util.getUserAgent(this, "VideoPlatformDemo"));
		MediaSource videoSource = new HlsMediaSource(Uri.parse(mEmbeddedVideoUrl), dataSourceFactory,
				new Handler(Looper.getMainLooper()), null);

		// playWhenReady is set before prepare so an autoplay video starts as soon as it is ready.
		// A non-autoplay video stays paused until the play button is tapped.
		mEmbeddedPlayer.setPlayWhenReady(mIsAutoPlayEnabled);
		mEmbeddedPlayer.prepare(videoSource);
		// enableVolume and disableVolume dereference mEmbeddedPlayer, so this must stay after the
		// player has been created above.
		if (mIsEmbeddedAudioMuted) {

			disableVolume();

		} else {

			enableVolume();

		}

		if (mIsAutoPlayEnabled) {

			GAClient.trackEvent(this, "Main Embedded Video", "Video Started", mVideoEmbeddedID);

		}

	}

	/**
	 * <p>
	 *     Setup the UI with all the information retrieved in the home structure. It processes and
	 *     initializes all the containers of videos by category and other non-video operations that
	 *     are complementing the user experience.
	 * </p>
	 *
	 * @param home the structure with the containers to display in the view. It includes the videos
	 *             organized by category and extra metadata about the elements to show.
	 */
	private void setupUI(Home home) {

		GAClient.trackScreenView(this, "Main");

		if (home.embeddedVideo != null) {

			mVideoEmbeddedType = home.embeddedVideo.videoType;
			mVideoEmbeddedID = home.embeddedVideo.videoId;
			mEmbeddedVideoProgressBar = findViewById(R.id.tokvp_home_player_loader);
			mFullScreenLiveBadge = findViewById(R.id.tokvp_player_embedded_full_screen_live_badge);
			// The badge is shown only when it is enabled and the video is LIVE. When this is false
			// mEmbeddedLiveIcon stays unset, and every use is guarded by mIsLiveBadgeShown.
			mIsLiveBadgeShown = home.embeddedVideo.liveBadgeShown && mVideoEmbeddedType == Video.Type.LIVE;
			if (mIsLiveBadgeShown) {

				// BOTTOM_RIGHT and any other position fall through to the default.
				switch (home.embeddedVideo.liveBadgePosition) {

					case TOP_LEFT:

						mEmbeddedLiveIcon = findViewById(R.id.tokvp_embedded_video_live_badge_top_left);
						break;

					case TOP_RIGHT:

						mEmbeddedLiveIcon = findViewById(R.id.tokvp_embedded_video_live_badge_top_right);
						break;

					case BOTTOM_LEFT:

						mEmbeddedLiveIcon = findViewById(R.id.tokvp_embedded_video_live_badge_bottom_left);
						break;

					default:

						mEmbeddedLiveIcon = findViewById(R.id.tokvp_embedded_video_live_badge_bottom_right);
						break;
				}

			}

			mEmbeddedVideoUrl = home.embeddedVideo.streamHls;
			mEmbeddedVideoInfo = findViewById(R.id.tokvp_home_embedded_video_info);
			mEmbeddedVideoFullScreenContainer = findViewById(R.id.tokvp_embedded_full_screen_player_container);
			mEmbeddedVideoFullScreenContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					// A tap toggles the controls. Hiding cancels the pending auto-hide; showing
					// starts a new 5000 ms timer.
					if (mControlsShown) {

						hideControls();
						cancelHideControls();

					} else {

						showControls();
						scheduleHideControls();

					}

				}

			});
			mPlayerController = findViewById(R.id.tokvp_controller);
			mPlayerController.setListener(new PlayerController.Listener() {

				@Override
				public void onStartInteracting() {}

				@Override
				public void onStopInteracting() {}

				@Override
				public void onPlay() {}

				@Override
				public void onPause() {}

				@Override
				public void onFirstQuartile() {

					// Quartile and seek events are tracked only for VOD content.
					if (mVideoEmbeddedType == Video.Type.VOD) {

						GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video First Quartile", mVideoEmbeddedID);

					}

				}

				@Override
				public void onMidPoint() {

					if (mVideoEmbeddedType == Video.Type.VOD) {

						GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Mid Point", mVideoEmbeddedID);

					}

				}

				@Override
				public void onThirdQuartile() {

					if (mVideoEmbeddedType == Video.Type.VOD) {

						GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Third Quartile", mVideoEmbeddedID);

					}

				}

				@Override
				public void onSeekBackward(long time) {

					if (mVideoEmbeddedType == Video.Type.VOD) {

						GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Seek Backward", mVideoEmbeddedID, time);

					}

				}

				@Override
				public void onSeekForward(long time) {

					if (mVideoEmbeddedType == Video.Type.VOD) {

						GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Seek Forward", mVideoEmbeddedID, time);

					}

				}

			});
			mVodControlsBottomView = findViewById(R.id.tokvp_player_embedded_full_screen_vod_controls);
			mControlsPlayPause = findViewById(R.id.controller_streaming_play_pause);
			mControlsPlayPause.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reads the player's own playWhenReady rather than mPlaying to decide the
					// toggle. goPlay and goPause then align the icon and the flag.
					if (mEmbeddedPlayer.getPlayWhenReady()) {

						mEmbeddedPlayer.setPlayWhenReady(false);
						goPause();

					} else {

						mEmbeddedPlayer.setPlayWhenReady(true);
						goPlay();

					}

				}

			});
			mControlsClose = findViewById(R.id.controller_streaming_close);
			mControlsClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mEmbeddedPlayer != null && mEmbeddedPlayerFullscreen) {

						cancelHideControls();
						reduceEmbeddedVideo();
						showEmbeddedVideoInfoIfRequired();

						if (mControlsShown) {

							hideControls();

						}

					}

				}

			});

			ConstraintLayout embeddedContainer = findViewById(R.id.tokvp_home_embedded_container);

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			// Keeps a 16:9 box at the full screen width. Multiplying before dividing keeps integer
			// precision. For example, 1080 * 9 / 16 = 607, while 1080 / 16 * 9 = 603.
			int height = width * 9 / 16;

			embeddedContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));

			mEmbeddedCoverView = findViewById(R.id.tokvp_embedded_preview);
			if (!StringUtils.isEmpty(home.embeddedVideo.cover)) {

				String url = CoverUtils.getUrl(home.embeddedVideo.cover, width);
				mEmbeddedCoverView.setImageUrl(url);
				mEmbeddedCoverView.setVisibility(View.VISIBLE);

			}

			if (home.embeddedVideo.title != null && !"".equals(home.embeddedVideo.title)) {

				TextView embeddedTitle = findViewById(R.id.tokvp_home_embedded_title);
				embeddedTitle.setText(home.embeddedVideo.title);

				mIsEmbeddedTitleAvailable = true;

			}

			if (home.embeddedVideo.description != null && !"".equals(home.embeddedVideo.description)) {

				TextView embeddedDescription = findViewById(R.id.tokvp_home_embedded_description);
				embeddedDescription.setText(home.embeddedVideo.description);

			}

			mEmbeddedPlayerPlay = findViewById(R.id.tokvp_home_player_play);
			mEmbeddedPlayerPlay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mEmbeddedPlayerPlay.setVisibility(View.GONE);
					mEmbeddedPlayer.setPlayWhenReady(true);
					// Keeps mPlaying in step, so the full-screen controls later show the pause
					// icon.
					mPlaying = true;

				}

			});

			mIsEmbeddedAudioMuted = home.embeddedVideo.muted;
			mEmbeddedAudioView = findViewById(R.id.tokvp_embedded_video_volume);
			mEmbeddedAudioView.setVisibility(View.VISIBLE);
			mEmbeddedAudioView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The event is chosen from the state before the toggle: "Unmuted" when the
					// audio is currently muted.
					if (mIsEmbeddedAudioMuted) {

						GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Unmuted", mVideoEmbeddedID);

					} else {

						GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Muted", mVideoEmbeddedID);

					}

					enableOrDisableVolume();

				}

			});

			mEmbeddedPlayerView = findViewById(R.id.tokvp_home_player);

			embeddedContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!mEmbeddedPlayerFullscreen) {

						// Entering full screen always switches the audio on and clears the muted
						// flag, so the volume button's next tap mutes.
						mIsEmbeddedAudioMuted = false;
						enableVolume();
						expandEmbeddedVideo();

					}

				}

			});

			// Autoplay state, mPlaying and the play overlay are initialised only while no player
			// exists, so a player that is already running keeps its state.
			if (mEmbeddedPlayer == null) {

				mIsAutoPlayEnabled = home.embeddedVideo.autoPlay;
				// mPlaying starts equal to autoplay, so goPlay and goPause do not fire a second
				// "Video Started" or a "Video Stopped" the player never had.
				mPlaying = mIsAutoPlayEnabled;
				if (mIsAutoPlayEnabled) {

					mEmbeddedPlayerPlay.setVisibility(View.GONE);

				} else {

					mEmbeddedPlayerPlay.setVisibility(View.VISIBLE);

				}

				initializePlayer();

				showEmbeddedVideoInfoIfRequired();

			}

		}

		// Null or empty arrays are skipped, and so is any group without videos, so no empty
		// container is added.
		if (home.featuredVideos != null && home.featuredVideos.length > 0) {

			for (final Home.FeaturedVideos fv : home.featuredVideos) {

				if (fv.video != null && fv.video.length > 0) {

					VideosContainer videosContainer = new VideosContainer(this, fv.title, fv.video, false);
					videosContainer.setOnItemSelectedListener(
							new VideosContainer.OnItemSelected() {

								@Override
								public void onVideoSelected(Video video) {

									GAClient.trackEvent(VPMainActivity.this, "Main Featured Videos", "Launch Video", video.videoId);
									startVideoFlow(video);

								}

								@Override
								public void onSeeAllCategorySelected() {}

							}
					);
					// Featured groups and the "other categories" row have no "See all" action, so
					// the link is hidden.
					videosContainer.hideSeeAll();
					mMainContainer.addView(videosContainer);

				}

			}

		}

		if (home.categoryVideos != null && home.categoryVideos.length > 0) {

			for (final Home.CategoryVideos cv : home.categoryVideos) {

				if (cv.video != null && cv.video.length > 0) {

					VideosContainer videosContainer = new VideosContainer(this, cv.title, cv.video, true);
					videosContainer.setOnItemSelectedListener(
							new VideosContainer.OnItemSelected() {

								@Override
								public void onVideoSelected(Video video) {

									GAClient.trackEvent(VPMainActivity.this, "Main Category Videos", "Launch Video", video.videoId);
									startVideoFlow(video);

								}

								@Override
								public void onSeeAllCategorySelected() {

									Intent categoryIntent = new Intent(VPMainActivity.this, VPCategoryActivity.class);
									// The category screen receives the title and ID under these
									// extra keys; both call sites must use the same keys.
									categoryIntent.putExtra(Constants.VPIntentKey.CATEGORY_TITLE, cv.title);
									categoryIntent.putExtra(Constants.VPIntentKey.CATEGORY_ID, cv.categoryId);

									startActivity(categoryIntent);

								}

							}
					);
					mMainContainer.addView(videosContainer);

				}

			}

		}

		if (home.categories != null && home.categories.length > 0) {

			VideosContainer videosContainer = new VideosContainer(this, getString(R.string.tokvp_home_other_categories), home.categories);
			videosContainer.setOnCategorySelectedListener(new VideosContainer.OnCategorySelected() {

				@Override
				public void onCategorySelected(Home.Category category) {

					GAClient.trackEvent(VPMainActivity.this, "Main Categories", "Launch Category", category.categoryId);

					Intent categoryIntent = new Intent(VPMainActivity.this, VPCategoryActivity.class);
					categoryIntent.putExtra(Constants.VPIntentKey.CATEGORY_TITLE, category.title);
					categoryIntent.putExtra(Constants.VPIntentKey.CATEGORY_ID, category.categoryId);

					startActivity(categoryIntent);

				}

			});
			videosContainer.hideSeeAll();

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			// The "other categories" row uses the full screen width and a fixed height taken from
			// a dimension resource.
			int height = getResources().getDimensionPixelSize(R.dimen.tokvp_other_videos_container_height);
			videosContainer.setLayoutParams(new ConstraintLayout.LayoutParams(width, height));

			mMainContainer.addView(videosContainer);

		}

	}

	/**
	 * <p>
	 *     Adjust the embedded player to match the device orientation and the size wanted for the
	 *     player.
	 * </p>
	 */
	private void showEmbeddedVideoInfoIfRequired() {

		if (getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE) {

			// In landscape with a title, the info panel sits beside a player of fixed dimension
			// size. Without a title, the player takes the full width instead.
			if (mIsEmbeddedTitleAvailable) {

				mEmbeddedVideoInfo.setVisibility(View.VISIBLE);
				ConstraintLayout embeddedContainer = findViewById(R.id.tokvp_home_embedded_container);
				embeddedContainer.setLayoutParams(new LinearLayout
						.LayoutParams(getResources().getDimensionPixelSize(R.dimen.tokvp_embedded_player_landscape_width),
						getResources().getDimensionPixelSize(R.dimen.tokvp_embedded_player_landscape_height)));

			} else {

				showEmbeddedPlayerFullWidth();

			}

		}
		if (getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT) {

			if (mIsEmbeddedTitleAvailable) {

				mEmbeddedVideoInfo.setVisibility(View.GONE);
				// The full-width resize is posted so it runs on a later pass of the UI loop, after
				// the info panel has been set to GONE.
				mEmbeddedVideoInfo.post(new Runnable() {

					@Override
					public void run() {

						showEmbeddedPlayerFullWidth();

					}

				});

			} else {

				showEmbeddedPlayerFullWidth();

			}

		}

	}

	/**
	 * enable the play action over the player.
	 */
	private void goPlay() {

		// Guarded by mPlaying, so the icon and the GA event change only on a real transition.
		// Repeated calls are no-ops.
		if (!mPlaying) {

			mPlaying = true;
			mControlsPlayPause.setImageResource(R.drawable.tokvp_ic_pause);

			GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Started", mVideoEmbeddedID);

		}

	}

	/**
	 * pause the player.
	 */
	private void goPause() {

		if (mPlaying) {

			mPlaying = false;
			mControlsPlayPause.setImageResource(R.drawable.tokvp_ic_play);

			GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Stopped", mVideoEmbeddedID);

		}

	}

	/**
	 * Exoplayer listener to control all the events referred to the player's behaviour.
	 */
	private class MyPlayerEventListener implements Player.EventListener {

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

			// Buffering shows the loader. READY hides the loader and cover and shows the badge and
			// volume button. ENDED reports completion and shows the cover again.
			switch (playbackState) {

				case Player.STATE_BUFFERING:

					mEmbeddedVideoProgressBar.setVisibility(View.VISIBLE);
					break;

				case Player.STATE_READY:

					mEmbeddedVideoProgressBar.setVisibility(View.GONE);
					mEmbeddedCoverView.setVisibility(View.GONE);

					if (mIsLiveBadgeShown) {

						mEmbeddedLiveIcon.setVisibility(View.VISIBLE);

					}

					mEmbeddedAudioView.setVisibility(View.VISIBLE);

					break;

				case Player.STATE_ENDED:

					GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Completed", mVideoEmbeddedID);

					mEmbeddedCoverView.setVisibility(View.VISIBLE);

					break;

			}

		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {

			Log.d(LOG_TAG, "onRepeatModeChanged: " + repeatMode);

		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {

			Log.e(LOG_TAG, "onPlayerError", error);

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
	 * <p>
	 *     expand the embedded player to full screen using all the space and the orientation of the
	 *     device. An animation will be triggered and the controls, if not available, will appear
	 *     and allow to at least close the full screen mode. If the type of video is vod the
	 *     embedded player will let the user control the play back.
	 * </p>
	 */
	private void expandEmbeddedVideo() {

		GAClient.trackEvent(VPMainActivity.this, "Main Embedded Video", "Video Fullscreen", mVideoEmbeddedID);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		((ViewGroup) mEmbeddedPlayerView.getParent()).removeView(mEmbeddedPlayerView);
		mEmbeddedVideoFullScreenContainer.addView(mEmbeddedPlayerView);
		mEmbeddedVideoFullScreenContainer.setVisibility(View.VISIBLE);
		mEmbeddedPlayerFullscreen = true;
		mEmbeddedVideoFullScreenContainer.setLayoutParams(new ConstraintLayout
				.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The full-screen icon is set from mPlaying, as the controls were not visible while the
		// state changed.
		if (mPlaying) {

			mControlsPlayPause.setImageResource(R.drawable.tokvp_ic_pause);

		} else {

			mControlsPlayPause.setImageResource(R.drawable.tokvp_ic_play);

		}

		showControls();
		scheduleHideControls();

		// SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat on. Older devices rely on
		// FLAG_FULLSCREEN alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			mEmbeddedVideoFullScreenContainer.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE);

		}

	}

	/**
	 * reduces the video from full screen to embedded mode.
	 */
	private void reduceEmbeddedVideo() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// Clears the hide-navigation and immersive flags set by expandEmbeddedVideo, keeping
			// only the stable fullscreen layout flags.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		}

		// UNSPECIFIED releases the forced landscape so the device orientation applies again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((ViewGroup) mEmbeddedPlayerView.getParent()).removeView(mEmbeddedPlayerView);
		((FrameLayout) findViewById(R.id.tokvp_home_player_container)).addView(mEmbeddedPlayerView);
		mEmbeddedVideoFullScreenContainer.setVisibility(View.GONE);
		mEmbeddedPlayerFullscreen = false;

	}

	/**
	 * <p>
	 *     adjust the size and ratio of the embedded player to match with the size of the device.
	 * </p>
	 */
	private void showEmbeddedPlayerFullWidth() {

		ConstraintLayout embeddedContainer = findViewById(R.id.tokvp_home_embedded_container);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Same 16:9 rule as in setupUI, for example 1440 px wide gives 810 px high. It is applied
		// to both the player container and its parent so they stay the same size.
		int height = width * 9 / 16;

		findViewById(R.id.tokvp_home_player_container).setLayoutParams(new ConstraintLayout
				.LayoutParams(width, height));
		embeddedContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));

	}

	/**
	 * show the controls with a friendly animation if the controls are not shown.
	 */
	private void showControls() {

		if (!mControlsShown) {

			mControlsShown = true;

			Animation animation = AnimationUtils.loadAnimation(VPMainActivity.this,
					R.anim.tokvp_controls_bottom_in);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

					// VOD gets the whole bottom control bar, LIVE only the play/pause button. Any
					// other type shows neither.
					switch (mVideoEmbeddedType) {

						case VOD:

							mVodControlsBottomView.setVisibility(View.VISIBLE);
							break;

						case LIVE:

							mControlsPlayPause.setVisibility(View.VISIBLE);
							break;

					}

				}

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

			});

			// The visibility is set in onAnimationStart so the controls are visible while they
			// slide in.
			switch (mVideoEmbeddedType) {

				case VOD:

					mVodControlsBottomView.startAnimation(animation);
					break;

				case LIVE:

					mControlsPlayPause.startAnimation(animation);
					break;

			}

			// One animation instance drives both the close button and the badge, and its end
			// listener makes both visible.
			Animation animationCloseLive = AnimationUtils.loadAnimation(VPMainActivity.this,
					R.anim.tokvp_controls_top_in);
			animationCloseLive.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {

					mControlsClose.setVisibility(View.VISIBLE);

					if (mIsLiveBadgeShown) {

						mFullScreenLiveBadge.setVisibility(View.VISIBLE);

					}

				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

			});

			mControlsClose.startAnimation(animationCloseLive);

			if (mIsLiveBadgeShown) {

				mFullScreenLiveBadge.startAnimation(animationCloseLive);

			}

		}

	}

	/**
	 * hides the controls with a friendly animation and sets all the elements associated with the
	 * animation to remain hidden.
	 */
	private void hideControls() {

		if (mControlsShown) {

			mControlsShown = false;

			Animation animationPlayPause = AnimationUtils.loadAnimation(VPMainActivity.this,
					R.anim.tokvp_controls_bottom_out);
			animationPlayPause.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {

					// INVISIBLE instead of GONE keeps the controls' layout space, so showing them
					// again does not shift the layout.
					switch (mVideoEmbeddedType) {

						case VOD:

							mVodControlsBottomView.setVisibility(View.INVISIBLE);
							break;

						case LIVE:

							mControlsPlayPause.setVisibility(View.INVISIBLE);
							break;

					}

				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

			});

			switch (mVideoEmbeddedType) {

				case VOD:

					mVodControlsBottomView.startAnimation(animationPlayPause);
					break;

				case LIVE:

					mControlsPlayPause.startAnimation(animationPlayPause);
					break;

			}

			Animation animationCloseLive = AnimationUtils.loadAnimation(VPMainActivity.this,
					R.anim.tokvp_controls_top_out);
			animationCloseLive.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {

					// The badge is hidden unconditionally here; this is harmless because setupUI
					// always looks it up.
					mControlsClose.setVisibility(View.INVISIBLE);
					mFullScreenLiveBadge.setVisibility(View.INVISIBLE);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

			});

			mControlsClose.startAnimation(animationCloseLive);

			if (mIsLiveBadgeShown) {

				mFullScreenLiveBadge.startAnimation(animationCloseLive);

			}

		}

	}

	/**
	 * Exoplayer listener to control all the events referred to the video player's behaviour.
	 */
	private class MyVideoListener implements  SimpleExoPlayer.VideoListener {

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

	/**
	 * update the volume of the player and the associated icon to state the audio is on.
	 */
	private void enableVolume() {

		// Only the output volume changes; playback continues while muted.
		mEmbeddedPlayer.setVolume(1.f);
		mEmbeddedAudioView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tokvp_ic_volume_on));

	}

	/**
	 * update the volume of the player and the associated icon to state the audio is off.
	 */
	private void disableVolume() {

		mEmbeddedPlayer.setVolume(0.f);
		mEmbeddedAudioView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tokvp_ic_volume_off));

	}

	/**
	 * stop the routine associated with the controls used to hide after a period of time.
	 */
	private void cancelHideControls() {

		// Removes every pending post of this runnable from the shared main-thread handler.
		sHandler.removeCallbacks(mHideControlsRoutine);

	}

	/**
	 * <p>
	 *     execute a delayed routine to hide the controls after the timeout and a fixed action to
	 *     update the TokTV button UI.
	 * </p>
	 */
	private void scheduleHideControls() {

		// The delay is HIDE_CONTROLS_TIMEOUT, 5000 ms.
		sHandler.postDelayed(mHideControlsRoutine, HIDE_CONTROLS_TIMEOUT);

	}

	/**
	 * <p>
	 *     enable or disable the audio/volume and reflect with a symbol the current state of it.
	 * </p>
	 */
	private void enableOrDisableVolume() {

		if (mIsEmbeddedAudioMuted) {

			mIsEmbeddedAudioMuted = false;
			enableVolume();

		} else {

			mIsEmbeddedAudioMuted = true;
			disableVolume();

		}

	}

	/**
	 * <p>
	 *     runnable used to hide the controls after a small period of inactivity.
	 * </p>
	 */
	private final Runnable mHideControlsRoutine = new Runnable() {

		@Override
		public void run() {

			hideControls();

			// The auto-hide also hides the TokTv button; onResume makes it visible again.
			TokTv.setButtonVisibility(false);

		}

	};

}
