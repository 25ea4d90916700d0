/*
 * Builds and drives the settings screen inside a host FrameLayout. The constructor inflates one
 * row per setting through addRow and wires their click listeners. show() reloads the rows from
 * preferences and fades the screen in. The playlist and guide rows have hidden editors, opened by
 * beginEdit and closed by endEdit. Values live in SharedPreferences under tz, lang, autoplay and
 * epg, and the playlist URL goes through activity.preferences. editingRow, timeZoneIndex and
 * languageIndex are shared state: refresh() resyncs the two indexes from stored values, and
 * cycleValue steps them with wrap-around.
 */
package tv.wellelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Settings screen: playlist, guide, time zone, language, autoplay and about rows.
public final class SettingsPanel {
    public final MainActivity activity;
    public final View root;

    public final android.widget.LinearLayout rowContainer;
    /**
     * Every row built by addRow, in screen order.
     */
    public final ArrayList rows = new ArrayList();
    public final View playlistRow;
    public final View guideRow;
    public final View timeZoneRow;
    public final View languageRow;

    public final View autoplayRow;

    public final View aboutRow;

    // The row whose editor is open, or null.
    public View editingRow;
    /**
     * Set to true by show().
     */
    public boolean visible;
    /**
     * Index into PlaylistSettings.TIMEZONES, kept within 0..24 by refresh and cycleValue.
     */
    public int timeZoneIndex;
    /**
     * Index into PlaylistSettings.LANGUAGE_CODES and LANGUAGE_NAMES, kept within 0..7.
     */
    public int languageIndex;
    public SettingsPanel(MainActivity activity, FrameLayout host) {
        this.activity = activity;
        // Inflated against host to get its layout params, but attached by the explicit addView
        // that follows.
        root = LayoutInflater.from(activity).inflate(R.layout.panel_settings, host, false);
        host.addView(root);

        rowContainer = root.findViewById(R.id.settingsRows);
        // Starts hidden; show() makes it visible.
        root.setVisibility(View.GONE);

        playlistRow = addRow("PLAYLIST  (M3U8 URL OR TOKEN)", null, false,
                "Channel list, logos, catch-up and live thumbnails come from here. "
                        + "A short provider token is accepted and resolved to its URL.");
        guideRow = addRow("GUIDE  (XMLTV)", null, false,
                "Used when the playlist offers no JSON guide. Taken from the "
                        + "playlist's url-tvg unless you set one here. Refreshed every 12 hours.");
        timeZoneRow = addRow("TIME ZONE", null, true,
                "Programme times and the clock are shown in this zone.");

        languageRow = addRow("LANGUAGE", null, true,
                "Interface language. Translations are being added; English is complete.");
        autoplayRow = addRow("AUTOPLAY", null, false,
                "Resting on a card for a second plays it inside the card.");
        // Only the autoplay row shows the on/off toggle.
        autoplayRow.findViewById(R.id.toggle).setVisibility(View.VISIBLE);
        // Read-only row, filled by updateAbout(); not focusable.
        aboutRow = addRow("ABOUT",
                "WelleLix 3.17  \u00b7  package tv.wellelix",
                false, "Hold Back anywhere to reach this screen.");
        aboutRow.setFocusable(false);

        // Shows the update state at construction; the other rows are filled by refresh() when the
        // panel is shown.
        this.updateAbout();

        // SettingsClickListener kinds: 0 edits the playlist, 1 edits the guide URL and 2 flips
        // autoplay.
        playlistRow.setOnClickListener(new SettingsClickListener(this, activity, 0));
        guideRow.setOnClickListener(new SettingsClickListener(this, activity, 1));
        autoplayRow.setOnClickListener(new SettingsClickListener(this, activity, 2));
        // PanelClickListener kinds 0 and 1 step the time zone and the language forward by one on
        // each click.
        timeZoneRow.setOnClickListener(new PanelClickListener(this, 0));
        guideRow.setOnLongClickListener(new LongClickHandler(this, activity, 1));
        languageRow.setOnClickListener(new PanelClickListener(this, 1));
    }

    // Label for a time zone id with its current UTC offset; empty means the device zone.
    public static String formatTimeZone(String id) {
        if (id.isEmpty()) {
            return "Device time zone  (" + TimeZone.getDefault().getID() + ")";
        }
        // The offset is taken at this moment, so daylight saving is included. For example, +330
        // minutes gives hours 5 and rest 30, which yields the label (UTC+05:30).
        int minutes = TimeZone.getTimeZone(id).getOffset(System.currentTimeMillis()) / 60000;
        int hours = minutes / 60;
        int rest = Math.abs(minutes % 60);
        return id + String.format(Locale.US, "  (UTC%+03d:%02d)", hours, rest);
    }

