/*
 * Adapts a Playlist to a RecyclerView: the row count and row contents come from the playlist, and
 * taps and long presses are passed out with the row's adapter position. The adapter never changes
 * the playlist. The highlight is computed at bind time, so when the current index moves, the
 * screen has to call setPlaylist or a notify method to redraw it.
 */
package com.ralbeno.ost.drakulacantik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the row layout that the screen passes. A row shows
 * the track's title in @id/row_title and its description in @id/row_description; the current
 * track's row is activated and its title is bold. A tap goes to the OnTrackClickListener and a
 * long press opens a context menu that the OnTrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
	public interface OnTrackClickListener {
		/**
		 * index is the tapped row, or -1 when the row is no longer bound.
		 */
		void onTrackClick(int index);
	}

	public interface OnTrackMenuListener {
		/**
		 * Fills the context menu of the row at index (-1 when the row is no longer bound).
		 */
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Listeners are set once when a holder is created, and the position is read at event time, so
	 * rows that a refresh has moved still report their present index.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.row_title);
			descriptionView = itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItemCount then gives 0, so no row is bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Shows playlist (null shows no rows) in place of the current one.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, which also redraws the current-track highlight.
		notifyDataSetChanged();
	}

	/**
	 * The track at position, null when there is none.
	 */
	public AudioItem getItem(int position) {
		if (playlist == null) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		if (playlist == null) {
			return 0;
		}
		return playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// playlist is non-null here because a null playlist gives a count of 0, and position is
		// below size, so item is non-null.
		AudioItem item = playlist.getItem(position);
		// Compared with the raw index, so -1 highlights no row.
		boolean current = position == playlist.getCurrentIndex();
		// Both the activated state and the style are set on every bind, so a recycled row that
		// once showed the current track does not stay highlighted.
		holder.itemView.setActivated(current);
		holder.titleView.setText(item.title);
		// A null typeface with a style makes TextView use the default family in that style.
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(item.description);
	}
}
