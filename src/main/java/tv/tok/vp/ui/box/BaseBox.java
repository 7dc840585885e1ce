/*
 * Shows and hides an overlay box over a parent FrameLayout, with a shared frame whose content area
 * subclasses fill through onCreate. The first show inflates the frame, wires the close action and
 * the frame itself to dismiss, and calls onCreate once. Later shows reuse the same view. mShown
 * flips at the start of show and dismiss, so repeated calls during a fade are ignored. After the
 * fade-out, removing the view from the parent is posted to the main thread and skipped if the box
 * was shown again meanwhile. Listeners are told through main-thread posts when a fade-in or
 * fade-out ends.
 */
package tv.tok.vp.ui.box;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.tok.vp.R;

public abstract class BaseBox {

	/**
	 * One main-looper handler is shared by every box, so listener callbacks and view removal run
	 * as later main-thread messages, after the animation callback that queued them has returned.
	 */
	private static Handler sHandler = new Handler(Looper.getMainLooper());

	public interface Listener {
		void onShown(BaseBox box);
		void onDismissed(BaseBox box);
	}

	private final List<Listener> mListeners = new ArrayList<>();

	Context mContext;

	private FrameLayout mContainerView;

	private View mContentView;

	/**
	 * mCreated makes sure the frame is inflated and onCreate is called only once per box, even
	 * across many show and dismiss cycles.
	 */
	private boolean mCreated;
	/**
	 * Logical state, set before any animation runs, so a show or dismiss made mid-fade already
	 * sees the new value.
	 */
	private boolean mShown;

	/**
	 * Only the parent and its context are kept, and nothing is inflated, so subclass orientation
	 * methods that touch views need show to have run at least once.
	 */
	BaseBox(FrameLayout parent) {
		mContext = parent.getContext();
		mContainerView = parent;
		mContentView = null;
		mCreated = false;
		mShown = false;
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	public abstract void setLandscapeOrientation();

	public abstract void setPortraitOrientation();

	public final void show() {
		if (!mShown) {
			mShown = true;
			if (!mCreated) {
				mCreated = true;
				// attachToRoot is false so the parent's layout params type is used, but the view
				// is attached only by the addView call below.
				mContentView = LayoutInflater
						.from(mContext)
						.inflate(R.layout.tokvp_highlightsplayer_box_base, mContainerView, false);
				mContentView.findViewById(R.id.action_close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
				mContentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
				// The subclass gets only the inner box_content frame, and only this once, so it
				// must keep whatever views it later needs.
				onCreate((FrameLayout) mContentView.findViewById(R.id.box_content));
			}
			// A box shown again before the removal of its last dismiss has run is still in place.
			if (mContentView.getParent() == null)
				mContainerView.addView(mContentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// The view is made VISIBLE when the fade-in starts because a previous dismiss leaves
			// it GONE.
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.tokvp_highlightsplayer_boxoverlay_fadein);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mContentView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					notifyShown();
				}
			});
			mContentView.startAnimation(animation);
		}
	}

	public final void dismiss() {
		if (mShown) {
			mShown = false;
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.tokvp_highlightsplayer_boxoverlay_fadeout);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The view is set GONE right away, but its removal is queued as a main-thread
					// message instead of being done inside the animation callback, and the mShown
					// check keeps a box that was re-shown in that gap attached.
					mContentView.setVisibility(View.GONE);
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mShown)
								mContainerView.removeView(mContentView);
						}
					});
					notifyDismissed();
				}
			});
			mContentView.startAnimation(animation);
		}
	}

	protected abstract void onCreate(FrameLayout contentView);

	private void notifyShown() {
		// The listener list is read now, but each callback runs in its own posted message, so a
		// listener removed after this loop still receives this event.
		for (final Listener listener : mListeners) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onShown(BaseBox.this);
				}
			});
		}
	}

	private void notifyDismissed() {
		for (final Listener listener : mListeners) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDismissed(BaseBox.this);
				}
			});
		}
	}

}