    public final void beginEdit(View row, String current) {
        // Closes any open editor without saving, so only one row is edited at a time.
        endEdit(false);
        editingRow = row;
        EditText editor = row.findViewById(R.id.editor);
        row.findViewById(R.id.value).setVisibility(View.GONE);
        editor.setText(current);
        editor.setVisibility(View.VISIBLE);
        // Puts the cursor after the existing text.
        editor.setSelection(editor.getText().length());
        editor.setOnEditorActionListener(new EditorActionHandler(this, 1));
        editor.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested only if the input service is available.
        if (imm != null) imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
    }

    public final void endEdit(boolean save) {
        final View row = editingRow;
        // With no editor open the method returns at once. editingRow is cleared before any other
        // work, so a nested call also returns early.
        if (row == null) return;
        editingRow = null;
        EditText editor = row.findViewById(R.id.editor);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the editor's window token before the editor leaves the
        // layout.
        if (imm != null) imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        editor.setVisibility(View.GONE);
        row.findViewById(R.id.value).setVisibility(View.VISIBLE);

        if (save) {
            final String text = editor.getText().toString().trim();
            if (row == playlistRow) {
                // A changed entry is resolved on the executor; the row shows progress meanwhile.
                if (text.isEmpty()) {
                    // An empty entry clears the playlist, and text equal to the stored URL saves
                    // nothing; both cases fall through to refresh().
                    activity.preferences.setPlaylistUrl("");
                } else if (!text.equals(activity.preferences.getPlaylistUrl())) {
                    ((TextView) row.findViewById(R.id.value)).setText(
                            Provider.isPlaylistUrl(text) ? text : "Looking up token " + text + "\u2026");
                    // The row shows the text, or a token-lookup message when Provider.isPlaylistUrl(text) is
                    // false. Resolution then runs on playerExecutor.
                    activity.playerExecutor.execute(
                            new ResultTask(this, 11, text));
                    // The return skips refresh() and the refocus, which would replace the progress
                    // text with the stored URL.
                    return;
                }
            } else if (row == guideRow) {
                ((SharedPreferences) activity.preferences.prefs).edit().putString("epg", text != null ? text.trim() : "").apply();
                activity.refreshEpg(true);
            }
        }
        refresh();
        // Focus returns to the edited row once its editor is gone.
        row.requestFocus();
    }

    public final void refresh() {
        ((TextView) playlistRow.findViewById(R.id.value)).setText(
                activity.preferences.getPlaylistUrl().isEmpty()
                        ? "Not set" : activity.preferences.getPlaylistUrl());

        // The guide row is hidden when the playlist already provides a guide.
        guideRow.setVisibility(activity.epgClient.hasGuide() ? View.GONE : View.VISIBLE);

        String pref = activity.preferences.getEpgUrl();
        String declared = activity.preferences.getEpgUrl();
        // With no override, the row shows the playlist's xmltvUrl when shelves are loaded. If no
        // URL is found, it shows the Not set text.
        if (declared.isEmpty())
            declared = activity.shelves != null ? ((Playlist) activity.shelves.prefs).xmltvUrl : null;
        ((TextView) guideRow.findViewById(R.id.value)).setText(
                pref.isEmpty() ? (declared != null ? declared
                        : "Not set  (playlist has no url-tvg)") : pref);
        // The guide note is rebuilt after the guide value.
        updateGuideNote();

        String[] ids = PlaylistSettings.TIMEZONES;
        String current = ((SharedPreferences) activity.preferences.prefs).getString("tz", "");
        int idx = 0;
        // Linear search over the 25 zones; a stored id that is not in the table falls back to
        // index 0.
        for (int i = 0; i < 25; i++) {
            if (ids[i].equals(current)) { idx = i; break; }
        }
        timeZoneIndex = Math.max(0, idx);
        ((TextView) timeZoneRow.findViewById(R.id.value)).setText(formatTimeZone(ids[timeZoneIndex]));

        String[] langs = PlaylistSettings.LANGUAGE_CODES;
        String curLang = ((SharedPreferences) activity.preferences.prefs).getString("lang", "");
        int li = 0;
        // Same lookup over the 8 languages, with the same fallback to index 0.
        for (int i = 0; i < 8; i++) {
            if (langs[i].equals(curLang)) { li = i; break; }
        }
        languageIndex = Math.max(0, li);
        ((TextView) languageRow.findViewById(R.id.value)).setText(
                PlaylistSettings.LANGUAGE_NAMES[languageIndex]);

        ((ToggleView) autoplayRow.findViewById(R.id.toggle)).setChecked(
                ((SharedPreferences) activity.preferences.prefs).getBoolean("autoplay", false), false);
    }

