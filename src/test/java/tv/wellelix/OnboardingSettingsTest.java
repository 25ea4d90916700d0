package tv.wellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2, 3, 14, 15, 18, 20: onboarding, sign-in, exit menu, settings, update check, zone and language. */
public class OnboardingSettingsTest extends Host {
    /**
     * Read once, when the class loads, so restore can undo the tokens that individual tests assign
     * to BuildToken.HARDCODED_TOKEN.
     */
    static final String PLACEHOLDER = BuildToken.HARDCODED_TOKEN;
    Locale locale;

    @Before
    public void keep() {
        // Kept before each test so restore can put back whatever default locale the test or the
        // app leaves behind.
        locale = Locale.getDefault();
    }

    @After
    public void restore() {
        BuildToken.HARDCODED_TOKEN = PLACEHOLDER;
        // Passing null makes the JVM derive its default zone again, undoing any zone the app set
        // as default.
        TimeZone.setDefault(null);
        Locale.setDefault(locale);
    }

    @Test
    public void onboardingTakesTokenAfterErrors() throws Exception {
        start();
        OnboardingPanel panel = activity.onboardingPanel;
        // Captures every status text, including "Looking up token…", which the result replaces
        // before the test could read it.
        List<String> status = watch(panel.statusText);
        key("down");
        assertSame(panel.goButton, activity.getCurrentFocus());
        key("up");
        assertSame(panel.input, activity.getCurrentFocus());
        key("down");
        key("ok");
        // Pressing ok on the button with an empty input gives this prompt and makes no lookup.
        assertEquals("Enter a playlist URL or a token", panel.statusText.getText().toString());
        key("up");
        type("nosuch12");
        key("enter");
        run(800);
        assertEquals("Unknown token", panel.statusText.getText().toString());
        assertTrue(status.contains("Looking up token\u2026"));
        // An unknown token must leave the button usable, so a second attempt is possible.
        assertTrue(panel.goButton.isEnabled());
        // The input works again.
        del(8);
        type("demo1234");
        key("down");
        key("ok");
        run(3000);
        assertEquals(base() + "/playlist.m3u", prefs().getString("playlist", ""));
        assertEquals(1, activity.focusState);
        assertEquals(View.GONE, panel.root.getVisibility());
        assertTrue(screen(), screen().contains("City News"));
        assertTrue(activity.getCurrentFocus() instanceof CardView);
    }

    @Test
    public void buildTokenSignsIn() throws Exception {
        BuildToken.HARDCODED_TOKEN = "wellelix-token:demo1234";
        // The watcher is attached before onStart, so the short-lived "SIGNING IN" status, set
        // during startup, is still caught.
        List<String> wall = startWatching(R.id.wallStatus);
        run(3000);
        assertTrue(wall.toString(), wall.contains("SIGNING IN"));
        // The request log holds lines shaped as "METHOD path -> status", so a token lookup shows
        // up in it with its response code.
        assertTrue(Host.server.requests.contains("GET /provider/token/demo1234 -> 200"));
        assertEquals(base() + "/playlist.m3u", prefs().getString("playlist", ""));
        assertTrue(screen(), screen().contains("City News"));
        assertEquals(1, activity.focusState);
    }

    @Test
    public void failedSignInShowsOnboarding() throws Exception {
        BuildToken.HARDCODED_TOKEN = "wellelix-token:nosuch12";
        start();
        run(800);
        // focusState 7 is onboarding, which a failed build-token sign-in falls back to, with the
        // wall's status hidden.
        assertEquals(7, activity.focusState);
        assertEquals("Unknown token", activity.onboardingPanel.statusText.getText().toString());
        assertEquals(View.GONE, activity.wallStatus.getVisibility());
        assertFalse(activity.signingIn);
    }

