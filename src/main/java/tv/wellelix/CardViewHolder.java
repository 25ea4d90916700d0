/*
 * Keeps the card view under its CardView type so adapters and listeners can read it without a
 * cast.
 */
package tv.wellelix;

import androidx.recyclerview.widget.RecyclerView;

public final class CardViewHolder extends RecyclerView.ViewHolder {
    public final CardView card;
    public CardViewHolder(CardView card) {
        super(card);
        this.card = card;
    }
}
