/*
 * Feeds a vertical wall with one shelf per ChannelGroup in state.favorites, and each shelf holds a
 * horizontal ShelfRow fed by its own CardAdapter. Every ShelfRow takes card views from one shared
 * pool. Each group's focused card index is kept in scrollPositions under the group name and
 * restored when the shelf is bound again. refreshRows updates cards already on screen without
 * rebinding any shelf.
 */
package tv.wellelix;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public final class ShelfAdapter extends RecyclerView.Adapter {

	public PlaylistSettings state;
	public final MarkerInterface host;

	/**
	 * Shared by every ShelfRow so card views recycled in one shelf can be reused in another; up to
	 * 40 views of type 0 are kept.
	 */
	public final RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();

	/**
	 * Maps a group name to the Integer card index that onBindViewHolder restores as the focused
	 * item.
	 */
	public final HashMap scrollPositions = new HashMap();

	public ShelfAdapter(PlaylistSettings state, MarkerInterface host) {
		this.state = state;
		this.host = host;
		sharedPool.setMaxRecycledViews(0, 40);
		// Ids come from getItemId, so they follow the group rather than its position.
		setHasStableIds(true);
	}

	/**
	 * Walks only the shelves and cards currently attached. With thumbsOnly it reloads a thumbnail
	 * only when the card's time slot has changed; otherwise it rebinds title and favorite state on
	 * every card.
	 */
	public void refreshRows(RecyclerView wall, boolean thumbsOnly) {
		for (int ri = 0; ri < wall.getChildCount(); ri++) {
			View hr = wall.getChildAt(ri);
			ShelfRow shelfRow = (ShelfRow) hr.findViewById(R.id.row);
			if (shelfRow == null) continue;
			for (int c = 0; c < shelfRow.getChildCount(); c++) {
				CardView card = (CardView) shelfRow.getChildAt(c);
				if (card.channel == null) continue;
				if (thumbsOnly) {
					Playlist settings = (Playlist) state.prefs;
					// A negative lastThumbKey marks a card that skips thumbnail refresh.
					if (card.lastThumbKey >= 0) {
						long slot = ChannelImageLoader.currentTimeSlot(settings, card.channel);
						if (slot != card.lastThumbKey) {
							card.lastThumbKey = slot;
							ChannelImageLoader.loadThumbnail(card.thumb, settings, card.channel, slot, true);
						}
					}
				} else {
					Playlist settings = (Playlist) state.prefs;
					MainActivity activity = (MainActivity) host;
					Programme now = activity.nowOrNext(card.channel);
					String title = now == null ? null : now.title;
					String key = card.channel.getKey();
					boolean favorite = key != null
						&& ((LinkedHashSet) activity.preferences.favorites).contains(key);
					card.bind(settings, card.channel, title, favorite);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return ((ArrayList) state.favorites).size();
	}

	@Override
	public long getItemId(int position) {
		return ((ChannelGroup) ((ArrayList) state.favorites).get(position)).name.hashCode();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shelf, parent, false);
		GroupViewHolder holder = new GroupViewHolder(v);
		holder.row.setRecycledViewPool(sharedPool);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
		GroupViewHolder holder = (GroupViewHolder) h;
		ChannelGroup group = (ChannelGroup) ((ArrayList) state.favorites).get(position);
		int accent = holder.itemView.getResources().getColor(group.accentColor);

		holder.title.setText(group.name);
		holder.count.setText(Integer.toString(group.channels.size()));
		holder.accent.setBackgroundColor(accent);
		holder.line.setBackground(new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] {accent, Color.TRANSPARENT}));

		ShelfRow row = holder.row;
		CardAdapter cards = (CardAdapter) row.getAdapter();
		// The CardAdapter is created once per holder; later binds only swap its group and reload
		// it.
		if (cards == null) {
			cards = new CardAdapter(this);
			row.setAdapter(cards);
		}
		cards.group = group;
		cards.notifyDataSetChanged();

		Integer saved = (Integer) scrollPositions.get(group.name);
		int position2 = saved != null ? saved.intValue() : 0;
		// Example: a saved index of 7 in a group of 3 channels becomes min(7, 2) = 2, and an empty
		// group gives 0.
		row.focusedItem = Math.min(position2, Math.max(0, group.channels.size() - 1)); // clamp
		((LinearLayoutManager) row.getLayoutManager()).scrollToPositionWithOffset(row.focusedItem, 0);

		// Both listeners are replaced on each bind so that they refer to the group now shown in
		// this recycled holder.
		row.focusedItemListener = new ScrollPositionTask(this, group, holder, 9);
		row.edgeListener = new FocusEdgeListener(this, group);
	}
}
