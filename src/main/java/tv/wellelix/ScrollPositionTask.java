package tv.wellelix;

/**
 * Run by a ShelfRow when its focused item changes (kind 9): remembers that item in the adapter's
 * scrollPositions under the group name, so the row comes back to the same card when rebound.
 */
public final class ScrollPositionTask implements Runnable {
    public final int kind;
    public final ShelfAdapter adapter;
    public final ChannelGroup group;
    public final GroupViewHolder holder;

    public ScrollPositionTask(ShelfAdapter adapter, ChannelGroup group, GroupViewHolder holder, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.group = group;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9:
            default:
                adapter.scrollPositions.put(group.name, Integer.valueOf(holder.row.focusedItem));
                break;
        }
    }
}
