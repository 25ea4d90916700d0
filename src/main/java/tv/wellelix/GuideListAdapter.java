/*
 * Each callback switches on mode and casts source to ChannelPanel when mode is 0 and to EpgPanel
 * otherwise, so source must match mode or the first count, type or bind call throws
 * ClassCastException. Rows are read from the panel's list on every call and never copied, so the
 * panel has to notify the adapter after it changes that list. In mode 0 getItemViewType gives 0
 * for group headers and 1 for channels, and onCreateViewHolder picks the layout and listeners from
 * that value. Binding reads the expanded set, the hidden and favorite preferences and the current
 * channel through the panel's activity.
 */
package tv.wellelix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;

// Flat lists for the channel panel and the EPG panel: they differ only in data source,
// item count and the per-item view type/bind, which the constructor's `mode` selects.
public final class GuideListAdapter extends RecyclerView.Adapter {

	/**
	 * 0 selects the channel panel; every other value selects the EPG panel.
	 */
	public final int mode;
	public final Object source;

	public GuideListAdapter(Object source, int mode) {
		this.mode = mode;
		this.source = source;
	}

	@Override
	public int getItemCount() {
		switch (mode) {
		case 0:
			return ((ChannelPanel) source).rows.size();
		default:
			return ((EpgPanel) source).programs.size();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (mode) {
		case 0: {
			// viewType comes from getItemViewType, where 0 marks a group header.
			boolean isGroup = viewType == 0;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(
				isGroup ? R.layout.row_group : R.layout.row_channel, parent, false);
			PlainViewHolder holder = new PlainViewHolder(v);

			ItemClickListener click = new ItemClickListener(this, holder, 0);
			v.setOnClickListener(click);

			// One ClickHandler serves both the long-click wrapper and the row's icon: the eye on
			// group headers, the heart on channel rows.
			ClickHandler handler = new ClickHandler(this, holder, v, 0);
			v.setOnLongClickListener(new LongClickHandler(handler, v, 0));

			v.findViewById(isGroup ? R.id.eye : R.id.heart)
				.setOnClickListener(handler);
			return holder;
		}
		default: {
			View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_programme, parent, false);
			PlainViewHolder holder = new PlainViewHolder(v);

			ItemClickListener click = new ItemClickListener(this, holder, 1);
			v.setOnClickListener(click);
			return holder;
		}
		}
	}

	@Override
	public int getItemViewType(int position) {
		switch (mode) {
		case 0: {
			ChannelPanel panel = (ChannelPanel) source;
			// Headers map to type 0 and channels to type 1, which matches the layout choice in
			// onCreateViewHolder.
			return !panel.rows.get(position).isGroup() ? 1 : 0;
		}
		default:
			// The default adapter type is 0, so every programme row shares one view type.
			return super.getItemViewType(position);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
		switch (mode) {
		case 0: {
			ChannelPanel panel = (ChannelPanel) source;
			ListRow row = panel.rows.get(position);
			View v = h.itemView;
			if (row.isGroup()) {
				ChannelGroup group = row.group;
				boolean expanded = panel.expandedGroups.contains(group.name);
				// Hidden state comes from the preferences by group name, separately from
				// group.hidden used below for the eye.
				boolean hidden = ((LinkedHashSet) panel.activity.preferences.hidden).contains(group.name);
				((TextView) v.findViewById(R.id.arrow))
					.setText(expanded ? "▾" : "▸");
				TextView nameView = (TextView) v.findViewById(R.id.name);
				nameView.setText(group.name.toUpperCase());
				nameView.setTextColor(hidden ? 0xFF5F6368 : 0xFFF2F3F5);
				((TextView) v.findViewById(R.id.count))
					.setText(Integer.toString(group.channels.size()));
				ImageView eye = (ImageView) v.findViewById(R.id.eye);
				eye.setImageResource(
					hidden ? R.drawable.ic_eye_off : R.drawable.ic_eye);
				// INVISIBLE keeps the icon's space so header text stays aligned, and clearing
				// focusable keeps D-pad focus off the absent icon.
				eye.setVisibility(group.hidden ? View.INVISIBLE : View.VISIBLE);
				eye.setFocusable(!group.hidden);
				v.setActivated(expanded);
			} else {
				MainActivity activity = panel.activity;
				// For channel rows, index is the position inside the group's channel list.
				Channel channel = (Channel) row.group.channels.get(row.index);
				ChannelImageLoader.loadLogo((ImageView) v.findViewById(R.id.logo), channel.logo);
				TextView nameView = (TextView) v.findViewById(R.id.name);
				nameView.setText(channel.name);
				// Identity comparison, so only the very object held as currentChannel is
				// highlighted.
				boolean current = channel == activity.currentChannel;
				nameView.setTextColor(current ? 0xFF4ADE80 : 0xFFF2F3F5);
				Programme now = activity.nowOrNext(channel);
				String title = now == null ? null : now.title;
				((TextView) v.findViewById(R.id.now))
					.setText(title == null ? "" : title);
				ImageView heart = (ImageView) v.findViewById(R.id.heart);
				String key = channel.getKey();
				// A channel without a key is always shown as not a favorite.
				boolean favorite = key != null
					&& ((LinkedHashSet) activity.preferences.favorites).contains(key);
				heart.setImageResource(favorite
					? R.drawable.ic_heart : R.drawable.ic_heart_outline);
				v.setActivated(current);
			}
			break;
		}
		default: {
			EpgPanel panel = (EpgPanel) source;
			Programme program = panel.programs.get(position);
			long now = panel.activity.epgClient.serverNow();
			View v = h.itemView;
			((TextView) v.findViewById(R.id.time))
				.setText(panel.activity.formatTime(program.start));
			// Start and end are in milliseconds and integer division drops leftover seconds, so 90
			// minutes gives "1h 30m", 120 gives "2h " and 45 gives "45m".
			long durationMinutes = (program.end - program.start) / 60000L;
			((TextView) v.findViewById(R.id.duration)).setText(
				durationMinutes >= 60
					? durationMinutes / 60 + "h " + (durationMinutes % 60 == 0 ? "" : (durationMinutes % 60) + "m")
					: durationMinutes + "m");
			TextView titleView = (TextView) v.findViewById(R.id.title);
			TextView descView = (TextView) v.findViewById(R.id.desc);
			titleView.setText(program.title);
			String description = program.description;
			descView.setText(description);
			descView.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
			boolean future = program.start > now;
			boolean airing = program.isAiringAt(now);
			// Programmes that have not started are drawn at 45% opacity, while past and airing
			// ones stay fully opaque.
			float fade = future ? 0.45F : 1;
			titleView.setAlpha(fade);
			descView.setAlpha(fade);
			boolean catchup = Provider.canReplay(panel.channel, program, now);
			// Only past programmes that cannot be replayed get the grey title.
			titleView.setTextColor(airing || catchup || future ? 0xFFF2F3F5 : 0xFF9AA0A6);
			// The airing programme is always activated; any other row is activated only when its
			// start equals the focused programme's start.
			v.setActivated(airing ? true : panel.focused != null && panel.focused.start == program.start);
			break;
		}
		}
	}
}
