/*
 * Adapts a Playlist to a list view with one row per item, filling each row's text1 and text2 views
 * from the given layout. The playlist may be swapped or null, and a null playlist shows an empty
 * list.
 */
package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's items in the screen's row layout: the title, and the description below it.
 */
class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Makes the list redraw with the new items; without it the view keeps the old count and
		// rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one, so only new rows are inflated.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
		return row;
	}
}
