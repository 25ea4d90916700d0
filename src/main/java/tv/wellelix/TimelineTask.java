/*
 * Runs one of three timeline actions chosen by mode. Mode 1 is the loader. It picks rows near the
 * viewport whose programmes for dayStart are not cached, in flight or marked as having no guide,
 * marks them in visitedKeys, and sends them to playerExecutor as one ProgramLoadTask.
 * ProgramResultTask later moves each key from visitedKeys into programsByKey or noGuideKeys. Any
 * other mode hides the view only if shown is still false, so a hide queued before the view was
 * shown again does nothing.
 */
package tv.wellelix;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/** Runnable actions for TimelineView, selected by mode. */
public final class TimelineTask implements Runnable {
    /**
     * Mode 0 shows now and the selected row once laid out. Mode 1 queues a programme batch.
     * Any other mode hides the view unless it was shown again meanwhile.
     */
    public final int mode;
    public final TimelineView timeline;

    public TimelineTask(TimelineView timeline, int mode) {
        this.mode = mode;
        this.timeline = timeline;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    TimelineView view = this.timeline;
                    view.scrollToNow();
                    view.scrollToSelectedRow(false);
                    view.invalidate();
                    return;
                }
            case 1:
                TimelineView timeline = this.timeline;
                // A hidden timeline requests nothing.
                if (timeline.shown) {
                    // Collect up to 14 rows around the viewport whose programmes are not cached or in flight.
                    float viewportTop = timeline.channelScroll;
                    float rowHeight = timeline.channelRowHeight;
                    float scrollMargin = 2.0F * rowHeight;
                    float viewportStart = viewportTop - scrollMargin;
                    // Example: with scroll 300, height 900, header plus ruler 100 and rows of 50,
                    // rows from 200 to 1200 qualify.
                    float viewportBottom = viewportTop + timeline.getHeight() - (timeline.headerHeight + timeline.timeRulerHeight);
                    float visibleEnd = viewportBottom + scrollMargin;
                    ArrayList channels = new ArrayList();
                    ArrayList keys = new ArrayList();
                    Iterator it = timeline.rows.iterator();
                    HashSet visitedKeys;
                    while (true) {
                        boolean hasNext = it.hasNext();
                        // Read on every pass so it is already set when the loop breaks.
                        visitedKeys = timeline.visitedKeys;
                        if (!hasNext) {
                            break;
                        }
                        GuideRow row = (GuideRow) it.next();
                        // Rows with a negative channelIndex are skipped.
                        if (row.channelIndex < 0) {
                            continue;
                        }
                        float rowTop = row.rowTop;
                        // This row ends above the extended window.
                        if (rowTop + rowHeight < viewportStart) {
                            continue;
                        }
                        if (rowTop > visibleEnd) {
                            // Breaking here assumes rows are ordered by rowTop, so every later row
                            // is lower still.
                            break;
                        }
                        Channel channel = row.channel;
                        String key = timeline.cacheKey(channel.getKey());
                        // The checks use timeline.cacheKey, while the in-flight marks below are
                        // built as key|dayStart by hand, so both forms must match or rows get
                        // requested twice.
                        if (timeline.programsByKey.containsKey(key)
                                || visitedKeys.contains(key)
                                || timeline.noGuideKeys.contains(key)) {
                            continue;
                        }
                        channels.add(channel);
                        keys.add(channel.getKey());
                        // A batch holds at most 14 channels; the rest wait for a later run.
                        if (keys.size() >= 14) {
                            break;
                        }
                    }
                    if (keys.isEmpty()) {
                        return;
                    }
                    long dayStart = timeline.dayStart;
                    long dayEnd = 86400000L + dayStart;
                    Iterator it2 = keys.iterator();
                    while (it2.hasNext()) {
                        String key = (String) it2.next();
                        // Keys are marked in flight before the task is queued, so a repeat run
                        // cannot request them again.
                        visitedKeys.add(key + "|" + dayStart);
                    }
                    // execute returns no Future, so a queued batch cannot be cancelled.
                    timeline.activity.playerExecutor.execute(new ProgramLoadTask(timeline, channels, dayStart, dayEnd, keys));
                    return;
                }
                return;
            default:
                TimelineView timeline2 = this.timeline;
                // Skipped if shown was set again after this task was posted.
                if (!timeline2.shown) {
                    timeline2.setVisibility(View.GONE);
                }
                return;
        }
    }
}
