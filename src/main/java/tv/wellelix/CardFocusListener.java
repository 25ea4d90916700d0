/*
 * Reacts to a card gaining focus while the host's focusState is 1. It cancels any pending preview
 * and stops a preview of a different channel. When the autoplay preference is on and this card's
 * channel is not already previewing, it schedules the host's previewTask after 1.2 seconds. Losing
 * focus does nothing.
 */
package tv.wellelix;

import android.content.SharedPreferences;
import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

public final class CardFocusListener implements android.view.View.OnFocusChangeListener {
    public final CardAdapter adapter;
    public final CardViewHolder holder;
    public final CardView card;

    public CardFocusListener(CardAdapter adapter, CardViewHolder holder, CardView card) {
        this.adapter = adapter; this.holder = holder; this.card = card;
    }
    @Override public void onFocusChange(android.view.View v, boolean hasFocus) {
        // Position -1 means the holder is not bound to an item, and such focus events are ignored.
        int position = holder.getBindingAdapterPosition();
        RecyclerView.Adapter bindingAdapter = holder.getBindingAdapter();
        ChannelGroup group = bindingAdapter instanceof CardAdapter ? ((CardAdapter) bindingAdapter).group : null;
        if (hasFocus && position != -1 && group != null) {
            MainActivity host = (MainActivity) adapter.owner.host;
            if (host.focusState == 1) {
                Handler handler = host.handler;
                TaskRunnable autoplay = host.previewTask;
                // Removing first leaves at most one pending preview, so moving quickly across
                // cards previews only the last one.
                handler.removeCallbacks(autoplay);
                if (host.previewPlaying && host.currentChannel != card.channel) {
                    host.stopPlayback();
                }
                // Start a delayed preview of the focused card when autoplay is on
                if (((SharedPreferences) host.preferences.prefs).getBoolean("autoplay", false)
                        && (!host.previewPlaying || host.currentChannel != card.channel)) {
                    // previewCard tells the task which card to preview when it runs.
                    host.previewCard = card;
                    handler.postDelayed(autoplay, 1200L);
                }
            }
        }
    }
}
