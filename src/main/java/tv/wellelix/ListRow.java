package tv.wellelix;

// A row in the flat channel map list: either a group header (index < 0) or a channel row.
public final class ListRow {

	public final ChannelGroup group;
	/**
	 * A negative value marks a header. Otherwise it is the channel's position in group.channels.
	 */
	public final int index;

	public ListRow(ChannelGroup group, int index) {
		this.group = group;
		this.index = index;
	}

	public boolean isGroup() {
		return index < 0;
	}
}
