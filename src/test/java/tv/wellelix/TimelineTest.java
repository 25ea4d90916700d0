/*
 * Drives the timeline guide from the wall and tests its day range and batch results directly. The
 * first test opens the grid with OK then DOWN. It checks the single day-wide guide request, and
 * key movement across programmes, channels and days. It also checks archive playback of a past
 * programme and the toasts shown for future and unrecorded ones. The second test builds a
 * TimelineView by hand, checks that shiftDay stops at three days each way, and runs
 * ProgramResultTask on made-up batches to see what is stored or marked as having no guide.
 */
package tv.wellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the timeline guide; its day range and the batches it keeps. */
public class TimelineTest extends Host {
    /**
     * One day in milliseconds, used to derive the expected guide window and day starts.
     */
    static final long DAY = 86_400_000L;

    /**
     * Name of the channel on the grid's selected row; rows is indexed by selectedRow.
     */
    String selected(TimelineView tl) {
        return tl.rows.get(tl.selectedRow).channel.name;
    }

    @Test
    public void downOpensGridLoadsBatchesKeysMoveAndTune() throws Exception {
        steady(0, 60_000);
        prefs().edit().putString("playlist", base() + "/playlist-json.m3u").commit();
        // Clearing the log first lets the guide request below be counted exactly once.
        server.requests.clear();
        start();
        until(() -> activity.nowNextJson != null, 6000);
        key("ok");
        run(1500);
        key("down");
        TimelineView tl = activity.epgGrid;
        // Here activity.shelves.prefs holds the loaded Playlist, so its channels map gives the
        // Channel by key.
        Channel city = ((Playlist) activity.shelves.prefs).channels.get("city.news");
        until(() -> tl.programsFor(city) != null, 4000);
        assertEquals(5, activity.focusState);
        assertEquals("City News", selected(tl));
        long now = activity.epgClient.serverNow();
        long day = TimelineView.startOfDay(now);
        // One batch asks for the whole of today, from startOfDay(now) to one DAY later, for all
        // six keyed channels in playlist order with lean=1; a second fetch would make the count 2.
        assertEquals(1, GuideTest.count("GET /epg/guide?from=" + day + "&to=" + (day + DAY)
                + "&channels=city.news,world24,cinema.one,classic.movies,action.max,jazz.lounge&lean=1 -> 200"));
        String retro = base() + "/live/retro/index.m3u8";
        // The retro channel is keyed by its stream address, and after the batch that key sits in
        // noGuideKeys.
        assertTrue(tl.noGuideKeys.contains(tl.cacheKey(retro)));
        float x = tl.timeToX(now);
        // Now lies right of the channel-name sidebar and inside the view, so today's grid shows
        // the current time.
        assertTrue(x > tl.sidebarWidth && x < tl.getWidth());

        // RIGHT steps to the next programme; on the day's last one, LEFT to the one before.
        List<Programme> list = tl.programsFor(city);
        // step picks a neighbour that exists: with 10 programmes and the airing one at index 9,
        // step is -1, LEFT is sent and focusTime must equal the start of index 8; otherwise RIGHT
        // goes to index airing+1.
        int airing = list.indexOf(tl.programAtFocus()), step = airing + 1 < list.size() ? 1 : -1;
        key(step > 0 ? "right" : "left");
        assertEquals(list.get(airing + step).start, tl.focusTime);
        key("down");
        assertEquals("World 24", selected(tl));
        // Two UPs from World 24 pass City News and reach the day header, where LEFT steps
        // dayOffset back to yesterday.
        key("up");
        key("up");
        assertTrue(tl.headerFocused);
        key("left");
        assertEquals(-1, tl.dayOffset);
        key("down");
        assertFalse(tl.headerFocused);
        // Wait for yesterday's City News batch before reading the focused programme.
        until(() -> tl.programsFor(city) != null, 3000);
        Programme past = tl.programAtFocus();
        key("ok");
        run(300);
        // OK on a past programme requests the archive with its bounds in seconds: a programme from
        // 3,600,000 to 7,200,000 ms gives utc=3600&utcend=7200. Playback then goes full screen
        // (focusState 2) and the grid is hidden.
        assertTrue(server.requests.toString(), server.requests.contains("GET /archive/city.news/index.m3u8?utc="
                + past.start / 1000 + "&utcend=" + past.end / 1000 + " -> 200"));
        assertEquals(2, activity.focusState);
        assertFalse(tl.shown);

        key("guide");
        // Reopening the guide starts back at today.
        assertEquals(0, tl.dayOffset);
        key("ch+");
        until(() -> tl.programsFor(city) != null, 3000);
        // CH+ moves one day ahead, so dayStart is today's start plus DAY.
        assertEquals(day + DAY, tl.dayStart);
        key("ok");
        // Tomorrow's programmes have not begun, so OK only shows a toast.
        assertEquals("Programme has not started", ShadowToast.getTextOfLatestToast());
        // At the day's first programme LEFT goes on to the previous day's last minute.
        key("ch-");
        until(() -> tl.programsFor(city) != null, 3000);
        // Setting focusTime to midnight puts focus on the day's first programme; LEFT then lands
        // one minute before midnight, on the previous day at offset -1.
        tl.focusTime = day;
        key("left");
        assertEquals(-1, tl.dayOffset);
        assertEquals(day - 60000, tl.focusTime);
        key("ch+");
        key("down");
        key("down");
        key("down");
        // From City News, three DOWNs pass World 24 and Cinema One to reach Classic Movies.
        assertEquals("Classic Movies", selected(tl));
        // The day before at this time is past at any hour.
        key("ch-");
        Channel classic = ((Playlist) activity.shelves.prefs).channels.get("classic.movies");
        until(() -> tl.programsFor(classic) != null, 3000);
        key("ok");
        // This past programme on Classic Movies cannot be played back, so OK gives a toast instead
        // of an archive request.
        assertEquals("Recording not available", ShadowToast.getTextOfLatestToast());
        key("up");
        key("up");
        key("up");
        // Back on today's City News row, OK on the airing programme plays live, which leaves
        // currentProgramme null.
        key("ch+");
        key("ok");
        run(300);
        assertEquals(2, activity.focusState);
        assertNull(activity.currentProgramme);
        key("down");
        // From full screen DOWN opens the grid again (focusState 5), MENU returns to playback, and
        // GUIDE then BACK closes the grid with playback still in focus.
        assertEquals(5, activity.focusState);
        key("menu");
        assertEquals(2, activity.focusState);
        key("guide");
        key("back");
        assertEquals(2, activity.focusState);
        assertFalse(tl.shown);
    }

