package tv.wellelix;

/** Edge listener a ShelfAdapter gives each bound ShelfRow with its group; nothing calls it. */
public final class FocusEdgeListener {
    public final ShelfAdapter adapter;
    public final ChannelGroup group;

    public FocusEdgeListener(ShelfAdapter adapter, ChannelGroup group) {
        this.adapter = adapter;
        this.group = group;
    }
}
