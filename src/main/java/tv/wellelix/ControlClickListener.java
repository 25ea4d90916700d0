package tv.wellelix;

public final class ControlClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public ControlClickListener(MainActivity activity, int action) {
        this.action = action; this.activity = activity;
    }
    @Override public void onClick(android.view.View v) {
        // Action 0 closes the list (returnToWall) and 1 goes back. Any other action goes back only when focusState is 2.
        switch (action) {
            case 0: activity.returnToWall(false, null); break;
            case 1: activity.onBackPressed(); break;
            default:
                if (activity.focusState == 2) activity.onBackPressed();
                break;
        }
    }
}
