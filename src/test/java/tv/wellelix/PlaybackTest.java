/*
 * Robolectric tests that drive the activity through key presses and direct calls, then check its
 * views, player, request log and seek state. Most tests start with wall(), which loads a playlist
 * and waits for guide data, and then watch(), which enlarges the stage. Playback, animations and
 * fetches finish asynchronously, so the tests poll with until() instead of asserting at once. The
 * last tests call Provider, PlayerEventListener, SeekWindow, seekHudTask and finishSeek directly
 * with built programmes and times, to pin the catch-up window, archive address filling, retry
 * backoff and the 15 s live threshold. The host server's request log shows which stream, archive,
 * guide and thumbnail addresses were actually fetched.
 */
package tv.wellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Jobs 6, 7, 8, 9 and 19: watching, zapping, playback states and errors, timeshift seek, clock and
 * periodic refreshes; then the rules they rest on.
 */
public class PlaybackTest extends Host {
    /**
     * Status prefix shown while a stream fails; the tests append the wait in seconds and "s", e.g.
     * DOWN + "3s" after a first failure.
     */
    static final String DOWN = "STREAM IS DOWN  ·  no signal  ·  retrying in ";

    /**
     * Starts on the sample playlist and waits for the wall, with the guide's now/next (XMLTV); the
     * programmes on air began a minute ago or more (a seek back stays in them) and stay on a minute.
     */
    void wall() throws Exception {
        steady(60_000, 60_000);
        wall("/playlist.m3u");
        // Guide data has arrived once the focused card's channel has a current or next programme;
        // this assumes focus rests on a CardView after the wall loads.
        until(() -> activity.nowOrNext(((CardView) activity.getCurrentFocus()).channel) != null, 10000);
    }

    /** OK, then waits for the stage to have grown (keys are dropped while it animates). */
    void watch() throws Exception {
        key("ok");
        // Both conditions are needed, because animating can be false before the chrome has
        // appeared.
        until(() -> !activity.animating && activity.chromeShown, 3000);
    }

