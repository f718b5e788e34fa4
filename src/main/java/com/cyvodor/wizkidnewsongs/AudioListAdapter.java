/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout. The playlist is read live:
 * the count and the rows come straight from it, and setPlaylist redraws every row. Only the row at
 * the playlist's current index gets an icon, chosen from playlist.playerState. A tap or long-press
 * passes the row's position to one of the two listeners.
 */
package com.cyvodor.wizkidnewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and, on the current track, its play
 * state. Taps and context menus go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; getItemCount then gives 0, so no row is bound.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(int position) {
		// Returns null for a null playlist or an index out of range, such as the -1 that
		// getAdapterPosition gives for a row without a position.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since no per-row change is known when a whole playlist is swapped.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, so playlist is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		// 0 clears the image, so a recycled row that showed the current track loses its icon.
		int icon = 0;
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playerState) {
				// Preparing shares the play icon, so a track shows as playing while it still
				// loads.
				case Preparing:
				case Playing:
					icon = android.R.drawable.ic_media_play;
					break;
				case Paused:
					icon = android.R.drawable.ic_media_pause;
					break;
				// Stopped keeps 0, so even the current row shows no icon.
				default:
					break;
			}
		}
		holder.playState.setImageResource(icon);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView playState;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			description = row.findViewById(R.id.description);
			playState = row.findViewById(R.id.play_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition may be -1 while the row is changing; the listener gets it as is,
			// and getItem turns it into null.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
