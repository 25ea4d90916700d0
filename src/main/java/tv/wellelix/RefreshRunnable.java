package tv.wellelix;

/** Kind 10: while the timeline is shown, redraws it once a minute so the now line and airing marks move. */
public final class RefreshRunnable implements Runnable {
    public final TimelineView timeline;
    public final int kind;

    public RefreshRunnable(TimelineView timeline, int kind) {
        this.timeline = timeline;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                TimelineView timeline = this.timeline;
                // Stops once hidden; openEpgGrid posts it again (hide() also removes it).
                if (!timeline.shown) {
                    return;
                }
                timeline.invalidate();
                timeline.postDelayed(this, 60000L);
                break;
        }
    }
}