    String text(View view) {
        // Hidden views read as an empty string, so asserting "" passes both for a hidden view and
        // for a visible one with blank text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void okPlaysCardFullScreenWithChromeAndBackShrinksOntoCard() throws Exception {
        wall();
        CardView card = (CardView) activity.getCurrentFocus();
        // A one-element array lets the anonymous listener set the flag, since it can only capture
        // effectively final locals.
        boolean[] buffering = {false};
        // Told after the app's own listener: the indicator is up while the player buffers.
        activity.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The |= latches the flag, so a later change to READY with the indicator gone does
                // not clear it.
                buffering[0] |= state == Player.STATE_BUFFERING && activity.tuningView.getVisibility() == View.VISIBLE;
            }
        });
        key("ok");
        assertEquals(2, activity.focusState);
        assertEquals(activity.stage, activity.getCurrentFocus());
        until(() -> activity.chromeShown, 3000);
        // Taken when the chrome first shows, so the chrome can later be checked to have stayed up
        // about 5 s; 4980 leaves 20 ms of slack.
        long shownAt = SystemClock.uptimeMillis();
        until(() -> activity.player.getPlaybackState() == Player.STATE_READY, 10000);
        assertTrue("buffering indicator shown", buffering[0]);
        assertEquals(View.GONE, activity.tuningView.getVisibility());
        assertTrue(server.requests.contains("GET /live/city.news/index.m3u8 -> 200"));
        assertEquals(activity.screenRect(), activity.stageRect());

        Programme show = activity.nowOrNext(card.channel);
        assertEquals("City News", text(activity.barChannel));
        assertEquals(show.title + " · " + activity.formatTime(show.start) + "–" + activity.formatTime(show.end),
                text(activity.barProgramme));
        assertTrue(text(activity.barClock).matches("\\d\\d:\\d\\d"));
        assertEquals("LIVE", text(activity.liveTag));
        assertEquals("■ ON AIR", text(activity.onAirTag));
        // Expected progress is the elapsed share of the programme: one that started 60 s ago and
        // ends in 60 s gives 60/120 = 0.5.
        float expected = (float) (activity.epgClient.serverNow() - show.start) / (show.end - show.start);
        assertEquals(expected, activity.progressLine.progress, 0.01f);
        // The chrome fades in to alpha 1, hides on its own after the timeout, then fades out to
        // alpha 0.
        until(() -> activity.chrome.getAlpha() == 1f, 1000);
        until(() -> !activity.chromeShown, 6000);
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 4980);
        until(() -> activity.chrome.getAlpha() == 0f, 1000);

        key("back");
        until(() -> !activity.animating, 2000);
        assertEquals(1, activity.focusState);
        assertEquals(card, activity.getCurrentFocus());
        assertTrue("keeps playing in the card", activity.previewPlaying && activity.currentUrl != null);
        assertEquals(activity.cardRect(card), activity.stageRect());
    }

    @Test
    public void leftRightAndChannelKeysStepThroughShelfWrapping() throws Exception {
        wall();
        key("down");
        watch();
        assertEquals("Cinema One", text(activity.barChannel));
        // Starting on Cinema One, the first card of its shelf: LEFT wraps to the last card, Action
        // Max; CH+ wraps forward to Cinema One; RIGHT moves to Classic Movies; CH- steps back to
        // Cinema One.
        String[][] steps = {{"left", "Action Max"}, {"ch+", "Cinema One"}, {"right", "Classic Movies"}, {"ch-", "Cinema One"}};
        for (String[] step : steps) {
            key(step[0]);
            // The key name is the failure message, so a failing step says which key it was.
            assertEquals(step[0], step[1], text(activity.barChannel));
            assertEquals(step[1], activity.currentChannel.name);
            assertEquals(activity.currentChannel.url, activity.currentUrl);
            assertTrue(activity.chromeShown);
        }
    }

    @Test
    public void deadStreamRetriesWithBackoffAndDeadRecordingStops() throws Exception {
        wall();
        // Down, right, right reaches Action Max, whose stream fails.
        key("down");
        key("right");
        key("right");
        watch();
        assertEquals("Action Max", activity.currentChannel.name);
        // The first failure announces a 3 s wait, and the buffering indicator is hidden meanwhile.
        until(() -> text(activity.stageStatus).equals(DOWN + "3s"), 10000);
        assertEquals(View.GONE, activity.tuningView.getVisibility());
        // Records each distinct status in the order seen while polling, so a failure message shows
        // the whole sequence, including the reconnect notice between the 3 s and 6 s waits.
        Set<String> seen = new LinkedHashSet<>();
        until(() -> {
            seen.add(text(activity.stageStatus));
            return text(activity.stageStatus).equals(DOWN + "6s");
        }, 12000);
        assertTrue(seen.toString(), seen.contains("RECONNECTING  ·  attempt 1"));

        // PLAY/PAUSE retries at once, counting from the first attempt again.
        int before = server.requests.size();
        // Only requests made after this key press are searched, so the 404 proves a fresh attempt
        // rather than the earlier ones.
        key("playpause");
        assertEquals("RECONNECTING  ·  attempt 1", text(activity.stageStatus));
        until(() -> server.requests.subList(before, server.requests.size()).contains("GET /down/ch.m3u8 -> 404"), 3000);

        // The recording's 404 is final: no retry is scheduled.
        key("rew");
        // The message shows the actual address if it is not an archive address with a utc
        // parameter.
        assertTrue(activity.currentUrl, activity.currentUrl.contains("/down/archive.m3u8?utc="));
        until(() -> text(activity.stageStatus).equals("RECORDING NOT AVAILABLE"), 10000);
        // No reconnect callback is pending on the handler, so nothing retries the missing
        // recording.
        assertFalse(activity.handler.hasCallbacks(activity.reconnectTask));
    }

    @Test
    public void recordingEndReturnsToLiveOrShowsEndOfRecording() throws Exception {
        wall();
        watch();
        Channel news = activity.currentChannel;
        // Archive from 30 s back to now, of the programme on air: its end returns to live.
        key("rew");
        assertTrue(activity.currentProgramme != null && activity.currentUrl.contains("/archive/"));
        // The rewind starts an archive of the programme on air; playing it to its end drops
        // currentProgramme and plays the live address again.
        playToEnd();
        until(() -> activity.currentProgramme == null, 3000);
        assertEquals(news.url, activity.currentUrl);

        // A programme that ended before now stops at its end.
        long now = activity.epgClient.serverNow();
        // A six-second programme that ended three seconds ago, so its archive cannot run on into
        // live.
        activity.tuneNow(news, new Programme("Short", "", now - 9000, now - 3000));
        playToEnd();
        until(() -> text(activity.stageStatus).equals("END OF RECORDING  ·  ↓ BACK TO LIVE"), 3000);
        key("down");
        assertNull(activity.currentProgramme);
        assertEquals(news.url, activity.currentUrl);
        assertEquals("LIVE", text(activity.liveTag));
    }

    /** Waits for the recording to play, then seeks to just before its end (as if watched through). */
    void playToEnd() throws InterruptedException {
        until(() -> activity.player.getPlaybackState() == Player.STATE_READY, 10000);
        // Lands 300 ms before the end so the player reaches its ended state almost at once.
        activity.player.seekTo(activity.player.getDuration() - 300);
    }

    @Test
    public void retryBackoffDoublesToCapAndBehindLiveWindowRetriesThrice() throws Exception {
        // Uses start() rather than wall(), and the listener is built directly, so errors are fed
        // in without a real stream.
        start();
        PlayerEventListener events = new PlayerEventListener(activity);
        PlaybackException failed = new PlaybackException("down", new IOException(),
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        // Expected waits for attempts 0 to 4: 3 s doubling per attempt to 6 and 12, then capped at
        // 24.
        int[] waits = {3, 6, 12, 24, 24};
        for (int i = 0; i < waits.length; i++) {
            // Setting the attempt count before each call fixes which step of the backoff is
            // checked, independent of any count kept by the listener.
            activity.reconnectAttempts = i;
            events.onPlayerError(failed);
            assertEquals(DOWN + waits[i] + "s", text(activity.stageStatus));
        }
        // Clears the status and counter so the behind-live checks start from a fresh state.
        activity.setStageStatus(null);
        activity.reconnectAttempts = 0;
        PlaybackException behind = new PlaybackException("behind", new BehindLiveWindowException(),
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW);
        // The first three behind-live errors leave no status shown; the fourth is reported like
        // any outage, with the 3 s wait.
        for (int i = 0; i < 3; i++) {
            events.onPlayerError(behind);
            assertEquals("", text(activity.stageStatus));
        }
        events.onPlayerError(behind);
        assertEquals(DOWN + "3s", text(activity.stageStatus));
    }

    @Test
    public void clockThumbnailsNowNextAndChromeProgressRefresh() throws Exception {
        // The looper runs 60 s ahead below: what airs must stay on air past that.
        steady(0, 120_000);
        wall("/playlist-json.m3u");
        // A placeholder, so matching the formatted server time afterwards proves a tick rewrote
        // the clock.
        activity.clockView.setText("--:--");
        int before = server.requests.size();
        // 60 s pass on the looper clock: the clock ticks every 10 s, now/next is fetched every 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(activity.formatTime(activity.epgClient.serverNow()), text(activity.clockView));
        // The trailing space in the prefix matches the /epg/now path itself and not longer paths
        // that begin the same way.
        until(() -> server.requests.subList(before, server.requests.size()).stream().anyMatch(r -> r.startsWith("GET /epg/now ")), 3000);
        until(() -> activity.nowNextJson != null, 1000);

        // The live thumbnail's slot (10 s on the wall clock) changes: the card reloads it.
        CardView card = (CardView) activity.getCurrentFocus();
        long slot = card.lastThumbKey;
        // Up to 16 s: one 10 s slot plus room for the card to notice it.
        until(() -> card.lastThumbKey != slot, 16000);
        // The reload carries the new slot key as its t parameter and must succeed.
        until(() -> server.requests.contains("GET /thumbs/1-city.news.png?t=" + card.lastThumbKey + " -> 200"), 3000);

        watch();
        until(() -> activity.player.isPlaying(), 10000);
        float progress = activity.progressLine.progress;
        // Over a second of playback must move the progress line forward.
        run(1100);
        assertTrue(activity.progressLine.progress > progress);
    }

    /** Presses a key down without letting go. */
    KeyEvent press(int code) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the repeat count is zero, as for a first
        // press.
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        send(down);
        return down;
    }

    void release(KeyEvent down) throws InterruptedException {
        // Built from the same down event so the down time matches; the event time is now and the
        // repeat count zero.
        send(KeyEvent.changeTimeRepeat(KeyEvent.changeAction(down, KeyEvent.ACTION_UP), SystemClock.uptimeMillis(), 0));
    }

    @Test
    public void rewindHoldSeeksIntoArchiveAndBackCancelsForwardReturnsLive() throws Exception {
        wall();
        watch();
        Channel news = activity.currentChannel;
        Programme show = activity.nowOrNext(news);
        long now = activity.epgClient.serverNow();
        KeyEvent rew = press(KeyEvent.KEYCODE_MEDIA_REWIND);
        String hud = text(activity.seekHud);
        // The HUD has three lines: offset back, target time with programme title, and the hint;
        // the title is quoted so its characters match literally.
        assertTrue(hud, hud.matches("−00:\\d\\d\n\\d\\d:\\d\\d  ·  " + java.util.regex.Pattern.quote(show.title) + "\nRELEASE TO SEEK  ·  BACK TO CANCEL"));
        // The first step is 30 s unless the programme began less than 31 s ago, in which case it
        // is clamped to the programme start.
        assertTrue(hud, now - show.start < 31_000 || hud.startsWith("−00:30\n"));
        // Holding ramps the step (clamped at the programme start).
        run(1000);
        SeekWindow seek = activity.seekState;
        // After a one-second hold the step has grown past 35 s back, unless clamped to the lower
        // bound.
        assertTrue(seek.seekStep <= -35_000 || seek.seekStep == seek.lowerBound - seek.position);
        assertEquals(activity.seekLabel(seek), text(activity.seekHud));
        key("back");
        // BACK during the hold cancels, so the later release leaves live playback untouched.
        release(rew);
        assertEquals(View.GONE, activity.seekHud.getVisibility());
        assertNull(activity.currentProgramme);
        assertEquals(news.url, activity.currentUrl);

        // Release seeks: archive from that moment to now.
        rew = press(KeyEvent.KEYCODE_MEDIA_REWIND);
        run(500);
        // Target in seconds: position plus the rounded step, which the archive address must carry
        // as utc.
        long utc = (Math.round(activity.seekState.seekStep) + activity.seekState.position) / 1000;
        release(rew);
        assertEquals(show, activity.currentProgramme);
        // Strips everything up to utcend=, leaving only the end value, which must lie within 2 s
        // of now.
        String end = activity.currentUrl.replaceFirst(".*/archive/city\\.news/index\\.m3u8\\?utc=" + utc + "&utcend=", "");
        assertEquals(activity.epgClient.serverNow() / 1000, Long.parseLong(end), 2);
        until(() -> server.requests.contains("GET /archive/city.news/index.m3u8?utc=" + utc + "&utcend=" + end + " -> 200"), 3000);
        assertEquals("ARCHIVE", text(activity.liveTag));
        assertEquals("▶ REPLAY", text(activity.onAirTag));

        // RIGHT while archive plays seeks forward: within 15 s of now is live again.
        key("right");
        assertNull(activity.currentProgramme);
        assertEquals(news.url, activity.currentUrl);
        assertEquals("LIVE", text(activity.liveTag));

        // A channel without catch-up opens no seek.
        key("back");
        // Back to the wall, then down and right to Classic Movies, a channel that allows no
        // catch-up.
        until(() -> !activity.animating, 2000);
        key("down");
        key("right");
        watch();
        assertEquals("Classic Movies", activity.currentChannel.name);
        key("rew");
        assertEquals(View.GONE, activity.seekHud.getVisibility());
        assertEquals(activity.currentChannel.url, activity.currentUrl);
    }

    static Channel channel(int days, String source) {
        // Only the catch-up days and the archive source vary; every other field is fixed.
        return new Channel("C", "http://h/live.m3u8", null, "c", 1, days, source, null, 0, false);
    }

    @Test
    public void catchUpAllowedForStartedProgrammeWithinDaysAndArchiveAddressFilled() {
        // Times are in milliseconds; archive addresses use seconds, so now becomes 1700000000 and
        // now plus an hour 1700003600.
        long now = 1_700_000_000_000L, hour = 3_600_000L, day = 24 * hour;
        Channel week = channel(7, "http://h/a?utc={utc}&utcend={utcend}&d={duration}");
        assertTrue(Provider.canReplay(week, new Programme("On air", "", now - hour, now + hour), now));
        // Started seven days minus an hour ago, so still inside a seven-day window; the next one
        // ended exactly seven days ago and is outside it.
        assertTrue(Provider.canReplay(week, new Programme("Old", "", now - 7 * day + hour, now - 7 * day + 2 * hour), now));
        assertFalse(Provider.canReplay(week, new Programme("Too old", "", now - 7 * day - hour, now - 7 * day), now));
        assertFalse(Provider.canReplay(week, new Programme("Later", "", now + hour, now + 2 * hour), now));
        // Zero catch-up days, or no archive source, rules out replay even for a programme on air.
        assertFalse(Provider.canReplay(channel(0, "http://h/a?utc={utc}"), new Programme("On air", "", now - hour, now + hour), now));
        assertFalse(Provider.canReplay(channel(7, null), new Programme("On air", "", now - hour, now + hour), now));
        assertEquals("http://h/a?utc=1700000000&utcend=1700003600&d=3600", Provider.archiveUrl(week, now, now + hour));
        assertNull(Provider.archiveUrl(channel(7, null), now, now + hour));
    }

    @Test
    public void seekWithin15sOfNowOnAiringProgrammeGoesLiveAndStepStaysInProgramme() throws Exception {
        wall("/playlist.m3u");
        Channel news = ((CardView) activity.getCurrentFocus()).channel;
        long now = activity.epgClient.serverNow(), t = SystemClock.uptimeMillis();
        Programme airing = new Programme("Airing", "", now - 600_000, now + 600_000);
        activity.tuneNow(news, airing);
        // 16 s behind now is an archive seek; 14 s behind is live.
        activity.seekState = new SeekWindow(now - 16_000, airing.start, now, t, true);
        // A zero step makes the target the window position itself.
        activity.seekState.seekStep = 0;
        assertTrue(activity.seekLabel(activity.seekState).contains("\n" + activity.formatTime(now - 16_000) + "  ·  Airing\n"));
        activity.finishSeek(false);
        assertEquals(airing, activity.currentProgramme);
        assertTrue(activity.currentUrl, activity.currentUrl.contains("utc=" + (now - 16_000) / 1000 + "&"));
        activity.seekState = new SeekWindow(now - 14_000, airing.start, now, t, true);
        activity.seekState.seekStep = 0;
        assertTrue(activity.seekLabel(activity.seekState).contains("\nLIVE  ·  Airing\n"));
        activity.finishSeek(false);
        assertNull(activity.currentProgramme);
        assertEquals(news.url, activity.currentUrl);
        // A programme that has ended is never live.
        Programme ended = new Programme("Ended", "", now - 600_000, now - 1000);
        activity.tuneNow(news, ended);
        // The target is only 5 s behind now, yet the programme has already ended, so it stays an
        // archive.
        activity.seekState = new SeekWindow(now - 5000, ended.start, ended.end, t, true);
        activity.seekState.seekStep = 0;
        activity.finishSeek(false);
        assertEquals(ended, activity.currentProgramme);

        // The first step is 30 s, clamped to the programme start.
        assertEquals(-10_000, new SeekWindow(now, now - 10_000, now, t, false).seekStep, 0);
        // Held 1 s the step ramps to 40.2 s; held 10 s it stops at the programme start or now.
        activity.seekState = new SeekWindow(now, now - 3_600_000, now, SystemClock.uptimeMillis() - 1000, false);
        activity.seekHudTask.run();
        // After a one-second hold the step has grown from 30 s to about 40.167 s, shown on the HUD
        // as −00:40.
        assertEquals(-40_167, activity.seekState.seekStep, 1);
        assertTrue(activity.seekHud.getText().toString().startsWith("−00:40\n"));
        // Held 10 s with the lower bound 60 s back, the step stops at −60 000.
        activity.seekState = new SeekWindow(now, now - 60_000, now, t - 10_000, false);
        activity.seekHudTask.run();
        assertEquals(-60_000, activity.seekState.seekStep, 0);
        // Position 20 s behind now with the window's last flag set: the step goes forward and
        // stops at now, +20 000.
        activity.seekState = new SeekWindow(now - 20_000, now - 3_600_000, now, t - 10_000, true);
        activity.seekHudTask.run();
        assertEquals(20_000, activity.seekState.seekStep, 0);
        // Hides the HUD that the direct seekHudTask runs showed.
        activity.hideSeekHud();
    }
}
