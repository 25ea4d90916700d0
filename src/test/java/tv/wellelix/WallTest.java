/*
 * Drives the wall, its channel list panel, favourites and hidden groups through key presses on
 * MainActivity. It also tests the M3U parser, the shelf settings and the thumbnail address rules
 * directly. UI tests load a sample playlist, then read the outcome back from the screen text, the
 * focused view, toasts, prefs and the server's request log. The log is shared across tests, so
 * mark records where the current test's requests begin, and requests() and count() read only
 * entries after it. focused() and at() turn the current focus into short labels that the
 * assertions compare.
 */
package tv.wellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 4, 5, 12 and 13 (playlist and wall, wall navigation and preview, channel list,
 * favourites) and the rules they rest on.
 */
public class WallTest extends Host {

    /** Starts with the sample playlist (and the given favourites) and waits for the first card's focus. */
    MainActivity wall(String favorites, boolean autoplay) throws Exception {
        base();
        // Requests before this index belong to earlier tests or start-up; requests() reads only
        // from here on.
        mark = server.requests.size();
        // Glide's memory cache outlives a test; the thumbnail rules are read from the requests.
        com.bumptech.glide.Glide.tearDown();
        // Favourites are channel keys separated by newlines; the preview test is the one that
        // passes autoplay true.
        prefs().edit().putString("favorites", favorites).putBoolean("autoplay", autoplay).commit();
        wall("/playlist.m3u");
        return activity;
    }

    /** The focused card's channel and the title of its shelf, e.g. "City News @ News". */
    String focused() {
        // Labels focus as "channel @ shelf" when a CardView holds it, otherwise by name(v), or
        // "none" with no focus.
        View v = activity.getCurrentFocus();
        if (!(v instanceof CardView)) {
            return v == null ? "none" : name(v);
        }
        View shelf = v;
        // Climb from the card until the parent is the wall itself; that ancestor is the shelf
        // whose title view names the group.
        while (shelf.getParent() != activity.wall) {
            shelf = (View) shelf.getParent();
        }
        return ((CardView) v).channel.name + " @ " + ((TextView) shelf.findViewById(R.id.title)).getText();
    }

    List<String> shelves() {
        List<String> titles = new ArrayList<>();
        // activity.shelves.favorites holds the shown groups in order, with Favorites first when
        // present.
        for (Object g : activity.shelves.favorites) {
            titles.add(((ChannelGroup) g).name);
        }
        return titles;
    }

    int mark;

    /** This test's stand-in requests for addresses starting with path. */
    List<String> requests(String path) {
        // The copy is taken under the list's lock so that requests added meanwhile don't disturb
        // the slice.
        synchronized (server.requests) {
            // Entries read "GET /path?query -> status", so matching on "GET " plus path filters by
            // address prefix.
            return new ArrayList<>(server.requests.subList(mark, server.requests.size())).stream()
                    .filter(r -> r.startsWith("GET " + path)).collect(java.util.stream.Collectors.toList());
        }
    }

    long count(String path) {
        return requests(path).size();
    }

    @Test
    public void playlistFillsWallWithShelvesCardsAndThumbnails() throws Exception {
        steady(0, 30_000);
        String news = onAir("city.news"), world = onAir("world24");
        // Seconds taken before the wall loads; this is the lower bound for the thumbnail slot
        // checked below.
        long before = System.currentTimeMillis() / 1000;
        wall("", false);
        until(() -> screen().contains("name: City News\n  now: " + news), 8000);
        String screen = screen();
        // Shelves follow the playlist's group order, and with no favourites no Favorites shelf
        // appears.
        assertTrue(screen, screen.indexOf("title: News") < screen.indexOf("title: Movies")
                && screen.indexOf("title: Movies") < screen.indexOf("title: Music"));
        assertFalse(screen, screen.contains("title: Favorites"));
        assertTrue(screen, screen.contains("name: World 24\n  now: " + world));
        assertEquals("City News @ News", focused());
        // Thumbnails: {chno}-{id} from live-thumb-base with the 10 s slot as t; own live-thumb;
        // empty id; the radio channel shows its logo.
        until(() -> count("/thumbs/7-.png?t=") > 0 && count("/logos/jazz.png") > 0, 3000);
        String city = requests("/thumbs/1-city.news.png?t=").get(0);
        // The slot is the t value, rounded down to a multiple of 10 s, so it can fall up to 10 s
        // before "before": before = 1005 allows slot 1000.
        long slot = Long.parseLong(city.replaceAll(".*t=(\\d+) .*", "$1"));
        assertEquals(0, slot % 10);
        assertTrue(city, slot >= before - 10 && slot <= System.currentTimeMillis() / 1000);
        // A channel with its own live-thumb uses that address instead of the base pattern.
        assertTrue(count("/thumbs/classics.png?t=") > 0);
        // Channels numbered 4 and 6 never request from the thumbnail base.
        assertEquals(0, count("/thumbs/4-"));
        assertEquals(0, count("/thumbs/6-"));
    }

