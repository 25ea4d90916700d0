package tv.wellelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Results selected by {@code kind}: 7 refocuses a channel-list group header after it was opened
 * or closed; 8 stores the update record; 9 shows a loaded playlist; 10 and 11 resolve the
 * onboarding or settings playlist entry on the player executor and post 12..15 with the outcome
 * (12 onboarding URL, 13 onboarding error, 14 settings URL, 15 settings error).
 */
public final class ResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ResultTask(Object target, int kind, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7: {
                ChannelPanel panel = (ChannelPanel) ((GuideListAdapter) target).source;
                ListRow clicked = (ListRow) value;
                // The rows were rebuilt, so the header is looked up again by its group name.
                for (int i = 0; i < panel.rows.size(); i++) {
                    ListRow row = panel.rows.get(i);
                    if (row.isGroup() && row.group.name.equals(clicked.group.name)) {
                        RecyclerView.ViewHolder holder = panel.list.findViewHolderForAdapterPosition(i);
                        if (holder != null) {
                            holder.itemView.requestFocus();
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                MainActivity activity = (MainActivity) target;
                UpdateInfo info = (UpdateInfo) value;
                // The check time is stored even when it failed, so the next try waits 6 h.
                SharedPreferences.Editor editor = ((SharedPreferences) activity.preferences.prefs).edit()
                        .putLong("upd_at", System.currentTimeMillis());
                if (info != null) {
                    editor.putInt("upd_code", info.latestVersion).putInt("upd_min", info.minVersion)
                            .putString("upd_name", info.name).putString("upd_url", info.url)
                            .putString("upd_notes", info.notes);
                }
                editor.apply();
                activity.updateBadge();
                break;
            }
            case 9: {
                MainActivity activity = (MainActivity) target;
                Playlist playlist = (Playlist) value;
                activity.playlistLoading = false;
                if (playlist == null) {
                    // The wall status stays; OK on it loads again.
                    activity.wallStatus.setText("PLAYLIST FAILED  \u00b7  OK TO RETRY");
                    break;
                }
                activity.wallStatus.setVisibility(View.GONE);
                activity.showPlaylist(playlist);
                String base = playlist.jsonEpg == null ? "" : playlist.jsonEpg.trim();
                if (!base.isEmpty() && !base.equals(activity.epgBaseUrl)) {
                    // The playlist's JSON guide replaces any other and is remembered for the next
                    // start; the one already in use is kept.
                    ((SharedPreferences) activity.preferences.prefs).edit().putString("epgBase", base).apply();
                    activity.epgBaseUrl = base;
                    activity.epgClient = new EpgFetcher(activity.getCacheDir(), base);
                    activity.handler.removeCallbacks(activity.loadGuideTask);
                    activity.handler.post(activity.loadGuideTask);
                }
                activity.refreshEpg(false);
                if (activity.settingsPanel != null) {
                    // The settings guide row follows the new source.
                    activity.settingsPanel.refresh();
                }
                // Only the wall takes focus; settings or onboarding keep theirs.
                if (activity.focusState == 1) {
                    activity.handler.post(new TaskRunnable(activity, 2));
                }
                break;
            }
            case 10:
            case 11: {
                MainActivity activity = kind == 10 ? ((OnboardingPanel) target).activity : ((SettingsPanel) target).activity;
                String text = (String) value;
                String url = null;
                String error = null;
                try {
                    url = Provider.isPlaylistUrl(text) ? text : Provider.resolveToken(text);
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                }
                int next = kind == 10 ? (url != null ? 12 : 13) : (url != null ? 14 : 15);
                activity.handler.post(new ResultTask(target, next, url != null ? url : error));
                break;
            }
            case 12: {
                OnboardingPanel panel = (OnboardingPanel) target;
                MainActivity activity = panel.activity;
                panel.busy = false;
                panel.busyIndicator.setVisibility(View.GONE);
                panel.goButton.setEnabled(true);
                activity.preferences.setPlaylistUrl((String) value);
                // The keyboard goes with the panel, as when a settings edit ends.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(panel.input.getWindowToken(), 0);
                // The panel fades out and InputFocusTask kind 1 hides it; the wall takes over.
                panel.shown = false;
                panel.root.animate().alpha(0f).setDuration(200).withEndAction(new InputFocusTask(panel, 1)).start();
                activity.focusState = 1;
                activity.setChromeFocusable(true);
                activity.resetSource();
                break;
            }
            case 13: {
                OnboardingPanel panel = (OnboardingPanel) target;
                panel.busy = false;
                panel.busyIndicator.setVisibility(View.GONE);
                panel.goButton.setEnabled(true);
                panel.statusText.setText((String) value);
                break;
            }
            case 14: {
                SettingsPanel panel = (SettingsPanel) target;
                panel.activity.preferences.setPlaylistUrl((String) value);
                panel.activity.resetSource();
                panel.refresh();
                if (panel.visible) {
                    panel.playlistRow.requestFocus();
                }
                break;
            }
            default: {
                SettingsPanel panel = (SettingsPanel) target;
                // The row shows the error instead of the lookup message until the next refresh.
                ((TextView) panel.playlistRow.findViewById(R.id.value)).setText((String) value);
                if (panel.visible) {
                    panel.playlistRow.requestFocus();
                }
                break;
            }
        }
    }
}
