package tv.wellelix;

public final class GuideRow {
    public final Channel channel;
    public final int channelIndex;
    public final ChannelGroup group;
    public float rowTop;

    /** A negative index makes this row the group header. */
    public GuideRow(ChannelGroup group, int index) {
        this.group = group;
        this.channelIndex = index;
        // A non-negative index must be valid for group.channels; header rows have a null channel.
        this.channel = index < 0 ? null : (Channel) group.channels.get(index);
    }
}
