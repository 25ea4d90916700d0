package tv.wellelix;

import org.json.JSONObject;

/** Publishes completed background EPG results on the main thread. */
public final class EpgUpdateTask implements Runnable {
    public final int kind;
    public final PeriodicTask periodicTask;
    public final EpgFetcher epgFetcher;
    public final JSONObject channels;

    /**
     * Kind 0 carries the cached channels. They are applied only if nothing has been published yet.
     */
    public EpgUpdateTask(PeriodicTask task, EpgFetcher fetcher, JSONObject channels) {
        this.kind = 0;
        this.periodicTask = task;
        this.epgFetcher = fetcher;
        this.channels = channels;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PeriodicTask task = this.periodicTask;
                EpgFetcher epgFetcher = this.epgFetcher;
                // The result is ignored once the activity stopped or a newer fetcher took over.
                if (task.activity.started && epgFetcher == task.activity.epgClient && task.activity.nowNextJson == null) {
                    task.activity.nowNextJson = this.channels;
                    task.activity.refreshGuide();
                }

                return;
            }
            default: {
                PeriodicTask task = this.periodicTask;
                EpgFetcher fetcher = this.epgFetcher;
                JSONObject current = this.channels;
                if (!task.activity.started) {
                    return;
                }

                if (fetcher == task.activity.epgClient) {
                    // A null result keeps the previous guide data.
                    if (current != null) {
                        task.activity.nowNextJson = current;
                    }

                    // With no result, the guide is still redrawn when there is no EPG URL and the
                    // channel source is ready, since now/next then lives there.
                    if (current != null || !fetcher.hasGuide() && task.activity.channelSource.ready) {
                        task.activity.refreshGuide();
                    }

                    // Schedule the next periodic refresh.
                    task.activity.handler.removeCallbacks(task);
                    // The callback is removed first so only one refresh is ever pending. This
                    // runs neither after stop nor for a replaced fetcher: whoever replaced it
                    // posted a refresh of its own, which removing would delay by 45 s.
                    task.activity.handler.postDelayed(task, 45000L);
                }
                return;
            }
        }
    }

    public EpgUpdateTask(PeriodicTask task, EpgFetcher fetcher, boolean notFound, JSONObject channels) {
        this.kind = 1;
        this.periodicTask = task;
        this.epgFetcher = fetcher;
        this.channels = channels;
    }
}