    @Test
    public void failedPlaylistLeavesWallStatusAndOkRetries() throws Exception {
        prefs().edit().putString("playlist", base() + "/gone.m3u").commit();
        mark = server.requests.size();
        start();
        // A missing playlist address shows the failure status after a single request.
        until(() -> screen().contains("wallStatus: PLAYLIST FAILED"), 5000);
        assertEquals(1, count("/gone.m3u"));
        // OK on the failed wall fetches the same address again; it fails again and no shelves are
        // built.
        key("ok");
        until(() -> count("/gone.m3u") == 2 && screen().contains("PLAYLIST FAILED"), 5000);
        assertNull(activity.shelves);
    }

    @Test
    public void playlistJsonEpgBecomesTheGuideAtOnce() throws Exception {
        steady(0, 20_000);
        String news = onAir("city.news");
        prefs().edit().putString("playlist", base() + "/playlist-json.m3u").commit();
        mark = server.requests.size();
        start();
        until(() -> screen().contains("name: City News\n  now: " + news), 5000);
        // The header's json-epg address is saved as epgBase, and now/next comes from it, with no
        // XMLTV guide fetched.
        assertEquals(base() + "/epg", prefs().getString("epgBase", null));
        assertTrue(count("/epg/now") > 0);
        assertEquals(0, count("/guide.xml"));
    }

    @Test
    public void dpadMovesByRowsAndAlongRowsAndRowsRememberTheirCard() throws Exception {
        wall("", false);
        // Each pair is a key and the focus label expected after it. RIGHT or LEFT at a row's end
        // stays put. UP or DOWN returns to the card last focused in the target row: Movies
        // remembers Action Max both when leaving Music and when coming down from City News.
        String[][] steps = {
            {"right", "World 24 @ News"}, {"right", "World 24 @ News"}, {"down", "Cinema One @ Movies"},
            {"right", "Classic Movies @ Movies"}, {"right", "Action Max @ Movies"}, {"right", "Action Max @ Movies"},
            {"down", "Jazz Lounge @ Music"}, {"down", "Jazz Lounge @ Music"}, {"up", "Action Max @ Movies"},
            {"up", "World 24 @ News"}, {"left", "City News @ News"}, {"left", "City News @ News"},
            {"down", "Action Max @ Movies"},
        };
        for (String[] step : steps) {
            key(step[0]);
            // 150 ms lets focus settle; a failing step reports its key and the screen.
            run(150);
            assertEquals(step[0] + "\n" + screen(), step[1], focused());
        }
    }

    @Test
    public void restingOnCardStartsPreviewInsideItAndMovingOnStopsIt() throws Exception {
        // Autoplay is on, so resting on a card starts a preview after a delay.
        wall("", true);
        key("right");
        // After 700 ms the preview has not started yet; it must begin within the next 1500 ms.
        run(700);
        assertFalse(activity.previewPlaying);
        assertEquals(View.GONE, activity.stage.getVisibility());
        until(() -> activity.previewPlaying, 1500);
        assertEquals("World 24", activity.currentChannel.name);
        assertEquals(View.VISIBLE, activity.stage.getVisibility());
        // The stage sits on the card, not full screen.
        assertTrue(activity.stage.getScaleX() < 0.5f);
        // The preview plays World 24's live stream.
        until(() -> count("/live/world24/index.m3u8") > 0, 3000);
        // Moving focus stops the preview at once, hides the stage and leaves focusState at 1, the
        // wall.
        key("left");
        assertFalse(activity.previewPlaying);
        assertEquals(View.GONE, activity.stage.getVisibility());
        assertEquals(1, activity.focusState);
    }

