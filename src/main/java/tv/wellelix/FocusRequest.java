/*
 * Posted to a channel panel's list so focus moves only after the list has laid out its rows. It
 * looks up the holder at the stored position and falls back to the row itself when no status icon
 * is found. Kinds 0 and 1 reach the panel through a GuideListAdapter's source, and any other kind
 * takes the ChannelPanel directly.
 */
package tv.wellelix;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Focuses a channel panel row, or its status icon when focusFirst is set, once the list is rebuilt.
 */
public final class FocusRequest implements Runnable {
    /**
     * 0 and 1 expect a GuideListAdapter as target; other values expect a ChannelPanel.
     */
    public final int kind;
    public final Object target;
    public final int position;
    public final boolean focusFirst;
    public FocusRequest(Object target, int position, boolean focusFirst, int kind) {
        this.kind = kind; this.target = target; this.position = position; this.focusFirst = focusFirst;
    }
    @Override public void run() {
        RecyclerView.ViewHolder h0;
        switch (kind) {
            case 0: // channel panel via its adapter
                h0 = ((ChannelPanel) ((GuideListAdapter) target).source).list.findViewHolderForAdapterPosition(position);
                // A null holder means no view is bound at that position, and nothing gets focus.
                if (h0 != null) {
                    View icon = focusFirst ? ChannelPanel.findStatusIcon(h0.itemView) : null;
                    (icon == null ? h0.itemView : icon).requestFocus();
                }
                break;
            case 1: // channel panel via its adapter
                h0 = ((ChannelPanel) ((GuideListAdapter) target).source).list.findViewHolderForAdapterPosition(position);
                if (h0 != null) {
                    View icon = focusFirst ? ChannelPanel.findStatusIcon(h0.itemView) : null;
                    (icon == null ? h0.itemView : icon).requestFocus();
                }
                break;
            default: // channel panel
                h0 = ((ChannelPanel) target).list.findViewHolderForAdapterPosition(position);
                if (h0 != null) {
                    View icon = focusFirst ? ChannelPanel.findStatusIcon(h0.itemView) : null;
                    (icon == null ? h0.itemView : icon).requestFocus();
                }
                break;
        }
    }
}
