/*
 * Every bind reads the adapter's playlist field through getItem and isCurrentIndex, so setPlaylist
 * with its full refresh is the one route by which a new playlist or a moved current track reaches
 * the rows. Each row holder finds its two text views once, when the row is inflated, and registers
 * itself for taps and context menus. Both callbacks read the holder's adapter position when the
 * event happens rather than keeping the position from binding. They pass it to the listeners given
 * to the constructor, either of which may be null.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list, one per track of its playlist, made from the row layout the
 * screen passes (its ids row_title and row_description). The current track's row is marked: it is
 * activated and its title is bold. A tap reports the row's position to the ItemClickListener; a
 * long press opens the row's context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist (or a new version of it); null shows no rows. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The full refresh is needed because the bold and activated marking depends on the current
		// index, which can move to any row even when the items stay the same.
		notifyDataSetChanged();
	}

	/** @return the track at the position, or null for a position outside the list */
	public AudioItem getItem(int position) {
		// The null check lets the adapter exist before a playlist is known; getItemCount then
		// reports no rows, so no bind asks for one.
		return (playlist == null) ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// The typeface and the activated state are set both ways on every bind, because a recycled
		// holder still shows the marking of the row it held before.
		boolean current = (playlist != null) && playlist.isCurrentIndex(position);
		// A missing item clears the title instead of leaving the text of the recycled row.
		holder.title.setText((item == null) ? "" : item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		String description = (item == null) ? null : item.description;
		holder.description.setText(description);
		// GONE rather than INVISIBLE, so a track without a description takes no space for an empty
		// second line.
		holder.description.setVisibility((description == null || description.length() == 0) ? View.GONE : View.VISIBLE);
		holder.itemView.setActivated(current);
	}

	/**
	 * An inner (non-static) class so that the holder can reach the adapter's listener fields.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				// The position is looked up at tap time, so a row moved or rebound since it was
				// drawn reports where it is now.
				itemClickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// NO_POSITION (-1) means the holder no longer stands for a row, for example after
			// setPlaylist and before the next layout pass; the menu is then left empty.
			if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}
