/*
 * Checks the EPG side panel in two ways. The first test drives it with keys in a running activity:
 * OK then up opens the panel on the airing programme, left and right change the day, OK on a past
 * programme requests its archive address and goes fullscreen, and back closes the panel. The
 * second test sets panel fields directly to check how far shiftDay may move for channels with and
 * without catch-up. It then runs EpgResultTask and EpgUpdateTask objects directly to show that
 * results for an old request, a hidden panel or a replaced fetcher are not applied.
 */
package tv.wellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the EPG side panel; its day range and the results it drops. */
public class EpgPanelTest extends Host {
    static final long DAY = 86_400_000L;

    /**
     * Returns the text of the focused view's title child, or null when nothing has focus or the
     * focused view has no title. The checks use it to tell which programme row holds focus.
     */
    String focusedTitle() {
        View focus = activity.getCurrentFocus();
        TextView title = focus == null ? null : focus.findViewById(R.id.title);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void upOpensChannelDayLeftRightChangeDayOkPlaysArchiveBackCloses() throws Exception {
        steady(0, 30_000);
        prefs().edit().putString("playlist", base() + "/playlist.m3u").commit();
        server.requests.clear();
        start();
        // The panel only gets a day list once the guide has programmes and has stopped loading.
        until(() -> activity.channelSource.hasProgrammes && !activity.guideLoading, 8000);
        key("ok");
        run(1500);
        key("up");
        EpgPanel panel = activity.epgPanel;
        long now = activity.epgClient.serverNow();
        // Also waits for the stage animation to end, because keys are dropped while animating is
        // set.
        until(() -> !panel.programs.isEmpty() && focusedTitle() != null && !activity.animating, 3000);
        assertEquals(4, activity.focusState);
        assertTrue(panel.dayView.getText().toString().startsWith("TODAY  ·  "));
        // No programme was chosen before, so EpgResultTask falls back to the one airing at server
        // time.
        Programme airing = panel.programs.stream().filter(p -> p.isAiringAt(now)).findFirst().get();
        assertEquals(airing.title, focusedTitle());
        assertTrue(activity.getCurrentFocus().isActivated());

        key("left");
        // Yesterday has no programme with the earlier choice's start and none airing, so focus
        // falls back to the first row.
        until(() -> panel.dayView.getText().toString().startsWith("YESTERDAY") && !panel.programs.isEmpty()
                && panel.programs.get(0).title.equals(focusedTitle()), 3000);
        Programme first = panel.programs.get(0);
        key("ok");
        run(300);
        // The archive request carries the programme's start and end in epoch seconds, filled into
        // the catch-up template by Provider.archiveUrl.
        assertTrue(server.requests.toString(), server.requests.contains("GET /archive/city.news/index.m3u8?utc="
                + first.start / 1000 + "&utcend=" + first.end / 1000 + " -> 200"));
        assertEquals(2, activity.focusState);
        assertFalse(panel.shown);

        until(() -> !activity.animating, 3000);
        key("up");
        until(() -> !activity.animating, 3000);
        key("right");
        key("right");
        key("right");
        until(() -> !panel.programs.isEmpty() && focusedTitle() != null, 3000);
        // Three presses of right end two days ahead whichever day the panel reopens on. That is
        // the furthest shiftDay allows, as the second test shows.
        assertEquals(TimelineView.startOfDay(now) + 2 * DAY, panel.day);
        key("ok");
        // A programme that has not begun cannot be played, so OK only shows a toast.
        assertEquals("Programme has not started", ShadowToast.getTextOfLatestToast());
        key("back");
        run(600);
        assertEquals(2, activity.focusState);
        assertEquals(View.GONE, panel.root.getVisibility());
        // Back also undoes the stage zoom, so the scale returns to 1.
        assertEquals(1f, activity.stage.getScaleX(), 0.001f);
    }

    @Test
    public void dayRangeFollowsCatchupAndStaleResultsAreDropped() throws Exception {
        steady(0, 10_000);
        start();
        EpgPanel panel = new EpgPanel(activity, activity.panelHost);
        long today = TimelineView.startOfDay(activity.epgClient.serverNow());
        panel.shown = true;
        panel.channel = new Channel("Week", "u1", null, "w", 1, 7, "http://h/{utc}", null, 0, false);
        panel.day = today;
        panel.shiftDay(-7);
        // The expected day is the day start of an instant one hour past the target midnight. A day
        // that is an hour shorter or longer, as around a clock change, still maps to the same day
        // start.
        assertEquals(TimelineView.startOfDay(today - 7 * DAY + 3_600_000L), panel.day);
        panel.shiftDay(-1);
        assertEquals("past the catch-up days", TimelineView.startOfDay(today - 7 * DAY + 3_600_000L), panel.day);
        panel.day = today;
        panel.shiftDay(1);
        // Tomorrow's label keeps the dot separator, while the day after's label has none, as the
        // next check shows.
        assertTrue(panel.dayView.getText().toString().startsWith("TOMORROW  ·  "));
        panel.shiftDay(1);
        assertFalse(panel.dayView.getText().toString().contains("·"));
        panel.shiftDay(1);
        assertEquals("past two days ahead", TimelineView.startOfDay(today + 2 * DAY + 3_600_000L), panel.day);
        // Without catch-up one day back is still allowed, and its programmes are not recorded.
        Channel plain = new Channel("Plain", "u2", null, "p", 2, 0, null, null, 0, false);
        panel.channel = plain;
        panel.day = today;
        panel.shiftDay(-1);
        assertTrue(panel.dayView.getText().toString().startsWith("YESTERDAY  ·  "));
        panel.shiftDay(-1);
        // Without catch-up the second step back is refused, leaving the day at yesterday.
        assertEquals(today - DAY, panel.day);
        activity.tryTune(plain, new Programme("Past", null, today - DAY, today - DAY + 3_600_000L));
        // A past programme on a channel without catch-up is not played; a toast explains why.
        assertEquals("Recording not available", ShadowToast.getTextOfLatestToast());

        // A day result is shown only for the current request of a shown panel.
        long now = activity.epgClient.serverNow();
        List<Programme> list = Arrays.asList(new Programme("A", null, now - 1000, now + 1000));
        // A token one below the current one stands for an older request, so its list is dropped.
        new EpgResultTask(panel, panel.requestToken - 1, 2, list).run();
        assertTrue(panel.programs.isEmpty());
        new EpgResultTask(panel, panel.requestToken, 2, list).run();
        // The current request's list is stored as the same object, not a copy.
        assertSame(list, panel.programs);
        assertEquals(View.GONE, panel.statusView.getVisibility());
        panel.hide();
        // Once hidden, the panel is no longer shown, so even a result with the current token
        // changes nothing.
        new EpgResultTask(panel, panel.requestToken, 2, null).run();
        assertSame(list, panel.programs);
        // Now/next results of a replaced fetcher are dropped; the disk copy never overwrites.
        activity.nowNextJson = null;
        // This fetcher is not activity.epgClient, so its now/next result is dropped.
        new EpgUpdateTask(activity.loadGuideTask, new EpgFetcher(null, "http://h"), false, new JSONObject()).run();
        assertNull(activity.nowNextJson);
        JSONObject fresh = new JSONObject();
        new EpgUpdateTask(activity.loadGuideTask, activity.epgClient, false, fresh).run();
        // The task built with the shorter constructor leaves the fresh network result in place.
        new EpgUpdateTask(activity.loadGuideTask, activity.epgClient, new JSONObject()).run();
        assertSame(fresh, activity.nowNextJson);
    }
}
