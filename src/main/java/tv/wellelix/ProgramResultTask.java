package tv.wellelix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores a loaded batch in the timeline's cache on the UI thread; a failed
 * batch, or a channel the batch has no list for, is marked as having no guide.
 */
public final class ProgramResultTask implements Runnable {
    public final long start;
    public final List keys;
    public final Map results;
    public final TimelineView timeline;

    public ProgramResultTask(TimelineView timeline, ArrayList keys, long start, LinkedHashMap results) {
        this.timeline = timeline;
        this.keys = keys;
        this.start = start;
        this.results = results;
    }

    @Override
    public final void run() {
        TimelineView timeline = this.timeline;
        timeline.getClass();
        Iterator it = this.keys.iterator();
        while (true) {
            if (it.hasNext()) {
                String key = (String) it.next();
                String cacheKey = key + "|" + start;
                // The in-flight mark is cleared whether or not the batch loaded.
                timeline.visitedKeys.remove(cacheKey);
                // A failed batch marks every key as having no guide, and so does a channel with
                // none in the result (no guide id); those rows are not requested again.
                if (results == null || results.get(key) == null) {
                    timeline.noGuideKeys.add(cacheKey);
                } else {
                    timeline.programsByKey.put(cacheKey, (List) results.get(key));
                }
            } else {
                if (timeline.shown) {
                    timeline.invalidate();
                    // Removing and re-posting merges batches arriving within 120 ms into one
                    // settle run.
                    timeline.removeCallbacks(timeline.settleRunnable);
                    timeline.postDelayed(timeline.settleRunnable, 120);
                    return;
                }
                return;
            }
        }
    }
}
