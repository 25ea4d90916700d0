/*
 * Checks the XMLTV guide and the JSON guide service. Some tests run the app: they load a playlist
 * and guide, record the status pill text and toasts, and read card text from screen() dumps.
 * Others call GuideDatabase and EpgFetcher directly with XML or JSON built in the test, checking
 * time parsing, name normalising, filtering by time window, guide id resolution and now/next
 * pairs. They also check entity decoding, parsing of parallel arrays and ETag revalidation.
 * Request checks match fragments of server log entries shaped as "GET path -> status".
 */
package tv.wellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 (XMLTV guide) and 17 (JSON guide service), and the rules they rest on. */
public class GuideTest extends Host {
    static final long HOUR = 3_600_000L;

    /**
     * Counts the logged requests that contain the fragment, working on a copy of the log so the
     * stream reads a fixed snapshot.
     */
    static long count(String part) {
        return new ArrayList<>(server.requests).stream().filter(r -> r.contains(part)).count();
    }

    /** The text on the line after "  name: NAME" of the screen. */
    String nowOnCard(String name) {
        List<String> lines = Arrays.asList(screen().split("\n"));
        int i = lines.indexOf("  name: " + name);
        // The seven characters skipped are the "  now: " prefix. The result is null when the name
        // is missing, is the last line, or is not followed by a now line.
        return i >= 0 && i + 1 < lines.size() && lines.get(i + 1).startsWith("  now: ") ? lines.get(i + 1).substring(7) : null;
    }