    @Test
    public void dayRangeIsThreeDaysEachWayAndBatchesWithoutListShowNoGuide() throws Exception {
        steady(0, 10_000);
        start();
        TimelineView tl = new TimelineView(activity, activity.overlayHost);
        long now = activity.epgClient.serverNow();
        tl.dayStart = TimelineView.startOfDay(now);
        tl.focusTime = tl.dayStart + 5 * 3_600_000L;
        long today = tl.dayStart;
        // shiftDay stops at three days back: -3 then -1 keeps dayOffset at -3.
        tl.shiftDay(-3);
        tl.shiftDay(-1);
        assertEquals(-3, tl.dayOffset);
        // The expected start is taken one hour into that day, so a day that is not exactly DAY
        // long still maps to the same midnight; focusTime keeps its five-hour offset from
        // dayStart.
        assertEquals(TimelineView.startOfDay(today - 3 * DAY + 3_600_000L), tl.dayStart);
        assertEquals(tl.dayStart + 5 * 3_600_000L, tl.focusTime);
        // +6 from -3 reaches +3, and a further +1 stays there.
        tl.shiftDay(6);
        tl.shiftDay(1);
        assertEquals(3, tl.dayOffset);
        // Returning to offset 0 puts focus back on the current time, not on the kept five-hour
        // offset.
        tl.shiftDay(-3);
        assertEquals(now, tl.focusTime, 1000);

        // A batch stores lists, marks channels without one, and a failed batch marks all.
        Channel a = new Channel("A", "ua", null, "a", 1, 0, null, null, 0, false);
        // A pending entry for key a on this day, which the finished batch must clear.
        tl.visitedKeys.add("a|" + tl.dayStart);
        LinkedHashMap<String, List<Programme>> result = new LinkedHashMap<>();
        result.put("a", new ArrayList<>());
        // An empty list is stored as an empty guide for a, while a null entry marks ub as having
        // no guide.
        result.put("ub", null);
        new ProgramResultTask(tl, new ArrayList<>(Arrays.asList("a", "ub")), tl.dayStart, result).run();
        assertTrue(tl.visitedKeys.isEmpty());
        assertTrue(tl.programsFor(a).isEmpty());
        assertTrue(tl.noGuideKeys.contains(tl.cacheKey("ub")));
        // A null result for the whole batch marks every requested key, here c, as having no guide.
        new ProgramResultTask(tl, new ArrayList<>(Arrays.asList("c")), tl.dayStart, null).run();
        assertTrue(tl.noGuideKeys.contains(tl.cacheKey("c")));
    }
}
