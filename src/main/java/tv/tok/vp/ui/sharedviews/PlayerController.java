/*
 * Drives a playback control bar (play/pause button, seek bar, elapsed and remaining labels) for an
 * ExoPlayer supplied through setPlayer, and reports user actions and playback milestones to a
 * Listener. While the view is attached to a window, refreshInfo runs on the main thread every 250
 * ms and copies the player's play state, position and duration into the views. Taps and seek-bar
 * drags go the other way and write straight to the player. The seek bar works in whole seconds:
 * its max is the duration and its progress the position, both in seconds.
 */
package tv.tok.vp.ui.sharedviews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;

import tv.tok.vp.R;

public class PlayerController extends FrameLayout {
	/**
	 * Shared by every instance, but each controller posts its own runnable, so removeCallbacks on
	 * detach drops only this instance's pending refresh.
	 */
	static private final Handler sHandler = new Handler(Looper.getMainLooper());
	private final Runnable mRefreshInfoRoutine = new Runnable() {
		@Override
		public void run() {
			refreshInfo();
		}
	};

	/**
	 * Seek callbacks receive a distance in seconds of seek-bar progress. Start and stop
	 * interacting bracket each user action.
	 */
	public interface Listener {
		void onStartInteracting();
		void onStopInteracting();
		void onPlay();
		void onPause();
		void onFirstQuartile();
		void onMidPoint();
		void onThirdQuartile();
		void onSeekBackward(long seconds);
		void onSeekForward(long seconds);
	}

	private Listener mListener;
	private SimpleExoPlayer mPlayer;

	private ImageView mPlayPauseView;
	private SeekBar mSeekBar;
	private TextView mElapsedView;
	private TextView mRemainingView;

	private boolean mPlaying = false;
	private boolean mInteractingWithSeekBar = false;
	/**
	 * Seek-bar progress, in seconds, when a drag began; compared with the final progress to report
	 * a forward or backward seek.
	 */
	private int mStartTrackingTouchPosition;


