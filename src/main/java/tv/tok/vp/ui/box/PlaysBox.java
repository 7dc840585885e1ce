/*
 * Fills a GridLayout with one button per play, labelled with the play's name in bold followed by
 * its duration in parentheses. Pressing a button dismisses the box and passes that play to the
 * subclass's onCompleted. Portrait lays the grid out in one column and landscape in two, each
 * rebuilding all items.
 */
package tv.tok.vp.ui.box;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import tv.tok.vp.R;
import tv.tok.vp.model.SmartHighLights;

public abstract class PlaysBox extends BaseBox {

	/**
	 * Set in onCreate and reused by populateGrid, so the orientation methods need show to have run
	 * once.
	 */
	private LayoutInflater inflater;

	private GridLayout grid;

	private SmartHighLights.Play[] mPlays;

	protected PlaysBox(FrameLayout parent, SmartHighLights.Play[] plays) {
		super(parent);
		mPlays = plays;
	}

	@Override
	protected void onCreate(FrameLayout contentView) {
		inflater = LayoutInflater.from(mContext);

		inflater.inflate(R.layout.tokvp_highlightsplayer_box_plays, contentView, true);

		grid = (GridLayout) contentView.findViewById(R.id.grid);

		populateGrid();
	}

	@Override
	public void setPortraitOrientation() {
		// The grid is cleared first because populateGrid only appends; without this every play
		// would appear twice.
		grid.removeAllViews();
		grid.setColumnCount(1);
		populateGrid();
	}

	@Override
	public void setLandscapeOrientation() {
		grid.removeAllViews();
		grid.setColumnCount(2);
		populateGrid();
	}

	protected abstract void onCompleted(SmartHighLights.Play play);

	private void populateGrid() {
		for (final SmartHighLights.Play play : mPlays) {
			View item = inflater.inflate(R.layout.tokvp_highlightsplayer_box_plays_item, grid, false);
			Button button = (Button) item.findViewById(R.id.button);
			// A name "Goal" with duration "1:05" gives "Goal (1:05)", and the span from 0 to 4
			// makes only "Goal" bold.
			Spannable buttonText = new SpannableString(play.name + " (" + play.duration + ")");
			buttonText.setSpan(new StyleSpan(Typeface.BOLD), 0, play.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
					onCompleted(play);
				}
			});
			grid.addView(item);
		}
	}

}