    @Test
    public void xmltvGuideLoadsWithPillAndToastAndFillsCards() throws Exception {
        steady(0, 30_000);
        start();
        server.requests.clear();
        List<String> pill = new ArrayList<>();
        TextView label = activity.findViewById(R.id.guideStatusText);
        // Every text set on the pill is recorded, so its first text can be checked even if later
        // ones pass quickly.
        label.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { pill.add(s.toString()); }
        });
        type(base() + "/playlist.m3u");
        key("down");
        key("ok");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Guide updated"), 8000);
        // The toast counts the seven playlist channels and the database's programme total.
        assertEquals("Guide updated  ·  7 channels, " + activity.channelSource.programmeCount + " programmes",
                ShadowToast.getTextOfLatestToast());
        // The loader's later texts may pass between two frames; they are mapped in the rule test.
        assertEquals("GUIDE  ·  STARTING", pill.get(0));
        run(500);
        assertEquals(View.GONE, activity.findViewById(R.id.guideStatus).getVisibility());
        // The guide was downloaded exactly once.
        assertEquals(1, count("GET /guide.xml.gz -> 200"));
        // Cards show what airs now, by tvg-id and (Retro Rock HD has none) by display name.
        long now = System.currentTimeMillis();
        // A one-millisecond window starting now returns the programme airing now, which is the one
        // the card must show.
        String retro = ((Programme) activity.channelSource.queryProgrammes("retro.rock", now, now + 1).get(0)).title;
        String news = ((Programme) activity.channelSource.queryProgrammes("city.news", now, now + 1).get(0)).title;
        until(() -> retro.equals(nowOnCard("Retro Rock HD")) && news.equals(nowOnCard("City News")), 6000);
    }

    @Test
    public void xmltvRefreshesAfter12HoursOnNewAddressOrForceAndToastsFailure() throws Exception {
        prefs().edit().putString("playlist", base() + "/playlist.m3u").commit();
        server.requests.clear();
        start();
        until(() -> activity.channelSource.hasProgrammes && !activity.guideLoading, 8000);
        assertEquals(1, count("/guide.xml.gz"));
        activity.refreshEpg(false);
        run(300);
        // Within 12 hours of updatedTime a refresh that is not forced downloads nothing.
        assertEquals("fetched again within 12 h", 1, count("/guide.xml.gz"));
        // Moving updatedTime back 13 hours makes the guide stale, so the next plain refresh
        // downloads it again.
        activity.channelSource.updatedTime -= 13 * HOUR;
        activity.refreshEpg(false);
        until(() -> count("/guide.xml.gz") == 2 && !activity.guideLoading, 5000);
        // A forced refresh downloads even though the guide was just updated.
        activity.refreshEpg(true);
        until(() -> count("/guide.xml.gz") == 3 && !activity.guideLoading, 5000);
        // A new guide address triggers a download without forcing. Here it fails with a 404, which
        // is toasted, and the earlier programmes stay.
        prefs().edit().putString("epg", base() + "/missing.xml").commit();
        activity.refreshEpg(false);
        until(() -> !activity.guideLoading, 5000);
        assertEquals("Guide download failed: HTTP 404", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.channelSource.hasProgrammes);
        // The pill maps the loader's texts (the stand-in's guide is too small for a parse step).
        activity.guideLoading = true;
        TextView label = activity.findViewById(R.id.guideStatusText);
        String[][] map = {{"Downloading guide", "DOWNLOADING"}, {"Parsing guide  ·  12000 programmes", "PARSING  12000"},
            {"Indexing guide", "INDEXING"}};
        // Each loader text is fed straight to updateGuideStatus; for example, "Parsing guide  ·
        // 12000 programmes" becomes "GUIDE  ·  PARSING  12000".
        for (String[] m : map) {
            activity.guideStatus = m[0];
            activity.updateGuideStatus();
            assertEquals("GUIDE  ·  " + m[1], label.getText().toString());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guideStatus).getVisibility());
    }

    @Test
    public void xmltvTimesFilteringNamesAndNowNext() throws Exception {
        assertEquals(1797408000000L, GuideDatabase.parseTime("20261216080000 +0000"));
        // An offset of +0130 is 90 minutes ahead of UTC, so the UTC instant is 5,400,000 ms
        // earlier. An offset of -0500 makes it five hours later, and a time with no offset is read
        // as UTC.
        assertEquals(1797408000000L - 5400_000L, GuideDatabase.parseTime("20261216080000 +0130"));
        assertEquals(1797408000000L + 5 * HOUR, GuideDatabase.parseTime("20261216080000 -0500"));
        assertEquals(1797408000000L, GuideDatabase.parseTime("20261216080000"));
        assertEquals(951782400000L, GuideDatabase.parseTime("20000229000000 +0000"));
        // Text that does not parse, and null, both give 0.
        assertEquals(0, GuideDatabase.parseTime("abc"));
        assertEquals(0, GuideDatabase.parseTime(null));
        // Going by these cases, names are lowercased, spaces are removed and a trailing HD or FHD
        // is dropped.
        assertEquals("skysports1", GuideDatabase.normalizeName("Sky Sports 1 FHD"));
        assertEquals("retrorock", GuideDatabase.normalizeName("Retro Rock HD"));

        long now = System.currentTimeMillis();
        String desc = new String(new char[450]).replace('\0', 'd');
        // Channel a has a programme airing now, the next one, one that ended about 15 days ago,
        // one 9 days ahead and one of zero length. Channel b's programme has its sub-title before
        // its title, and one programme has no channel attribute.
        String xml = "<?xml version=\"1.0\"?><tv>"
                + "<channel id=\"a\"><display-name>Alpha One</display-name></channel>"
                + "<channel id=\"b\"><display-name>Beta</display-name></channel>"
                + prog("a", now - HOUR, now + HOUR, "<title>Now A</title><sub-title>Part 2</sub-title><desc>" + desc + "</desc>")
                + prog("a", now + HOUR, now + 2 * HOUR, "<title>Next A</title>")
                + prog("a", now - 16 * 24 * HOUR, now - 15 * 24 * HOUR - HOUR, "<title>Too old</title>")
                + prog("a", now + 9 * 24 * HOUR, now + 9 * 24 * HOUR + HOUR, "<title>Too far</title>")
                + prog("a", now + 3 * HOUR, now + 3 * HOUR, "<title>Empty</title>")
                + prog("b", now - HOUR, now + HOUR, "<sub-title>Lost</sub-title><title>Beta now</title>")
                + "<programme start=\"20261216080000 +0000\" stop=\"20261216090000 +0000\"><title>No channel</title></programme>"
                + "</tv>";
        GuideDatabase db = new GuideDatabase(RuntimeEnvironment.getApplication());
        List<String> statuses = new ArrayList<>();
        db.parseXmltv(new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), "u", statuses::add);
        db.loadMeta();
        // Parsing from a stream reports only the index step, then null when finished.
        assertEquals(Arrays.asList("Indexing guide", null), statuses);
        // Only Now A, Next A and Beta now are kept. The old, far-ahead, zero-length and
        // channel-less programmes are left out.
        assertEquals(3, db.programmeCount);
        assertEquals(2, db.channelCount);
        ArrayList<Programme> a = db.queryProgrammes("a", now - 20 * 24 * HOUR, now + 20 * 24 * HOUR);
        assertEquals(2, a.size());
        // The sub-title is joined to the title with a middle dot.
        assertEquals("Now A · Part 2", a.get(0).title);
        // The 450-character description is cut to 401 characters.
        assertEquals(401, a.get(0).description.length());
        // Channel b's sub-title came before its title and is not appended, so the title is plain.
        assertEquals("Beta now", ((Programme) db.queryProgrammes("b", now, now + 1).get(0)).title);

        // Guide id by tvg-id when the guide has it, else by normalized name, else tvg-id as is.
        Channel byName = new Channel("ALPHA one HD", "u1", null, "zz", 1, 0, null, null, 0, false);
        Channel byId = new Channel("Whatever", "u2", null, "b", 2, 0, null, null, 0, false);
        Channel none = new Channel("Gamma", "u3", null, null, 3, 0, null, null, 0, false);
        // Tvg-id zz is not in the guide, so the name is normalised to "alphaone", which matches
        // Alpha One's id a.
        assertEquals("a", db.resolveChannelId(byName));
        assertEquals("b", db.resolveChannelId(byId));
        // With no tvg-id and no guide name matching Gamma, no guide id is found.
        assertNull(db.resolveChannelId(none));
        db.refreshNowNext(now, Arrays.asList(byName, byId, none));
        // The pair is stored under the channel's tvg-id zz, not under the guide id a.
        NowNextPair pair = (NowNextPair) db.nowNext.get("zz");
        assertEquals("Now A · Part 2", pair.now.title);
        assertEquals("Next A", pair.next.title);
        // The unresolved channel gets no entry under u3.
        assertNull(db.nowNext.get("u3"));
        db.close();
    }

    static String prog(String ch, long s, long e, String body) {
        return "<programme start=\"" + xmltv(s) + "\" stop=\"" + xmltv(e) + "\" channel=\"" + ch + "\">" + body + "</programme>";
    }

    static String xmltv(long ms) {
        // Formats an instant as XMLTV time in UTC, digits followed by a +0000 offset.
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms));
    }

    @Test
    public void xmltvGzipWithHeaderAndNowOrNextPastStaleNow() throws Exception {
        prefs().edit().putString("playlist", base() + "/playlist.m3u").commit();
        start();
        until(() -> activity.channelSource.hasProgrammes && !activity.guideLoading, 8000);
        List<String> statuses = new ArrayList<>();
        // /guide.xml comes gzipped with Content-Encoding (the .gz file has no such header).
        int before = activity.channelSource.programmeCount;
        // Reading the compressed guide reports download and index steps, then null when finished.
        activity.channelSource.download(base() + "/guide.xml", statuses::add);
        assertEquals(Arrays.asList("Downloading guide", "Indexing guide", null), statuses);
        // The programme count is unchanged, as the same guide content is read again.
        assertEquals(before, activity.channelSource.programmeCount);
        // A now entry that has ended gives way to a next entry that has begun.
        Channel news = ((Playlist) activity.shelves.prefs).channels.get("city.news");
        NowNextPair pair = new NowNextPair();
        long now = activity.epgClient.serverNow();
        pair.now = new Programme("Old", null, now - 2 * HOUR, now - HOUR);
        pair.next = new Programme("Began", null, now - HOUR, now + HOUR);
        activity.channelSource.nowNext = java.util.Collections.singletonMap("city.news", pair);
        // The now entry has ended and the next one has begun, so the next one is returned.
        assertEquals("Began", activity.nowOrNext(news).title);
        pair.next = new Programme("Later", null, now + HOUR, now + 2 * HOUR);
        // Once the next entry has not begun either, there is nothing to show.
        assertNull(activity.nowOrNext(news));
    }

    @Test
    public void jsonGuideReadsNowBootstrapsOnceAndReplacesXmltv() throws Exception {
        steady(0, 30_000);
        // An XMLTV address is also stored, so the later check shows that the JSON guide keeps it
        // from being fetched.
        prefs().edit().putString("playlist", base() + "/playlist-json.m3u")
                .putString("epg", base() + "/guide.xml").commit();
        server.requests.clear();
        start();
        until(() -> count("GET /epg/now -> 200") > 0, 5000);
        until(() -> activity.nowNextJson != null, 3000);
        // The expected card title is parsed from the same now/next JSON the activity received.
        String title = EpgFetcher.parseProgramme(activity.nowNextJson.optJSONObject("city.news").optJSONObject("now")).title;
        until(() -> title.equals(nowOnCard("City News")), 6000);
        // The stand-in logs a request before it answers: the app may still be reading the reply.
        until(() -> count("/epg/bootstrap") == 1 && activity.epgClient.syncServerTime > 0, 3000);
        // With a JSON guide in the playlist, the stored XMLTV address is never requested.
        assertEquals(0, count("/guide.xml"));
        // The panel asks /guide for the channel's day.
        key("ok");
        run(1500);
        key("up");
        long day = TimelineView.startOfDay(activity.epgClient.serverNow());
        // The panel's day request spans from the day start to exactly 24 hours later, in
        // milliseconds, for the one channel.
        until(() -> count("GET /epg/guide?from=" + day + "&to=" + (day + 86_400_000L) + "&channels=city.news -> 200") == 1, 4000);
        until(() -> screen().contains("title: " + title), 3000);
        key("back");
        run(800);
        key("back");
        run(800);
        // Settings hide the XMLTV row.
        key("hold-back");
        key("left");
        key("ok");
        run(500);
        assertTrue(screen(), screen().contains("PLAYLIST"));
        assertFalse(screen(), screen().contains("GUIDE  (XMLTV)"));
        // Opening the panel and settings did not repeat the bootstrap request.
        assertEquals(1, count("/epg/bootstrap"));
    }

    @Test
    public void jsonNowDiskCopyPaintsWhenNetworkFails() throws Exception {
        String epgBase = base() + "/nothing";
        long now = System.currentTimeMillis();
        // The cache file name is "now-", then the hex hash of the guide base, then ".json".
        // Writing it before start lets the card show it before any network reply.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "now-" + Integer.toHexString(epgBase.hashCode()) + ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("{\"channels\":{\"city.news\":{\"now\":{\"s\":" + (now - HOUR) + ",\"e\":" + (now + HOUR)
                    + ",\"t\":\"From disk\"}}}}").getBytes(StandardCharsets.UTF_8));
        }
        prefs().edit().putString("playlist", base() + "/playlist.m3u").putString("epgBase", epgBase).commit();
        server.requests.clear();
        start();
        until(() -> "From disk".equals(nowOnCard("City News")), 6000);
        // The network request fails with a 404 after the disk copy is shown.
        until(() -> count("GET /nothing/now -> 404") == 1, 3000);
        run(500);
        // The failure leaves the disk title on the card.
        assertEquals("From disk", nowOnCard("City News"));
        assertEquals("XMLTV loaded beside a JSON guide", 0, count("/guide.xml"));
    }

    @Test
    public void jsonParsersDecodeEntitiesAndEtagRevalidates() throws Exception {
        assertEquals("Tom & \"Jerry\" <it's>", EpgFetcher.unescapeHtml("Tom &amp; &quot;Jerry&quot; &lt;it&#39;s&gt;"));
        // Going by this case, "amp;" without an ampersand is still decoded to an ampersand.
        assertEquals("Rock & Roll", EpgFetcher.unescapeHtml("Rock amp; Roll"));
        Programme p = EpgFetcher.parseProgramme(new JSONObject("{\"s\":10,\"e\":20,\"t\":\"News &amp; Weather\",\"st\":\"Late\"}"));
        assertEquals("News & Weather · Late", p.title);
        // A programme whose end equals its start, or one with no start, gives null.
        assertNull(EpgFetcher.parseProgramme(new JSONObject("{\"s\":20,\"e\":20,\"t\":\"x\"}")));
        assertNull(EpgFetcher.parseProgramme(new JSONObject("{\"e\":20}")));
        // Start and end arrays are paired by index; the 50 start has no end. The pair from -5 to 5
        // is dropped, and the rest are sorted by start. Titles and descriptions follow each
        // programme's original index, so A gets no description and B gets "db".
        List<Programme> list = EpgFetcher.parseProgrammes(new JSONObject(
                "{\"s\":[30,10,-5,50],\"e\":[40,20,5],\"t\":[\"B\",\"A &amp; a\"],\"d\":[\"db\"]}"));
        assertEquals(2, list.size());
        assertEquals("A & a", list.get(0).title);
        assertEquals("", list.get(0).description);
        assertEquals("B", list.get(1).title);
        assertEquals("db", list.get(1).description);
        // A missing title becomes Untitled, while missing end times give no programmes.
        assertEquals("Untitled", ((Programme) EpgFetcher.parseProgrammes(new JSONObject("{\"s\":[1],\"e\":[2]}")).get(0)).title);
        assertTrue(EpgFetcher.parseProgrammes(new JSONObject("{\"s\":[1]}")).isEmpty());

        File disk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "now-test.json");
        // The trailing slash on the base still gives requests under /epg/.
        EpgFetcher fetcher = new EpgFetcher(null, base() + "/epg/");
        server.requests.clear();
        CacheEntry first = fetcher.fetch("/now", null, 30000, disk);
        assertNotNull(first.etag);
        assertTrue(disk.isFile());
        assertNotNull(first.json.optJSONObject("channels").optJSONObject("city.news"));
        // An entry that has not expired is returned as is, with no request, as the log size shows.
        assertSame(first, fetcher.fetch("/now", first, 30000, null));
        assertEquals("a fresh entry made a request", 1, server.requests.size());
        first.expiresAt = 0;
        // An expired entry with a matching ETag gets a 304 reply, and the same entry object comes
        // back.
        assertSame(first, fetcher.fetch("/now", first, 30000, null));
        assertEquals("GET /epg/now -> 304", server.requests.get(1));
        first.etag = "\"other\"";
        first.expiresAt = 0;
        // An ETag that does not match gets a full 200 reply and a new entry.
        CacheEntry changed = fetcher.fetch("/now", first, 30000, null);
        assertFalse(first == changed);
        assertEquals("GET /epg/now -> 200", server.requests.get(2));
        // A base with a query keeps it after the path's own parameters.
        new EpgFetcher(null, base() + "/epg?k=1").fetch("/guide?from=0&to=1", null, 0, null);
        // The base's query is appended after the path's own parameters.
        assertEquals("GET /epg/guide?from=0&to=1&k=1 -> 200", server.requests.get(3));
    }
}
