/*
 * Lists the given players in a RecyclerView, one row each with picture, name and a duration in
 * parentheses. Tapping a row dismisses the box and passes that player to the subclass's
 * onCompleted. Both orientation changes rebuild the list the same way, by dropping the adapter and
 * attaching a new one.
 */
package tv.tok.vp.ui.box;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.tok.vp.R;
import tv.tok.vp.model.SmartHighLights;
import tv.tok.vp.ui.sharedviews.WebImageView;
import tv.tok.vp.utils.StringUtils;

public abstract class PlayersBox extends BaseBox {

	/**
	 * The box_content frame handed over by BaseBox, kept so populateView can find the recycler
	 * again on orientation changes.
	 */
	private FrameLayout mContentView;

	private RecyclerView mRecyclerView;

	private SmartHighLights.Player[] mPlayers;

	protected PlayersBox(FrameLayout parent, SmartHighLights.Player[] players) {
		super(parent);
		mPlayers = players;
	}

	@Override
	protected void onCreate(FrameLayout contentView) {
		mContentView = contentView;
		LayoutInflater
				.from(mContext)
				.inflate(R.layout.tokvp_highlightsplayer_box_players, mContentView, true);
		populateView();
	}

	@Override
	public void setLandscapeOrientation() {
		// Needs show to have run once, because mRecyclerView is only set from onCreate. The rows
		// and adapter are dropped before a fresh adapter rebinds every row.
		mRecyclerView.removeAllViews();
		mRecyclerView.setAdapter(null);
		populateView();
	}

	@Override
	public void setPortraitOrientation() {
		mRecyclerView.removeAllViews();
		mRecyclerView.setAdapter(null);
		populateView();
	}

	protected abstract void onCompleted(SmartHighLights.Player player);

	private void populateView() {
		// The recycler is looked up again on each call, so the field always points to the view
		// inside the current content frame.
		mRecyclerView = (RecyclerView) mContentView.findViewById(R.id.recycler);
		mRecyclerView.setAdapter(new PlayersAdapter());
	}

	private class PlayersAdapter extends RecyclerView.Adapter<PlayerViewHolder> {

		@Override @NonNull
		public PlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new PlayerViewHolder(LayoutInflater
					.from(mContext)
					.inflate(R.layout.tokvp_highlightsplayer_box_players_item, parent, false));
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void onBindViewHolder(@NonNull PlayerViewHolder holder, int position) {
			// Positions run from 0 to getItemCount() - 1, which is mPlayers.length - 1, so the
			// index stays within the array.
			final SmartHighLights.Player player = mPlayers[position];
			// An empty picture string is passed on as null rather than as an empty URL.
			holder.mPictureView.setImageUrl(StringUtils.isEmpty(player.picture) ? null : player.picture);
			holder.mNameView.setText(StringUtils.emptyIfNull(player.name));
			if (StringUtils.isEmpty(player.duration)) {
				holder.mDurationView.setText("");
			} else {
				// A duration of "2:30" shows as "(2:30)". An empty or missing duration shows
				// nothing.
				holder.mDurationView.setText("(" + player.duration + ")");
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Dismiss only starts the fade-out, so onCompleted runs while the box is still
					// fading.
					dismiss();
					onCompleted(player);
				}
			});
		}

		@Override
		public int getItemCount() {
			return mPlayers.length;
		}

	}

	/**
	 * Holds the three subviews of one row, looked up once per inflated row and reused on every
	 * rebind.
	 */
	private class PlayerViewHolder extends RecyclerView.ViewHolder {

		private WebImageView mPictureView;
		private TextView mNameView;
		private TextView mDurationView;

		private PlayerViewHolder(View itemView) {
			super(itemView);

			mPictureView = (WebImageView) itemView.findViewById(R.id.tokvp_picture);
			mNameView = (TextView) itemView.findViewById(R.id.tokvp_name);
			mDurationView = (TextView) itemView.findViewById(R.id.tokvp_duration);
		}
	}
}