    @Test
    public void exitMenuMovesRestoresAndExits() throws Exception {
        wall("/playlist.m3u");
        View card = activity.getCurrentFocus();
        assertTrue(card instanceof CardView);
        // Holding back opens the exit menu with Cancel focused; two lefts from Cancel reach Exit,
        // as the last steps show.
        key("hold-back");
        assertTrue(activity.menuOverlay.shown);
        assertEquals(R.id.btnCancel, activity.getCurrentFocus().getId());
        key("left");
        assertEquals(R.id.btnSettings, activity.getCurrentFocus().getId());
        key("left");
        // This is one left past Exit, and the third right below is one past Cancel; both check
        // that focus stops at the row's ends.
        key("left");
        assertEquals(R.id.btnExit, activity.getCurrentFocus().getId());
        key("right");
        key("right");
        key("right");
        assertEquals(R.id.btnCancel, activity.getCurrentFocus().getId());
        key("ok");
        run(300);
        assertFalse(activity.menuOverlay.shown);
        assertEquals(View.GONE, activity.menuOverlay.root.getVisibility());
        // Cancel and back both close the menu and return focus to the very card that held it
        // before.
        assertSame(card, activity.getCurrentFocus());
        key("hold-back");
        key("back");
        run(300);
        assertFalse(activity.menuOverlay.shown);
        assertSame(card, activity.getCurrentFocus());
        key("hold-back");
        key("left");
        key("left");
        key("ok");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpensFromEveryModeAndBackReturns() throws Exception {
        wall("/playlist.m3u");
        openSettings();
        assertEquals(6, activity.focusState);
        // Settings always opens on the playlist row.
        assertSame(activity.settingsPanel.playlistRow, activity.getCurrentFocus());
        key("back");
        run(300);
        assertEquals(1, activity.focusState);
        assertEquals(View.GONE, activity.settingsPanel.root.getVisibility());
        assertTrue(activity.getCurrentFocus() instanceof CardView);
        // From the wall, ok reaches mode 2, ok again mode 3, up from there mode 4, and down mode
        // 5; each is left through settings.
        key("ok");
        run(800);
        assertEquals(2, activity.focusState);
        settingsAndBack(2);
        key("ok");
        run(500);
        assertEquals(3, activity.focusState);
        settingsAndBack(3);
        assertFalse(activity.listPanel.panelOpen);
        key("up");
        run(800);
        assertEquals(4, activity.focusState);
        settingsAndBack(4);
        assertFalse(activity.epgPanel.shown);
        // Closing settings from the guide panel also gives the stage the full screen again.
        assertEquals(activity.screenRect(), activity.stageRect());
        key("down");
        run(800);
        assertEquals(5, activity.focusState);
        settingsAndBack(5);
        assertFalse(activity.epgGrid != null && activity.epgGrid.shown);
    }

    @Test
    public void settingsPlaylistRowResolvesAndClears() throws Exception {
        // No playlist is stored, so the app starts in onboarding (mode 7) and settings opens over
        // it.
        start();
        openSettings();
        SettingsPanel settings = activity.settingsPanel;
        TextView value = settings.playlistRow.findViewById(R.id.value);
        List<String> shown = watch(value);
        key("ok");
        assertSame(settings.playlistRow, settings.editingRow);
        // BACK ends the edit first.
        key("back");
        assertNull(settings.editingRow);
        assertTrue(settings.visible);
        key("ok");
        type("nosuch12");
        key("enter");
        run(800);
        // The row's value shows the lookup result, so a failed token shows its error there.
        assertEquals("Unknown token", value.getText().toString());
        key("ok");
        type("demo1234");
        key("enter");
        run(3000);
        assertTrue(shown.contains("Looking up token demo1234\u2026"));
        String url = base() + "/playlist.m3u";
        assertEquals(url, value.getText().toString());
        assertEquals(url, prefs().getString("playlist", ""));
        // The resolved playlist is loaded at once, though settings stays open in mode 6.
        assertTrue(activity.shelves != null);
        assertEquals(6, activity.focusState);
        key("ok");
        // Erases as many characters as the stored URL has, leaving the field empty, so enter
        // clears the playlist.
        del(url.length());
        key("enter");
        assertEquals("", prefs().getString("playlist", ""));
        assertEquals("Not set", value.getText().toString());
        key("back");
        run(300);
        // With no playlist, leaving settings goes to onboarding instead of the wall.
        assertEquals(7, activity.focusState);
        assertSame(activity.onboardingPanel.input, activity.getCurrentFocus());
    }

    @Test
    public void settingsRowsEditCycleToggleAndAbout() throws Exception {
        // Read before the app starts, as the zone that "Device time zone" stands for.
        String device = TimeZone.getDefault().getID();
        wall("/playlist.m3u");
        openSettings();
        SettingsPanel settings = activity.settingsPanel;
        key("down");
        key("ok");
        type(base() + "/guide.xml");
        key("enter");
        run(1500);
        assertEquals(base() + "/guide.xml", prefs().getString("epg", ""));
        assertTrue(text(settings.guideRow, R.id.note).startsWith("Override."));
        // Marks the log so that only requests made by the long press are checked.
        int mark = Host.server.requests.size();
        // A long ok on the guide row reloads the guide without opening an edit.
        key("long-ok");
        run(1500);
        assertNull(settings.editingRow);
        assertTrue(Host.server.requests.subList(mark, Host.server.requests.size()).contains("GET /guide.xml -> 200"));

        key("down");
        // The choices run Toronto, device zone, Vilnius: right from the device zone gives Vilnius,
        // and two lefts from there pass the device zone.
        key("right");
        assertEquals("Europe/Vilnius", prefs().getString("tz", ""));
        // Vilnius is UTC+02:00 or UTC+03:00 by season, so only the common "UTC+0" start is fixed.
        assertTrue(text(settings.timeZoneRow, R.id.value).startsWith("Europe/Vilnius  (UTC+0"));
        assertClock("Europe/Vilnius");
        key("left");
        key("left");
        // Toronto's offset in whole hours, negative; e.g. in winter -18000000 ms gives -5, and
        // "-0" + 5 builds "UTC-05:00".
        int hours = TimeZone.getTimeZone("America/Toronto").getOffset(System.currentTimeMillis()) / 3600000;
        assertEquals("America/Toronto  (UTC-0" + -hours + ":00)", text(settings.timeZoneRow, R.id.value));
        assertClock("America/Toronto");
        key("right");
        // The device-zone choice stores an empty string; the "x" default shows the key is stored,
        // not missing.
        assertEquals("", prefs().getString("tz", "x"));
        assertEquals("Device time zone  (" + device + ")", text(settings.timeZoneRow, R.id.value));
        assertClock(device);
        // Ok moves to the next choice, like right.
        key("ok");
        assertEquals("Europe/Vilnius", prefs().getString("tz", ""));

        key("down");
        key("right");
        assertEquals("en", prefs().getString("lang", ""));
        assertEquals("English", text(settings.languageRow, R.id.value));
        key("left");
        assertEquals("Device language", text(settings.languageRow, R.id.value));
        // Ok again moves from "Device language" to English, the next choice.
        key("ok");
        assertEquals("en", prefs().getString("lang", ""));

        key("down");
        ToggleView toggle = settings.autoplayRow.findViewById(R.id.toggle);
        // Ok and right both flip the toggle, stored under "autoplay".
        key("ok");
        assertTrue(prefs().getBoolean("autoplay", false));
        assertTrue(toggle.checked);
        key("right");
        assertFalse(prefs().getBoolean("autoplay", true));
        assertFalse(toggle.checked);

        // The update check made at start has found version 21, so About reports an update.
        assertTrue(text(settings.aboutRow, R.id.value).endsWith("UPDATE AVAILABLE"));
        key("back");
        run(300);
        assertFalse(settings.visible);
        assertEquals(1, activity.focusState);
    }

    @Test
    public void updateCheckShowsBadge() throws Exception {
        start();
        run(1500);
        assertTrue(Host.server.requests.contains("GET /provider/update -> 200"));
        assertEquals(21, prefs().getInt("upd_code", 0));
        // upd_at holds the time of the last check, so it must fall within the last minute.
        assertTrue(System.currentTimeMillis() - prefs().getLong("upd_at", 0) < 60000);
        TextView badge = activity.findViewById(R.id.updateBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("UPDATE AVAILABLE", badge.getText().toString());
    }

    @Test
    public void updateRequiredWithinSixHoursWithoutCheck() throws Exception {
        base();
        // A check five hours ago is recent enough to skip a new one; with newest 21 and minimum
        // 20, this build must update.
        prefs().edit().putLong("upd_at", System.currentTimeMillis() - 5 * 3600000L)
                .putInt("upd_code", 21).putInt("upd_min", 20).commit();
        int mark = Host.server.requests.size();
        start();
        run(800);
        assertFalse(Host.server.requests.subList(mark, Host.server.requests.size()).contains("GET /provider/update -> 200"));
        TextView badge = activity.findViewById(R.id.updateBadge);
        assertEquals("UPDATE REQUIRED", badge.getText().toString());
        openSettings();
        TextView about = activity.settingsPanel.aboutRow.findViewById(R.id.value);
        assertTrue(about.getText().toString().endsWith("UPDATE REQUIRED"));
        // Version 19 is this build: up to date.
        prefs().edit().putInt("upd_code", 19).commit();
        activity.updateBadge();
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(about.getText().toString().endsWith("up to date"));
    }

    @Test
    public void withoutProviderUrlStillLoadsAndTokenFails() throws Exception {
        base();
        // clearProperty returns the old value, put back in finally so later tests still have a
        // provider.
        String provider = System.clearProperty("tv.wellelix.provider");
        try {
            int mark = Host.server.requests.size();
            start();
            run(500);
            // The failed check is stored too, so it waits 6 h.
            assertTrue(prefs().getLong("upd_at", 0) > 0);
            assertEquals(View.GONE, activity.findViewById(R.id.updateBadge).getVisibility());
            type("demo1234");
            key("enter");
            run(500);
            assertEquals("No provider service configured", activity.onboardingPanel.statusText.getText().toString());
            del(8);
            // A URL is taken as it is, whatever the case of its scheme.
            String url = "HTTP" + base().substring(4) + "/playlist.m3u";
            type(url);
            key("enter");
            run(3000);
            assertEquals(url, prefs().getString("playlist", ""));
            assertTrue(screen(), screen().contains("City News"));
            // Every request since the mark must miss the provider paths, since none is configured.
            for (String line : Host.server.requests.subList(mark, Host.server.requests.size())) {
                assertFalse(line, line.contains("/provider/"));
            }
        } finally {
            System.setProperty("tv.wellelix.provider", provider);
        }
    }

    @Test
    public void zoneAndLanguageApplyAtNextStart() throws Exception {
        // Waits until nothing airs or changes day in the next 20 s, so the day label checked below
        // stays the same.
        steady(0, 20_000);
        // Stored before the app starts, so both must take effect at that start.
        prefs().edit().putString("tz", "Asia/Tbilisi").putString("lang", "lt").commit();
        wall("/playlist.m3u");
        assertEquals("lt", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertClock("Asia/Tbilisi");
        key("ok");
        run(800);
        // Ok opens the player and up the guide panel, whose day label is formatted in the stored
        // zone and language.
        key("up");
        run(800);
        SimpleDateFormat day = new SimpleDateFormat("EEE dd.MM", new Locale("lt"));
        day.setTimeZone(TimeZone.getTimeZone("Asia/Tbilisi"));
        assertTrue(activity.epgPanel.dayView.getText().toString(), activity.epgPanel.dayView.getText().toString()
                .endsWith(day.format(new Date(System.currentTimeMillis())).toUpperCase(new Locale("lt"))));
        openSettings();
        // Tbilisi stays at UTC+04:00 all year, so the exact text can be checked.
        assertEquals("Asia/Tbilisi  (UTC+04:00)", text(activity.settingsPanel.timeZoneRow, R.id.value));
        assertEquals("Lietuvių", text(activity.settingsPanel.languageRow, R.id.value));
    }

    void openSettings() throws InterruptedException {
        // The exit menu opens on Cancel; one left reaches Settings.
        key("hold-back");
        key("left");
        key("ok");
        run(300);
    }

    void settingsAndBack(int mode) throws InterruptedException {
        openSettings();
        assertEquals(6, activity.focusState);
        assertTrue(activity.settingsPanel.visible);
        key("back");
        run(300);
        // Closing settings from any of modes 2 to 5 goes to mode 2 with the stage focused; the
        // message names the mode that failed.
        assertEquals("from " + mode, 2, activity.focusState);
        assertSame(activity.stage, activity.getCurrentFocus());
    }

    void del(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each press gets a down and an up event with the same time, and each send runs the
            // looper 20 ms.
            long now = SystemClock.uptimeMillis();
            send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
            send(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
        }
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void assertClock(String zone) {
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        clock.setTimeZone(TimeZone.getTimeZone(zone));
        // Accepts the minute two seconds ago or now, so a minute rolling over between the app's
        // clock update and this check still passes.
        String before = clock.format(new Date(System.currentTimeMillis() - 2000));
        String shown = activity.clockView.getText().toString();
        assertTrue(shown + " in " + zone, shown.equals(before) || shown.equals(clock.format(new Date())));
    }

    static List<String> watch(TextView view) {
        List<String> seen = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Records every text the view takes, in order, including ones replaced before the test
            // can read them.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                seen.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return seen;
    }

    /** As Host.start, without decoders, watching a view's texts from before onStart. */
    List<String> startWatching(int id) throws Exception {
        base();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Splits the lifecycle so the watcher is on the view after create but before start; no
        // decoders are set up, and the Choreographer is not paused.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        List<String> seen = watch(controller.get().findViewById(id));
        activity = controller.start().postCreate(null).resume().visible().get();
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        run(100);
        return seen;
    }
}
