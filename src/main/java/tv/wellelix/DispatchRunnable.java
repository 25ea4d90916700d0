/*
 * What target holds depends on kind: a MainActivity for kinds 0 and 1, and an audio renderer event
 * dispatcher for any other kind. Each run casts target to the type its kind expects, so a
 * mismatched kind and target fails with a ClassCastException when the task runs.
 */
package tv.wellelix;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

/** Deferred work selected by {@code kind}: returning the stage to the current card, a chrome
 *  flip, or an audio event dispatch. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    /**
     * The one-argument form is kind 1 with flag true, so running it calls showChrome(true) on the
     * activity.
     */
    public DispatchRunnable(MainActivity activity) {
        super();
        this.kind = 1;
        this.target = activity;
        this.flag = true;
    }

    public DispatchRunnable(int kind, Object target, boolean flag) {
        super();
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                CardView card = activity.findCard(activity.currentChannel);
                // The preview resumes over the card only when flag is set and a card is found.
                // Otherwise playback stops, and focus still returns to the card if there is one.
                if (flag && card != null) {
                    activity.previewPlaying = true;
                    activity.positionStage(activity.cardRect(card));
                    if (!card.isFocused()) card.requestFocus();
                } else {
                    activity.stopPlayback();
                    if (card != null && !card.isFocused()) card.requestFocus();
                }
                break;
            case 1:
                ((MainActivity) target).showChrome(flag);
                break;
            default:
                ((AudioRendererEventListener.EventDispatcher) target).skipSilenceEnabledChanged(flag);
                break;
        }
    }
}
