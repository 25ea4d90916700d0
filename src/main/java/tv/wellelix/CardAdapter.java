/*
 * Binds the channels of one ChannelGroup to card views, giving each card click, long-press and
 * focus listeners that act through the owning ShelfAdapter's host activity. A null group reports
 * zero items. Each bind looks up the channel's now-or-next programme title and its favourite flag
 * and hands both to the card. Recycling clears the card's channel and its remembered thumbnail key
 * so the view can take another channel.
 */
package tv.wellelix;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

// channel card

public final class CardAdapter extends RecyclerView.Adapter {
    /**
     * getItemCount treats null as empty, while onBindViewHolder and getItemId read it without a
     * check.
     */
    public ChannelGroup group;
    public final ShelfAdapter owner;

    public CardAdapter(ShelfAdapter owner) {
        this.owner = owner;
        // With stable ids, getItemId must return the same id for the same channel at the same
        // position.
        setHasStableIds(true);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView card = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        CardViewHolder holder = new CardViewHolder(card);
        // Kind 1 sends clicks to the card branch of ClickHandler, which expands the card.
        card.setOnClickListener(new ClickHandler(this, holder, card, 1));
        card.setOnLongClickListener(new CardLongClickListener(this, holder, card));
        card.setOnFocusChangeListener(new CardFocusListener(this, holder, card));
        return holder;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardViewHolder cardHolder = (CardViewHolder) holder;
        Channel channel = (Channel) group.channels.get(position);
        CardView card = cardHolder.card;
        // The cast expects owner.state.prefs to hold a Playlist and owner.host to be a
        // MainActivity.
        Playlist playlist = (Playlist) owner.state.prefs;
        MainActivity host = (MainActivity) owner.host;
        Programme now = host.nowOrNext(channel);
        String nowTitle = now == null ? null : now.title;
        boolean favorite = false;
        PlaylistSettings prefs = host.preferences;
        String key = channel.getKey();
        // A channel with no key is never shown as a favourite.
        if (key != null) {
            if (prefs.favorites.contains(key)) favorite = true;
        }
        card.bind(playlist, channel, nowTitle, favorite);
        // Re-applies styling for the view's current focus, because a recycled view may carry the
        // look of its previous channel.
        card.applyState(card.isFocused(), false);
    }

    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        CardView card = ((CardViewHolder) holder).card;
        card.channel = null;
        // Resetting to -1 drops the thumbnail key remembered for the old channel.
        card.lastThumbKey = -1;
    }

    @Override public int getItemCount() {
        ChannelGroup group = this.group;
        return group == null ? 0 : group.channels.size();
    }

    @Override public long getItemId(int position) {
        // Mixes the key's hash with the position: key "a" has hashCode 97, so at position 2 the id
        // is 97*31+2 = 3009. The same key at two positions gets two ids, and the key must not be
        // null.
        return (long) ((Channel) group.channels.get(position)).getKey().hashCode() * 31 + position;
    }

}
