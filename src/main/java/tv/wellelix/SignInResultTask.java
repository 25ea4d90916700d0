package tv.wellelix;

/**
 * Sign-in result on the UI thread (kind 1, posted by GuideRefreshTask kind 0 with the build
 * token): the resolved playlist URL is stored and loaded, or the error is shown on onboarding.
 */
public final class SignInResultTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String url;
    public final String error;
    public final String token;

    public SignInResultTask(MainActivity activity, String url, String error, String token, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
        this.error = error;
        this.token = token;
    }

    @Override
    public final void run() {
        activity.signingIn = false;
        if (url != null) {
            activity.preferences.setPlaylistUrl(url);
            activity.playlistUrl = activity.preferences.getPlaylistUrl();
            activity.loadPlaylist();
        } else {
            // openOnboarding also hides the "SIGNING IN" wall status.
            activity.openOnboarding(error);
        }
    }
}
