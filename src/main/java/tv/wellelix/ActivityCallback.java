package tv.wellelix;

/** Progress sink for the activity; kind 10 stores the guide download status and shows it on the UI thread. */
public final class ActivityCallback implements ProgressListener {
    public final MainActivity activity;
    public final int kind;

    public ActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void setStatus(String status) {
        switch (kind) {
            default:
                // Called on the loader thread; the status pill is updated by TaskRunnable kind 4.
                activity.guideStatus = status;
                activity.handler.post(new TaskRunnable(activity, 4));
                break;
        }
    }
}
