/*
 * Runs one action chosen by kind. Kind 0 and the default kind fetch data (an update check and the
 * playlist at playlistUrl) and post a ResultTask, with kind 8 or 9, back through activity.handler.
 * Their result stays null when the fetch throws. The other kinds act on the activity directly:
 * they show or hide the chrome, focus the wall, update the guide status, reconnect, start an
 * autoplay preview or open the menu on a long back press.
 */
package tv.wellelix;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public TaskRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Object result = null;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                try {
                    result = Provider.fetchUpdate();
                } catch (Exception e) {
                    Log.w("MusuTV", "version check: " + e);
                }
                // The ResultTask is posted even when the check fails, with a null result, so the
                // result handler still learns the check finished.
                activity.handler.post(new ResultTask(activity, 8, result));
                break;
            case 1:
                activity.showChrome(true);
                break;
            case 2:
                activity.wall.focusRowItem(0, 0);
                break;
            case 3:
                activity.showChrome(true);
                break;
            case 4:
                activity.updateGuideStatus();
                break;
            case 5:
                activity.showChrome(false);
                break;
            case 6:
                // A reconnect happens only while a player exists, a URL is set and the stage is
                // visible. Each attempt increments the counter shown in the status text before
                // playback resumes.
                if (activity.player == null || activity.currentUrl == null || activity.stage.getVisibility() != View.VISIBLE) {
                    break;
                }
                activity.reconnectAttempts++;
                activity.setStageStatus("RECONNECTING  \u00b7  attempt " + activity.reconnectAttempts);
                activity.resumePlayback();
                break;
            case 7:
                CardView focusedCard = activity.previewCard;
                // The preview starts only if the preview card still has focus, focusState is 1,
                // the card has a channel and the autoplay preference is on. A run after focus has
                // moved away therefore does nothing.
                if (focusedCard == null || !focusedCard.isFocused() || activity.focusState != 1
                        || focusedCard.channel == null
                        || !((SharedPreferences) activity.preferences.prefs).getBoolean("autoplay", false)) {
                    break;
                }
                activity.previewPlaying = true;
                activity.stage.setVisibility(View.VISIBLE);
                // The chrome is made transparent and the stage placed over the card before tuning,
                // so the preview appears in the card's place.
                activity.chrome.setAlpha(0f);
                activity.positionStage(activity.cardRect(focusedCard));
                activity.tuneNow(focusedCard.channel, null);
                break;
            case 8:
                // Does nothing unless backDown is still set when this runs.
                if (activity.backDown) {
                    activity.backLongPress = true;
                    activity.openMenuOverlay();
                }
                break;
            default:
                String url = activity.playlistUrl;
                try {
                    result = M3uParser.fetch(url);
                } catch (Exception e) {
                    Log.w("MusuTV", "playlist failed: " + e);
                }
                // As with the update check, the result is posted even when fetching fails, with a
                // null playlist.
                activity.handler.post(new ResultTask(activity, 9, result));
                break;
        }
    }
}
