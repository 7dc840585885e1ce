/*
 * Lets the user pick one of the given highlights with a seek bar whose positions are the array
 * indices, and shows the picked entry's name. Pressing the button dismisses the box and passes the
 * picked highlight to the subclass's onCompleted. With an empty array, the name, seek bar and
 * button are hidden and nothing can be picked.
 */
package tv.tok.vp.ui.box;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.tok.vp.R;
import tv.tok.vp.model.SmartHighLights;

public abstract class HighlightsBox extends BaseBox {

	private SmartHighLights.Highlight[] mHighlights;

	private TextView mMinutesView;

	/**
	 * -1 means nothing is picked yet, so the first onSelectedDurationChanged call always writes
	 * the name.
	 */
	private int mSelectedIndex = -1;

	protected HighlightsBox(FrameLayout parent, SmartHighLights.Highlight[] highlights) {
		super(parent);
		mHighlights = highlights;
	}

	@Override
	protected void onCreate(FrameLayout contentView) {
		LayoutInflater
				.from(mContext)
				.inflate(R.layout.tokvp_highlightsplayer_box_highlights, contentView, true);

		mMinutesView = (TextView) contentView.findViewById(R.id.minutes);
		SeekBar seekbar = (SeekBar) contentView.findViewById(R.id.seekbar);
		Button button = (Button) contentView.findViewById(R.id.button);

		if (mHighlights.length > 0) {
			// Index 0 is the fallback and its _default flag is never read: flags [true, false,
			// true] pick index 2, and [true, false, false] pick 0.
			int selectedIndex = 0;
			for (int i = 1; i < mHighlights.length; i++) {
				if (mHighlights[i]._default) {
					selectedIndex = i;
					break;
				}
			}
			// The maximum is the last index, so progress maps one-to-one onto entries: 4
			// highlights give positions 0 to 3.
			seekbar.setMax(mHighlights.length - 1);
			seekbar.setProgress(selectedIndex);
			// The initial progress is set before the listener exists, so this direct call is what
			// shows the first name.
			onSelectedDurationChanged(selectedIndex);

			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					onSelectedDurationChanged(progress);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The fade-out only starts here, so onCompleted runs at once, before the box
					// has finished hiding.
					dismiss();
					if (mSelectedIndex >= 0) {
						onCompleted(mHighlights[mSelectedIndex]);
					}
				}
			});
		} else {
			mMinutesView.setVisibility(View.INVISIBLE);
			seekbar.setVisibility(View.INVISIBLE);
			button.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setLandscapeOrientation() { }

	@Override
	public void setPortraitOrientation() { }

	protected abstract void onCompleted(SmartHighLights.Highlight highlight);

	private void onSelectedDurationChanged(int selectedIndex) {
		// The text changes only when the index changes, and a null name shows as empty text.
		if (mSelectedIndex != selectedIndex) {
			mSelectedIndex = selectedIndex;
			mMinutesView.setText(mHighlights[mSelectedIndex].name != null ? mHighlights[mSelectedIndex].name : "");
		}
	}

}
