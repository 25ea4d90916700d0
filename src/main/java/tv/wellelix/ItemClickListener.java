/*
 * Handles clicks in the guide lists. In the channel panel, a group row expands or collapses its
 * group. A channel row makes that channel current, hides the list, and then either moves the wall
 * to the channel or tunes it on the stage. In the programme panel, a click tunes the panel's
 * channel either live or at the chosen programme.
 */
package tv.wellelix;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;
    public ItemClickListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int kind) {
        this.kind = kind; this.adapter = adapter; this.holder = holder;
    }
    @Override public void onClick(android.view.View v) {
        switch (kind) {
            case 0:
                GuideListAdapter adapter0 = (GuideListAdapter) adapter;
                int position = holder.getBindingAdapterPosition();
                if (position != -1) {
                    ChannelPanel panel = (ChannelPanel) adapter0.source;
                    ListRow row = panel.rows.get(position);
                    if (row.isGroup()) {
                        // remove returns false when the group was collapsed, so one call collapses
                        // an expanded group or falls through to add and expands it.
                        if (!panel.expandedGroups.remove(row.group.name))
                            panel.expandedGroups.add(row.group.name);
                        panel.rebuildRows();
                        // Posted so the follow-up runs after the rebuilt rows are laid out.
                        panel.list.post(new ResultTask(adapter0, 7, row));
                    } else {
                        MainActivity active = panel.activity;
                        active.currentShelf = row.group;
                        active.currentIndex = row.index;
                        Channel channel = (Channel) row.group.channels.get(row.index);
                        active.listPanel.hide();
                        active.setChromeFocusable(true);
                        // With restoreFocusState not 2 and the stage not VISIBLE, the click moves
                        // focus on the wall. A group with no visible shelf is tuned directly.
                        if (active.restoreFocusState != 2 && active.stage.getVisibility() != android.view.View.VISIBLE) {
                            int g = active.shelves.indexOfGroup(row.group.name);
                            if (g >= 0) {
                                active.wall.scrollToRowItem(g, row.index);
                                // The card update runs 60 ms after scrollToRowItem.
                                active.wall.postDelayed(new CardUpdateTask(active, channel, row.group, row.index), 60L);
                            } else active.tuneDirect(row.group, row.index, null);
                        } else {
                            // focusState 2 moves focus to the stage. The channel is retuned only
                            // when it differs or a programme is set, so reselecting the live
                            // channel keeps playback running.
                            active.focusState = 2;
                            if (active.currentChannel != channel || active.currentProgramme != null)
                                active.tuneNow(channel, null);
                            active.stage.requestFocus();
                            active.showChrome(true);
                        }
                    }
                }
                break;
            default:
                GuideListAdapter adapter1 = (GuideListAdapter) adapter;
                int progPos = holder.getBindingAdapterPosition();
                if (progPos != -1) {
                    EpgPanel panel = (EpgPanel) adapter1.source;
                    Programme prog = panel.programs.get(progPos);
                    MainActivity active = panel.activity;
                    // Airing checks use the EPG client's server time, not the device clock.
                    long t = active.epgClient.serverNow();
                    // A programme airing now that cannot be replayed is tuned live with a null
                    // programme. Every other programme is passed to tryTune as itself.
                    if (prog.isAiringAt(t) && !Provider.canReplay(panel.channel, prog, t))
                        active.tryTune(panel.channel, null);
                    else active.tryTune(panel.channel, prog);
                }
                break;
        }
    }
}