    @Test
    public void longOkAndLongClickToggleFavouritesShelfKeepingFocus() throws Exception {
        wall("", false);
        // Long OK adds the focused channel and puts a Favorites shelf first. Focus stays on the
        // same card in News, and prefs then hold just "city.news".
        key("long-ok");
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());
        run(300);
        assertEquals(List.of("Favorites", "News", "Movies", "Music"), shelves());
        assertEquals("City News @ News", focused());
        assertEquals("city.news", prefs().getString("favorites", null));
        run(800);
        // UP from News now reaches the new Favorites shelf.
        key("up");
        run(300);
        assertEquals("City News @ Favorites", focused());
        // Long OK there removes the channel again; the shelf disappears and focus returns to City
        // News in News.
        key("long-ok");
        run(300);
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("News", "Movies", "Music"), shelves());
        assertEquals("City News @ News", focused());
        run(800);
        key("down");
        run(150);
        // A long click on the Cinema One card toggles the favourite the same way as long OK.
        activity.getCurrentFocus().performLongClick();
        run(300);
        assertEquals(List.of("Favorites", "News", "Movies", "Music"), shelves());
        assertEquals("Cinema One @ Movies", focused());
        assertEquals("cinema.one", prefs().getString("favorites", null));
    }

    @Test
    public void rememberedCardPastShrunkShelfIsClampedToItsLast() throws Exception {
        // With three favourites, the third card of Favorites is focused and remembered for that
        // shelf.
        wall("city.news\nworld24\ncinema.one", false);
        key("right");
        key("right");
        run(150);
        assertEquals("Cinema One @ Favorites", focused());
        // Two DOWNs reach Movies, where Cinema One is focused too.
        key("down");
        key("down");
        run(150);
        assertEquals("Cinema One @ Movies", focused());
        run(800);
        // Removing Cinema One leaves Favorites with two cards, so the remembered index 2 is past
        // the end.
        key("long-ok");
        run(300);
        key("up");
        key("up");
        run(150);
        // Going back up clamps to the last card, index 1, which is World 24.
        assertEquals("World 24 @ Favorites", focused());
    }

    /** The list rows as "GROUP" headers (▾ expanded) and channel names. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        // Each ListRow is either a group header or the channel at row.index in row.group.channels.
        for (ListRow row : activity.listPanel.rows) {
            out.add(row.isGroup() ? row.group.name.toUpperCase()
                    + (activity.listPanel.expandedGroups.contains(row.group.name) ? " ▾" : "")
                    : ((Channel) row.group.channels.get(row.index)).name);
        }
        return out;
    }

    /** The focused list row, with "+heart" or "+eye" when its icon holds focus. */
    String at() {
        View f = activity.getCurrentFocus();
        // Find the row item that contains the focused view; focus outside the list falls back to
        // the wall label.
        View item = f == null ? null : activity.listPanel.list.findContainingItemView(f);
        if (item == null) {
            return focused();
        }
        int i = activity.listPanel.list.getChildViewHolder(item).getBindingAdapterPosition();
        // When focus is on a child of the item rather than the item itself, the child's name is
        // appended, such as "+heart".
        return rows().get(i).replace(" ▾", "") + (f == item ? "" : "+" + name(f));
    }

    /**
     * Sends keys with 100 ms after each and 200 ms more at the end, so panel focus settles before
     * the checks.
     */
    void keys(String... names) throws Exception {
        for (String k : names) {
            key(k);
            run(100);
        }
        run(200);
    }

    @Test
    public void menuOpensCurrentGroupHeadersToggleHeartAndEyeActRightLeaves() throws Exception {
        wall("", false);
        // Play Cinema One, then return to the wall, so the list has a current channel.
        keys("down", "ok");
        run(600);
        keys("back");
        run(400);
        assertEquals("Cinema One @ Movies", focused());
        // MENU opens the list (focusState 3) with the playing channel's group expanded and its row
        // focused.
        keys("menu");
        assertEquals(3, activity.focusState);
        assertEquals(List.of("NEWS", "MOVIES ▾", "Cinema One", "Classic Movies", "Action Max", "MUSIC"), rows());
        assertEquals("Cinema One", at());
        // A now/next refresh rebinds the rows under the focus.
        activity.refreshGuide();
        // UP to the MOVIES header and OK collapses it, keeping focus on the header.
        keys("up", "ok");
        assertEquals(List.of("NEWS", "MOVIES", "MUSIC"), rows());
        assertEquals("MOVIES", at());
        // OK expands the group again; DOWN reaches Cinema One and RIGHT moves onto its heart icon.
        keys("ok", "down", "right");
        assertEquals("Cinema One+heart", at());
        // The heart adds a favourite; a FAVORITES row appears at the top and focus stays on the
        // same heart.
        keys("ok");
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("FAVORITES", rows().get(0));
        assertEquals("Cinema One+heart", at());
        assertEquals(List.of("Favorites", "News", "Movies", "Music"), shelves());
        // Two UPs stay in the icon column, passing MOVIES and landing on NEWS's eye.
        keys("up", "up");
        assertEquals("NEWS+eye", at());
        // The eye hides News: the wall loses that shelf, while the row stays with a grey name and
        // prefs hold "News".
        keys("ok");
        assertEquals(List.of("Favorites", "Movies", "Music"), shelves());
        assertEquals("NEWS+eye", at());
        TextView news = activity.listPanel.list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name);
        assertEquals(0xFF5F6368, news.getCurrentTextColor());
        assertEquals("News", prefs().getString("hidden", null));
        // From NEWS at row 1, five DOWNs reach MUSIC at row 6, and RIGHT leaves the list for the
        // wall, focusing Jazz Lounge.
        keys("down", "down", "down", "down", "down", "right");
        assertEquals(1, activity.focusState);
        assertEquals("Jazz Lounge @ Music", focused());
    }

    @Test
    public void backAndScrimCloseChannelClickPlaysThroughCardAndRestartKeepsChoices() throws Exception {
        // Music starts hidden and World 24 is the only favourite.
        prefs().edit().putString("hidden", "Music").commit();
        wall("world24", false);
        keys("menu");
        // Nothing plays yet: the first shown group opens.
        assertEquals(List.of("FAVORITES ▾", "World 24", "NEWS", "MOVIES", "MUSIC"), rows());
        // BACK closes the list and returns to the wall; the panel is gone after 300 ms. Hidden
        // groups such as MUSIC still get a row.
        keys("back");
        assertEquals(1, activity.focusState);
        run(300);
        assertEquals(View.GONE, activity.listPanel.root.getVisibility());
        keys("menu");
        // A click on the scrim behind the list closes it the same way.
        activity.listPanel.scrim.performClick();
        run(300);
        assertEquals(1, activity.focusState);
        assertEquals(View.GONE, activity.listPanel.root.getVisibility());
        // Two DOWNs reach NEWS, OK expands it, DOWN goes to City News and OK plays it; the list
        // closes and the stage grows to full screen.
        keys("menu", "down", "down", "ok", "down", "ok");
        assertEquals(View.GONE, activity.listPanel.root.getVisibility());
        // Playback is reached once focusState is 2, the stage is at scale 1 and no animation runs.
        until(() -> activity.focusState == 2 && activity.stage.getScaleX() == 1f && !activity.animating, 3000);
        assertEquals("City News", activity.currentChannel.name);
        // currentShelf records the group the channel was picked from.
        assertEquals("News", activity.currentShelf.name);
        // From full screen a click retunes the stage in place.
        keys("menu", "down", "down", "down", "ok", "down", "ok");
        assertEquals(View.GONE, activity.listPanel.root.getVisibility());
        assertEquals(2, activity.focusState);
        assertEquals("Jazz Lounge", activity.currentChannel.name);
        // A second start reads favourites and hidden groups back from prefs, so Music stays
        // hidden.
        start();
        until(() -> activity.shelves != null, 5000);
        assertEquals(List.of("Favorites", "News", "Movies"), shelves());
    }

    static Playlist parse(String m3u) throws Exception {
        return M3uParser.parse(new InputStreamReader(new ByteArrayInputStream(m3u.getBytes("UTF-8")), "UTF-8"),
                "http://host/lists/main.m3u");
    }

    @Test
    public void m3uAttributeRules() throws Exception {
        // One header and four entries cover the rules: a URL before any #EXTINF, a name with a
        // comma, numbering, a duplicate key, a Favorites group and an empty group-title.
        Playlist p = parse("#EXTM3U url-tvg=\"a.xml\" x-tvg-url=\"b.xml\" live-thumb-refresh=\"5\" live-thumb-cachebust=\"NO\""
                + " thumb-aspect=\"4:3\" json-epg=\"http://j/epg\" live-thumb-base=\"http://t/{id}.jpg\"\n"
                + "stray.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"a\" group-title=\"A, B\" catchup-days=\"2\" tvg-rec=\"9\" catchup-source=\"arc?u={utc}\" live-thumb=\"th/a.jpg\",First, one\n"
                + "live/a.m3u8\n"
                + "#EXTINF:-1 tvg-name=\"Named\" tvg-rec=\"3\" tvg-chno=\"x\" radio=\"1\" live-thumb=\"NONE\",\n"
                + "http://cdn/b.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"a\" tvg-chno=\"42\" group-title=\"Favorites\",Again\n"
                + "http://cdn/c.m3u8\n"
                + "#EXTINF:-1 group-title=\"\"\n"
                + "http://cdn/d.m3u8\n");
        // With url-tvg and x-tvg-url both set, xmltvUrl takes x-tvg-url. A refresh of 5 comes out
        // as 10, and NO turns cache-busting off.
        assertEquals("b.xml", p.xmltvUrl);
        assertEquals(10, p.thumbRefreshMinutes);
        assertFalse(p.thumbCacheBust);
        assertTrue(p.thumbAspect43);
        assertEquals("http://j/epg", p.jsonEpg);
        assertEquals("http://t/{id}.jpg", p.thumbBase);
        // The empty group-title lands in Other, and the stray URL adds no channel.
        assertEquals(List.of("A, B", "Other"), new ArrayList<>(p.groups.keySet()));
        Channel a = p.groups.get("A, B").get(0);
        // The name is everything after the comma that ends the attribute list, so commas in the
        // name survive.
        assertEquals("First, one", a.name);
        // Relative stream, catch-up and thumbnail paths resolve against the playlist's directory.
        assertEquals("http://host/lists/live/a.m3u8", a.url);
        // catchup-days wins over tvg-rec when both are given.
        assertEquals(2, a.catchupDays);
        assertEquals("http://host/lists/arc?u={utc}", a.catchupSource);
        assertEquals("http://host/lists/th/a.jpg", a.liveThumb);
        // Without a usable tvg-chno a channel is numbered by its position in the file: a is 1, b
        // with chno x is 2, and d is 4 because c took position 3.
        assertEquals(1, a.chno);
        Channel b = p.groups.get("Other").get(0);
        // An empty display name falls back to tvg-name, and tvg-rec alone sets the catch-up days.
        assertEquals("Named", b.name);
        assertEquals(3, b.catchupDays);
        assertEquals(2, b.chno);
        assertTrue(b.radio);
        // NONE is kept as written rather than resolved, and with no tvg-id the key is the stream
        // address.
        assertEquals("NONE", b.liveThumb);
        assertEquals("http://cdn/b.m3u8", b.getKey());
        Channel d = p.groups.get("Other").get(1);
        // No name and no tvg-name gives Unknown.
        assertEquals("Unknown", d.name);
        assertEquals(4, d.chno);
        // The file's Favorites group is dropped; the duplicate key keeps the first channel.
        assertEquals(3, p.channels.size());
        assertEquals(a, p.channels.get("a"));
        // A refresh that isn't a number gives 30.
        assertEquals(30, parse("#EXTM3U live-thumb-refresh=\"soon\"\n").thumbRefreshMinutes);
    }

    @Test
    public void shelfListKeepsFavouriteOrderSkipsMissingKeysHidesGroupsAndCyclesColours() throws Exception {
        // Seven groups G1 to G7, one channel each, with keys c1 to c7.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int g = 1; g <= 7; g++) {
            m3u.append("#EXTINF:-1 tvg-id=\"c").append(g).append("\" group-title=\"G").append(g)
                    .append("\",C").append(g).append("\nhttp://cdn/").append(g).append(".m3u8\n");
        }
        Playlist playlist = parse(m3u.toString());
        // Favourites list c5, an absent key, c2 and c5 again; G2 is hidden.
        prefs().edit().putString("favorites", "c5\nmissing\nc2\nc5").putString("hidden", "G2").commit();
        PlaylistSettings settings = new PlaylistSettings(RuntimeEnvironment.getApplication());
        PlaylistSettings shelves = new PlaylistSettings(playlist, settings);
        // favorites holds the shown groups and hidden the full list, both as raw lists.
        List<ChannelGroup> shown = (List<ChannelGroup>) (List) shelves.favorites;
        List<ChannelGroup> all = (List<ChannelGroup>) (List) shelves.hidden;
        assertEquals("Favorites", shown.get(0).name);
        assertEquals(R.color.accent_fav, shown.get(0).accentColor);
        // The Favorites shelf comes first and keeps the saved order, skipping the absent key and
        // the repeat.
        assertEquals(List.of(playlist.channels.get("c5"), playlist.channels.get("c2")), shown.get(0).channels);
        // Shown is Favorites plus six groups; the full list is Favorites plus seven.
        assertEquals(7, shown.size());
        // indexOfGroup counts shown shelves only: G2 is hidden, and G3 is at 2 after Favorites and
        // G1.
        assertEquals(-1, shelves.indexOfGroup("G2"));
        assertEquals(2, shelves.indexOfGroup("G3"));
        assertEquals(8, all.size());
        // Colours follow the playlist position, hidden groups counted: G3 keeps accent 3, G7 wraps.
        assertEquals(R.color.accent_3, all.get(3).accentColor);
        assertEquals(R.color.accent_1, all.get(7).accentColor);
        assertEquals(R.color.accent_6, all.get(6).accentColor);
        // A toggle saves at once and keeps keys this playlist lacks.
        assertFalse(settings.toggleFavorite("c5"));
        assertEquals("missing\nc2", prefs().getString("favorites", null));
        // With only an absent key saved, no Favorites shelf is shown, yet the full list still
        // starts with it.
        prefs().edit().putString("favorites", "missing").commit();
        shelves = new PlaylistSettings(playlist, new PlaylistSettings(RuntimeEnvironment.getApplication()));
        assertEquals("G1", ((ChannelGroup) ((List) shelves.favorites).get(0)).name);
        assertEquals("Favorites", ((ChannelGroup) ((List) shelves.hidden).get(0)).name);
    }

    @Test
    public void thumbnailAddressAndSlot() throws Exception {
        // A base pattern with {chno} and {id} and a playlist refresh of 60, plus channels covering
        // an id with a space, no id, radio and a none thumbnail.
        Playlist p = parse("#EXTM3U live-thumb-base=\"http://t/{chno}/{id}.jpg?s=1\" live-thumb-refresh=\"60\"\n"
                + "#EXTINF:-1 tvg-id=\"a b\" tvg-chno=\"12\",A\nhttp://cdn/a\n"
                + "#EXTINF:-1 tvg-chno=\"13\" live-thumb-refresh=\"20\",B\nhttp://cdn/b\n"
                + "#EXTINF:-1 tvg-id=\"r\" radio=\"true\",R\nhttp://cdn/r\n"
                + "#EXTINF:-1 tvg-id=\"n\" live-thumb=\"none\" live-thumb-refresh=\"5\",N\nhttp://cdn/n\n");
        List<Channel> ch = p.groups.get("Other");
        // {chno} is filled and {id} is URL-encoded; with no id, {id} becomes empty.
        assertEquals("http://t/12/a%20b.jpg?s=1", ChannelImageLoader.resolveThumbnailUrl(p, ch.get(0)));
        assertEquals("http://t/13/.jpg?s=1", ChannelImageLoader.resolveThumbnailUrl(p, ch.get(1)));
        // Radio and a live-thumb of none both give no thumbnail address.
        assertNull(ChannelImageLoader.resolveThumbnailUrl(p, ch.get(2)));
        assertNull(ChannelImageLoader.resolveThumbnailUrl(p, ch.get(3)));
        long now = System.currentTimeMillis() / 1000;
        // The slot is now in seconds rounded down to the period: 60 from the playlist for A, and
        // 20 from B's own attribute.
        long slot = ChannelImageLoader.currentTimeSlot(p, ch.get(0));
        assertEquals(0, slot % 60);
        assertTrue(now - slot < 60 && slot <= now);
        slot = ChannelImageLoader.currentTimeSlot(p, ch.get(1));
        assertEquals(0, slot % 20);
        assertTrue(now - slot < 20);
        // A channel period under 10 falls back to the playlist's.
        assertEquals(0, ChannelImageLoader.currentTimeSlot(p, ch.get(3)) % 60);
        android.widget.ImageView view = new android.widget.ImageView(RuntimeEnvironment.getApplication());
        // The address already has a query, so the slot joins as &t=; with cache-busting off no t
        // is added.
        ChannelImageLoader.loadThumbnail(view, p, ch.get(0), 1234560, false);
        assertEquals("http://t/12/a%20b.jpg?s=1&t=1234560", view.getTag());
        p.thumbCacheBust = false;
        ChannelImageLoader.loadThumbnail(view, p, ch.get(0), 1234620, false);
        assertEquals("http://t/12/a%20b.jpg?s=1", view.getTag());
    }
}
