/*
 * Runs the guide's background steps and hands each outcome to the main thread through
 * activity.handler. Kind 0 resolves a sign-in token and posts a SignInResultTask with the url or
 * the error. Kind 1 downloads XMLTV, resets the channel source and recomputes now/next, then posts
 * a kind-2 task carrying the error text. That result kind clears guideLoading and updates the
 * status. Only on success while started does it refresh the guide grid, the shelves and an open
 * list panel.
 */
package tv.wellelix;

import android.util.Log;
import android.widget.Toast;

public final class GuideRefreshTask implements Runnable {
    public final int kind;      // 0 sign-in token lookup, 1 XMLTV refresh, other: result on the main thread
    public final MainActivity activity;
    /**
     * Kind 0 passes the sign-in token and kind 1 the XMLTV source to download; the result kind
     * reads it as the error, null on success.
     */
    public final String text;

    public GuideRefreshTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {

        MainActivity activity = this.activity;

        switch (kind) {

            case 0:

               String url = null, errorText = null;

               try {
                   url = Provider.resolveToken(text);
               } catch (Exception e) {
                   // An exception with no message falls back to its class's simple name, so
                   // errorText is non-null whenever resolveToken throws.
                   errorText = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
               }
               activity.handler.post(new SignInResultTask(activity, url, errorText, text, 1));

         break;
         case 1:

             String refreshError = null;
             try {
                activity.channelSource.download(text, new ActivityCallback(activity, 10));
             } catch (Exception e) {
                 refreshError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                 Log.w("MusuTV", "xmltv refresh failed: " + e);
             }
             // These resets run whether or not the download threw, so a failed refresh also clears
             // the loaded flag and the cached channel ids.
             activity.channelSource.channelsLoaded = false;
             activity.channelSource.channelIds = null;
             // Now/next is recomputed only when programmes exist and shelves is set, using server
             // time and the playlist's channels.
             if (activity.channelSource.hasProgrammes && activity.shelves != null) {
                 activity.channelSource.refreshNowNext(activity.epgClient.serverNow(), ((Playlist) activity.shelves.prefs).channels.values());
             }
             activity.handler.post(new GuideRefreshTask(activity, refreshError, 2));

         break;
         default:

             activity.guideLoading = false;
             boolean success = text == null;
             activity.guideStatus = success ? null : "Failed: " + text;
             activity.updateGuideStatus();

             if (activity.started) {
                 Toast.makeText(activity, success ? "Guide updated  \u00b7  " + activity.channelSource.channelCount + " channels, " + activity.channelSource.programmeCount + " programmes" : "Guide download failed: " + text, Toast.LENGTH_LONG).show();
             }

            if (success && activity.started) {
             // While focusState is 5 the grid stays up; in any other state it is hidden and set to
             // null.
             if (activity.epgGrid != null && activity.focusState != 5) {
                    activity.epgGrid.hide();
                    activity.epgGrid = null;
                }
                if (activity.shelfAdapter != null ) {
                    activity.shelfAdapter.refreshRows(activity.wall, false);
                }
                if (activity.listPanel != null && activity.listPanel.panelOpen) {
                    activity.listPanel.adapter.notifyDataSetChanged();
                }
            }
             break;
        }
    }
}
