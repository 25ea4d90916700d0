/*
 * Background job for one timeline batch. It asks the activity for programme lists covering start
 * to end for the given channels; any exception becomes a null map.
 */
package tv.wellelix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Loads programmes for a batch of timeline channels off the UI thread. */
public final class ProgramLoadTask implements Runnable {
    public final long end;
    public final List keys;
    public final long start;
    public final List channels;
    public final TimelineView timeline;

    public ProgramLoadTask(TimelineView timeline, ArrayList channels, long start, long end, ArrayList keys) {
        this.timeline = timeline;
        this.channels = channels;
        this.start = start;
        this.end = end;
        this.keys = keys;
    }

    @Override
    public final void run() {
        TimelineView timeline = this.timeline;
        timeline.getClass();
        LinkedHashMap map = null;
        try {
            map = timeline.activity.loadGuideMap((ArrayList) channels, start, end);
        } catch (Exception ignored) {}
        // Posted even on failure, so every key leaves visitedKeys. A null map marks all of them as
        // having no guide.
        timeline.activity.handler.post(new ProgramResultTask(timeline, (ArrayList) this.keys, start, map));
    }
}