    // ABOUT row: up to date, or an available or required update in red.
    public final void updateAbout() {
        UpdateInfo update = activity.preferences.getUpdateInfo();
        TextView value = aboutRow.findViewById(R.id.value);
        TextView note = aboutRow.findViewById(R.id.note);
        // A missing update record, or latestVersion of 19 or less, counts as up to date. Above
        // that, minVersion over 19 marks the update as required.
        if (update == null || update.latestVersion <= 19) {
            value.setText("WelleLix 3.17  \u00b7  package tv.wellelix  \u00b7  up to date");
            value.setTextColor(activity.getResources().getColor(R.color.text));
            note.setText("Hold Back anywhere to reach this screen.");
            return;
        }
        boolean forced = update.minVersion > 19;
        value.setText("WelleLix 3.17  \u00b7  "
                + (forced ? "UPDATE REQUIRED" : "UPDATE AVAILABLE"));
        value.setTextColor(activity.getResources().getColor(R.color.live_red));
        String changes = update.notes;
        // Release notes, when present, are placed before the standing hint.
        note.setText((changes.isEmpty() ? "" : changes + "  \u00b7  ")
                + "Hold Back anywhere to reach this screen.");
    }

    public final void updateGuideNote() {
        TextView note = guideRow.findViewById(R.id.note);
        String status = activity.guideStatus;
        // An empty guide override means the guide URL comes from the playlist.
        String origin = activity.preferences.getEpgUrl().isEmpty()
                ? "From playlist." : "Override.";
        String detail;
        // A non-null guideStatus is shown with an ellipsis in place of the guide counts.
        if (status != null) {
            detail = status + "\u2026";
        } else {
            GuideDatabase guide = activity.channelSource;
            if (!guide.hasProgrammes) {
                detail = "No guide downloaded yet";
            } else {
                // Formatted in the current default time zone, which cycleValue may have changed.
                SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
                detail = guide.channelCount + " channels  \u00b7  " + guide.programmeCount
                        + " programmes  \u00b7  updated " + fmt.format(new Date(guide.updatedTime));
            }
        }
        note.setText(origin + "  " + detail + "  \u00b7  OK edits, hold OK refreshes now");
    }

    public final View addRow(String label, String value, boolean arrows, String note) {
        View row = LayoutInflater.from(activity).inflate(R.layout.row_setting, rowContainer, false);
        ((TextView) row.findViewById(R.id.label)).setText(label);
        ((TextView) row.findViewById(R.id.value)).setText(value != null ? value : "");
        // Left and right arrows mark the rows whose value is stepped through a list rather than
        // typed.
        if (arrows) {
            row.findViewById(R.id.arrowLeft).setVisibility(View.VISIBLE);
            row.findViewById(R.id.arrowRight).setVisibility(View.VISIBLE);
        }
        TextView noteView = row.findViewById(R.id.note);
        noteView.setText(note);
        noteView.setVisibility(View.VISIBLE);
        // Rows appear on screen in the order addRow is called.
        rowContainer.addView(row);
        rows.add(row);
        return row;
    }

    public final void show() {
        // refresh() runs before the fade, so the panel never appears with stale values.
        visible = true;
        refresh();
        root.setAlpha(0f);
        root.setVisibility(View.VISIBLE);
        root.animate().alpha(1f).setDuration(200).start();
        // Focus starts on the playlist row every time the panel is shown.
        playlistRow.requestFocus();
    }

    public final void cycleValue(int dir, View row) {
        if (row == timeZoneRow) {
            // Wraps in both directions: adding 25 keeps the operand non-negative for dir -1, so
            // index 0 steps to 24.
            timeZoneIndex = (timeZoneIndex + dir + 25) % 25;
            String zoneId = PlaylistSettings.TIMEZONES[timeZoneIndex];
            ((SharedPreferences) activity.preferences.prefs).edit().putString("tz",
                    zoneId == null ? "" : zoneId).apply();

            // Read back from preferences. An empty id passes null to TimeZone.setDefault, which
            // restores the JVM's original default zone.
            String id = ((SharedPreferences) activity.preferences.prefs).getString("tz", "");
            TimeZone.setDefault(id.isEmpty() ? null : TimeZone.getTimeZone(id));
            // Labelled after setDefault, so the device entry names the device zone.
            ((TextView) timeZoneRow.findViewById(R.id.value)).setText(
                    formatTimeZone(PlaylistSettings.TIMEZONES[timeZoneIndex]));
            // SimpleDateFormat takes the default zone when it is built, so the clock format is
            // recreated after setDefault.
            activity.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Panels showing formatted times are dropped so they are rebuilt in the new zone.
            if (activity.epgPanel != null) { activity.epgPanel.hide(); activity.epgPanel = null; }
            if (activity.epgGrid != null) { activity.epgGrid.hide(); activity.epgGrid = null; }
            // The clock is redrawn at once with the server time in the new zone.
            activity.clockView.setText(activity.formatTime(activity.epgClient.serverNow()));

        } else if (row == languageRow) {
            // Same wrap over the 8 languages; only the stored code and the label change here.
            languageIndex = (languageIndex + dir + 8) % 8;
            String code = PlaylistSettings.LANGUAGE_CODES[languageIndex];
            ((SharedPreferences) activity.preferences.prefs).edit().putString("lang",
                    code != null ? code : "").apply();
            ((TextView) languageRow.findViewById(R.id.value)).setText(
                    PlaylistSettings.LANGUAGE_NAMES[languageIndex]);

        }
    }

}