    public PlayerController(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PlayerController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerController(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

	private void init(@NonNull Context context) {
		LayoutInflater.from(context).inflate(R.layout.tokvp_playercontroller, this, true);

		mPlayPauseView = findViewById(R.id.controller_play_pause);
		mElapsedView = findViewById(R.id.controller_elapsed);
		mRemainingView = findViewById(R.id.controller_remaining);
		mSeekBar = findViewById(R.id.controller_seekbar);

		// A tap on the controller outside its child controls reports an interaction that starts
		// and ends at once.
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onStartInteracting();
					mListener.onStopInteracting();
				}
			}
		});
		mPlayPauseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPlayer == null) return;
				if (mListener != null) mListener.onStartInteracting();
				// The toggle reads the player's own flag rather than mPlaying; goPlay or goPause
				// then updates the icon and notifies the listener if the state changed.
				if (mPlayer.getPlayWhenReady()) {
					mPlayer.setPlayWhenReady(false);
					goPause();
				} else {
					mPlayer.setPlayWhenReady(true);
					goPlay();
				}
				if (mListener != null) mListener.onStopInteracting();
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Progress from the previous callback. A value of -1 means there is no baseline yet,
			// so the first programmatic update after creation or after a drag fires no milestone.
			private int mLastProgress = -1;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// During a drag the labels update live and the player seeks, with seconds
				// converted to milliseconds; remaining is passed as a negative number so it prints
				// with a leading minus.
				if (fromUser) {
					int max = seekBar.getMax();
					mElapsedView.setText(formatDuration(progress));
					mRemainingView.setText(formatDuration(progress - max));
					mPlayer.seekTo(progress * 1000L);
				} else if (mLastProgress != -1 && mListener != null) {
					int max = seekBar.getMax();

					// A milestone fires when one update crosses its threshold. With max 90, the
					// thresholds are round(22.5)=23, 45 and round(67.5)=68, so progress moving
					// from 22 to 23 fires onFirstQuartile once.
					int firstQuartileValue = Math.round(max / 4f);
					if (mLastProgress < firstQuartileValue && progress >= firstQuartileValue) {
						mListener.onFirstQuartile();
					}

					int midPointValue = Math.round(max / 2f);
					if (mLastProgress < midPointValue && progress >= midPointValue) {
						mListener.onMidPoint();
					}

					int thirdQuartileValue = Math.round((max / 4f) * 3f);
					if (mLastProgress < thirdQuartileValue && progress >= thirdQuartileValue) {
						mListener.onThirdQuartile();
					}
				}

				mLastProgress = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mInteractingWithSeekBar = true;
				mStartTrackingTouchPosition = seekBar.getProgress();

				if (mListener != null) {
					mListener.onStartInteracting();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mInteractingWithSeekBar = false;
				// Resetting the baseline keeps the jump caused by the drag from counting as a
				// crossing, so seeking past a quartile does not fire it.
				mLastProgress = -1;

				// Equal start and end positions report neither direction.
				if (mListener != null && mStartTrackingTouchPosition < seekBar.getProgress()) {
					mListener.onSeekForward(seekBar.getProgress() - mStartTrackingTouchPosition);
				}

				if (mListener != null && mStartTrackingTouchPosition > seekBar.getProgress()) {
					mListener.onSeekBackward(mStartTrackingTouchPosition - seekBar.getProgress());
				}

				if (mListener != null) {
					mListener.onStopInteracting();
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the refresh loop. Each run reposts itself, so this single post keeps the loop
		// going until detach.
		sHandler.post(mRefreshInfoRoutine);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		sHandler.removeCallbacks(mRefreshInfoRoutine);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setPlayer(SimpleExoPlayer player) {
		mPlayer = player;
	}

	private void refreshInfo() {
		// Without a player the bar hides and the times clear; goPause notifies the listener only
		// if the state was playing.
		if (mPlayer == null) {
			goPause();
			mElapsedView.setText("");
			mRemainingView.setText("");
			mSeekBar.setVisibility(INVISIBLE);
			mSeekBar.setMax(0);
			mSeekBar.setProgress(0);
		} else {
            if (mPlayer.getPlayWhenReady()) {
                goPlay();
            } else {
                goPause();
            }

			// While the user drags, the loop leaves the seek bar and labels alone so it does not
			// move the thumb under their finger.
			if (!mInteractingWithSeekBar) {
				long elapsed = mPlayer.getCurrentPosition();

				// A negative position is shown as blank times.
				if (elapsed >= 0) {
					mElapsedView.setText(formatDuration((int)(elapsed / 1000L)));

					long duration = mPlayer.getDuration();

					// When the player reports no known duration, the seek bar is hidden and zeroed
					// and only the elapsed time shows.
					if (duration == C.TIME_UNSET) {
						mRemainingView.setText("");
						mSeekBar.setVisibility(INVISIBLE);
						mSeekBar.setMax(0);
						mSeekBar.setProgress(0);
					} else {
						// Remaining is elapsed minus duration, which is negative: at 65 s of 200 s
						// it is -135, shown as "-2:15".
						mRemainingView.setText(formatDuration((int)((elapsed - duration) / 1000L)));
						mSeekBar.setVisibility(VISIBLE);
						mSeekBar.setMax((int)(duration / 1000L));
						mSeekBar.setProgress((int)(elapsed / 1000L));
					}
				} else {
					mElapsedView.setText("");
					mRemainingView.setText("");
				}
			}
		}

		// reschedule the routine
		sHandler.postDelayed(mRefreshInfoRoutine, 250);
	}

	/**
	 * goPlay and goPause act only when mPlaying changes, so the 250 ms polling fires onPlay or
	 * onPause once per transition, not on every tick.
	 */
	private void goPlay() {
		if (!mPlaying) {
			mPlaying = true;
			mPlayPauseView.setImageResource(R.drawable.tokvp_ic_pause);

			if (mListener != null) {
				mListener.onPlay();
			}
		}
	}

	private void goPause() {
		if (mPlaying) {
			mPlaying = false;
			mPlayPauseView.setImageResource(R.drawable.tokvp_ic_play);

			if (mListener != null) {
				mListener.onPause();
			}
		}
	}

	/**
	 * Formats whole seconds as m:ss, or h:mm:ss from one hour upward, with a leading '-' for
	 * negative input; for example 3725 gives "1:02:05" and -75 gives "-1:15".
	 */
	private String formatDuration(int s) {
		int absSeconds = (s < 0 ? -s : s);
		int hours = absSeconds / 3600;
		int minutes = (absSeconds % 3600) / 60;
		int seconds = absSeconds % 60;

		StringBuilder buf = new StringBuilder();

		if (s < 0) {
			buf.append('-');
		}

		if (hours > 0) {
			buf.append(hours);
			buf.append(':');
			if (minutes < 10) {
				buf.append('0');
			}
		}

		buf.append(minutes).append(':');

		if (seconds < 10) {
			buf.append('0');
		}

		buf.append(seconds);

		return buf.toString();
	}
}
