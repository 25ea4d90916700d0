/*
 * Opens a channel at a given group and position: it expands the channel's card when one is found,
 * and otherwise tunes to that group and position directly.
 */
package tv.wellelix;

public final class CardUpdateTask implements Runnable {

    public final MainActivity activity;
    public final Channel channel;
    public final ChannelGroup group;
    public final int position;

    public CardUpdateTask(MainActivity activity, Channel channel, ChannelGroup group, int position) {
        this.activity = activity; this.channel = channel; this.group = group; this.position = position;
    }

    @Override
    public final void run() {

        MainActivity activity = this.activity;
        CardView targetCard = activity.findCard(channel);

        // With no card found there is nothing to expand, so tuning goes straight to the group and
        // position.
        if (targetCard != null) {
            activity.expandCard(targetCard, group, position);
        } else {
            activity.tuneDirect(group, position, null);
        }
    }
}
