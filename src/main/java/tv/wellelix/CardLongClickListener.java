/*
 * Attached to each card by CardAdapter, it hands the card's channel to the host's toggleFavorite.
 */
package tv.wellelix;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A long press on a channel card toggles its favourite, but only while focusState is 1.
 */
public final class CardLongClickListener implements android.view.View.OnLongClickListener {
    public final CardAdapter adapter;
    public final CardViewHolder holder;
    public final CardView card;

    public CardLongClickListener(CardAdapter adapter, CardViewHolder holder, CardView card) {
        this.adapter = adapter; this.holder = holder; this.card = card;
    }
    @Override public boolean onLongClick(android.view.View v) {
        int position = holder.getBindingAdapterPosition();
        RecyclerView.Adapter bindingAdapter = holder.getBindingAdapter();
        ChannelGroup group = bindingAdapter instanceof CardAdapter ? ((CardAdapter) bindingAdapter).group : null;
        // An unbound holder or a missing group leaves the press unconsumed.
        if (position != -1 && group != null) {
            MainActivity host = (MainActivity) adapter.owner.host;
            if (host.focusState == 1) {
                host.toggleFavorite(card.channel);
                // Returning true consumes the long press.
                return true;
            }
        }
        // false also covers any focusState other than 1.
        return false;
    }
}
