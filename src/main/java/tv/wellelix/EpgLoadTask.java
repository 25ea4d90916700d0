/*
 * Background job that loads one channel's programmes for one day. It always posts the result to
 * the UI handler with the request id it was created with; the list is null if the load threw.
 */
package tv.wellelix;

import java.util.List;

public final class EpgLoadTask implements Runnable {
    public final EpgPanel epgPanel;
    public final Channel ch;
    public final long day;
    public final int requestId;

    public EpgLoadTask(EpgPanel epgPanel, Channel ch, long day, int requestId) {
        this.epgPanel = epgPanel;
        this.ch = ch;
        this.day = day;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        List<Programme> list = null;
        try {
            list = epgPanel.activity.loadChannelDay(ch, day);
        } catch (Exception ignored) {}
        epgPanel.activity.handler.post(new EpgResultTask(epgPanel, requestId, 2, list));
    }
}
