package tv.wellelix;

import androidx.recyclerview.widget.RecyclerView;

/** Focuses the item at a position in a guide list once it is laid out. */
public final class FocusRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int position;
    public FocusRunnable(int position, int kind, Object target) {
        this.kind = kind; this.target = target; this.position = position;
    }
    @Override public void run() {
        // Kind 0 targets a ChannelPanel and any other kind an EpgPanel. When no holder is
        // returned, nothing is focused.
        switch (kind) {
            case 0: // channel panel
                RecyclerView.ViewHolder h0 = ((ChannelPanel) target).list.findViewHolderForAdapterPosition(position);
                if (h0 != null) h0.itemView.requestFocus();
                break;
            default: // EPG panel
                RecyclerView.ViewHolder h1 = ((EpgPanel) target).listView.findViewHolderForAdapterPosition(position);
                if (h1 != null) h1.itemView.requestFocus();
                break;
        }
    }
}
