/*
 * Click handler for settings rows, dispatching on kind. Kind 0 opens the playlist editor holding
 * the stored playlist URL, and kind 1 opens the guide editor holding the stored guide URL. Any
 * other kind flips the autoplay preference and shows the new state on the row's toggle.
 */
package tv.wellelix;

import android.content.SharedPreferences;
import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsPanel panel;
    public final MainActivity activity;

    public SettingsClickListener(SettingsPanel panel, MainActivity activity, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                panel.beginEdit(panel.playlistRow, activity.preferences.getPlaylistUrl());
                return;
            case 1:
                panel.beginEdit(panel.guideRow, activity.preferences.getEpgUrl());
                return;
            default:
                SettingsPanel panel = this.panel;
                MainActivity main = this.activity;
                // A missing preference counts as off, so the first click turns autoplay on.
                boolean on = !((SharedPreferences) main.preferences.prefs).getBoolean("autoplay", false);
                ((SharedPreferences) main.preferences.prefs).edit().putBoolean("autoplay", on).apply();
                ToggleView toggleView = panel.autoplayRow.findViewById(R.id.toggle);
                toggleView.setChecked(on, true);
                return;
        }
    }
}
