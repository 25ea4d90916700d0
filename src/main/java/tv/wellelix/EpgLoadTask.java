package tv.wellelix;

import java.util.List;

/**
 * Runs on the player executor. Any exception becomes a null list, which is posted to the UI
 * handler together with requestId.
 */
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
        EpgPanel epg = epgPanel;
        Channel targetCh = ch;
        long targetDay = day;
        int id = requestId;
        List<Programme> list = null;
        try {
            list = epg.activity.loadChannelDay(targetCh, targetDay);
        } catch (Exception ignored) {}
        List<Programme> result = list;
        epg.activity.handler.post(new EpgResultTask(epg, id, 2, result));
    }
}
