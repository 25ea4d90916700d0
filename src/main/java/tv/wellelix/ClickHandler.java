/*
 * Handles clicks for two kinds of view. On a guide list channel row, it toggles the favourite,
 * shows a toast, refreshes the playlist, rebuilds the rows, and refocuses the same channel
 * wherever it now sits. On a group row, it toggles whether the group is hidden, saves that set and
 * redraws the row. On a card, it expands the card unless the host is animating or not in
 * focusState 1. Focus moves are posted so they run after the list has laid out the changed rows.
 */
package tv.wellelix;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Click handler for guide list rows (kind 0) and channel cards (kind 1).
 */
public final class ClickHandler implements android.view.View.OnClickListener {
    public final int kind;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;
    public final View view;
    public ClickHandler(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, View view, int kind) {
        this.kind = kind; this.adapter = adapter; this.holder = holder; this.view = view;
    }
    @Override public void onClick(android.view.View v) {
        boolean clickedIcon;
        switch (kind) {
            case 0:
                GuideListAdapter adapter0 = (GuideListAdapter) adapter;
                int position = holder.getBindingAdapterPosition();
                if (position != -1) {
                    ChannelPanel panel = (ChannelPanel) adapter0.source;
                    ListRow row = panel.rows.get(position);
                    // v differs from view when the listener fires from a child view, and
                    // FocusRequest then focuses the status icon again instead of the row.
                    clickedIcon = v != view;
                    if (!row.isGroup()) {
                        Channel channel = (Channel) row.group.channels.get(row.index);
                        MainActivity active = panel.activity;
                        Toast.makeText(active, active.preferences.toggleFavorite(channel.getKey())
                                ? "Added to Favorites" : "Removed from Favorites", Toast.LENGTH_SHORT).show();
                        active.showPlaylist((Playlist) panel.lineup.prefs);
                        // Rebuilding can shift rows, so the old position may now point at a
                        // different row.
                        panel.rebuildRows();
                        // Find the same channel again in the rebuilt rows
                        for (int ix = 0; ix < panel.rows.size(); ix++) {
                            ListRow rx = panel.rows.get(ix);
                            // A match needs the same group name and the same channel key at the
                            // row's index; if nothing matches, the old position is kept.
                            if (!rx.isGroup() && rx.group.name.equals(row.group.name)) {
                                List xg = rx.group.channels;
                                if (rx.index < xg.size() && ((Channel) xg.get(rx.index)).getKey().equals(channel.getKey())) {
                                    position = ix;
                                    break;
                                }
                            }
                        }
                        // Clamps to the last row in case the list shrank: 10 rows at position 9
                        // rebuilt to 8 rows gives 7.
                        int at = Math.min(position, panel.rows.size() - 1);
                        panel.list.post(new FocusRequest(adapter0, at, clickedIcon, 1));
                    } else if (!row.group.hidden) {
                        MainActivity active = panel.activity;
                        PlaylistSettings prefs = active.preferences;
                        String gname = row.group.name;
                        // The set is edited in place, then saved as newline-joined names under
                        // "hidden", the format the preferences constructor reads back.
                        if (prefs.hidden.contains(gname)) prefs.hidden.remove(gname);
                        else prefs.hidden.add(gname);
                        ((SharedPreferences) prefs.prefs).edit()
                                .putString("hidden", PlaylistSettings.joinLines((LinkedHashSet) prefs.hidden)).apply();
                        active.showPlaylist((Playlist) panel.lineup.prefs);
                        // Only this row is redrawn, since the row list is not rebuilt here.
                        adapter0.notifyItemChanged(position);
                        panel.list.post(new FocusRequest(adapter0, position, clickedIcon, 0));
                    }
                }
                break;
            default:
                CardAdapter adapter1 = (CardAdapter) adapter;
                int pos = holder.getBindingAdapterPosition();
                CardViewHolder cardHolder = (CardViewHolder) holder;
                RecyclerView.Adapter cardAdapter = cardHolder.getBindingAdapter();
                ChannelGroup group = null;

                if (cardAdapter instanceof CardAdapter) group = ((CardAdapter) cardAdapter).group;
                if (pos != -1 && group != null) {
                    MainActivity host = (MainActivity) adapter1.owner.host;
                    // Clicks during an animation are dropped, so a second expand cannot start
                    // before the first ends.
                    if (!host.animating && host.focusState == 1)
                        host.expandCard((CardView) view, group, pos);
                }
                break;
        }
    }
}
