/*
 * Plays two roles. Built from a Context, it loads favourite channel keys and hidden group names
 * from private shared preferences, where they are stored as newline-joined strings, and saves them
 * back when they change. That form also reads the playlist and EPG addresses and any saved update
 * details. Built from a Playlist and such settings, the same fields hold ChannelGroup shelf lists
 * instead: the visible groups in favorites and every group in hidden. toggleFavorite and the
 * getters need the preferences form, and indexOfGroup needs the shelf form.
 */
package tv.wellelix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlaylistSettings {

    /**
     * Six colours, cycled over playlist groups by group index modulo 6.
     */
    public static final int[] ACCENT_COLORS = {
        R.color.accent_1, R.color.accent_2, R.color.accent_3,
        R.color.accent_4, R.color.accent_5, R.color.accent_6
    };

    public static final String[] TIMEZONES = {
        "", "Europe/Vilnius", "Europe/Riga", "Europe/Tallinn", "Europe/Warsaw",
        "Europe/Berlin", "Europe/London", "Europe/Kyiv", "Europe/Chisinau", "Europe/Bucharest",
        "Europe/Istanbul", "Europe/Moscow", "UTC", "Asia/Tbilisi", "Asia/Yerevan", "Asia/Baku",
        "Asia/Jerusalem", "Asia/Almaty", "Asia/Tashkent", "Asia/Bishkek",
        "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
        "America/Toronto"
    };

    /**
     * Parallel to LANGUAGE_NAMES, so the code and name at the same index belong together; the
     * empty code at index 0 goes with "Device language".
     */
    public static final String[] LANGUAGE_CODES = {"", "en", "lt", "lv", "et", "pl", "uk", "ru"};

    public static final String[] LANGUAGE_NAMES = {
        "Device language", "English", "Lietuvių", "Latviešu", "Eesti", "Polski", "Українська", "Русский"
    };

    // SharedPreferences, or the Playlist when built as a shelf list
    public final Object prefs;
    // Favorite channel keys, or the visible groups when built as a shelf list
    public final AbstractCollection favorites;
    // Hidden group names, or all groups when built as a shelf list
    public final AbstractCollection hidden;

    public PlaylistSettings(Context ctx) {
        favorites = new LinkedHashSet();
        hidden = new LinkedHashSet();
        // Every setting here is read from and written to this one preferences file.
        prefs = ctx.getSharedPreferences("musu", Context.MODE_PRIVATE);
        // A missing key defaults to an empty string, which splitLines turns into no entries.
        favorites.addAll(splitLines(((SharedPreferences) prefs).getString("favorites", "")));
        hidden.addAll(splitLines(((SharedPreferences) prefs).getString("hidden", "")));
    }

    /**
     * Joins in iteration order with no trailing newline: {"a","b"} gives "a\nb", and an empty set
     * gives "".
     */
    public static String joinLines(Set set) {
        StringBuilder sb = new StringBuilder();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Reverses joinLines: "a\nb" gives [a, b], and null or empty gives an empty list. String.split
     * drops trailing empty strings, so "a\n" gives [a].
     */
    public static ArrayList splitLines(String value) {
        ArrayList lines = new ArrayList();
        if (value != null && !value.isEmpty()) {
            lines.addAll(Arrays.asList(value.split("\n")));
        }
        return lines;
    }

    /**
     * Returns the trimmed address, or an empty string when none is stored.
     */
    public String getEpgUrl() {
        return ((SharedPreferences) prefs).getString("epg", "").trim();
    }

    public String getPlaylistUrl() {
        return ((SharedPreferences) prefs).getString("playlist", "").trim();
    }

    /**
     * Stores null as an empty string and trims anything else; apply writes to disk asynchronously.
     */
    public void setPlaylistUrl(String url) {
        ((SharedPreferences) prefs).edit().putString("playlist", url == null ? "" : url.trim()).apply();
    }

    /**
     * Needs the shelf form, where favorites is an ArrayList of ChannelGroup. Returns the position
     * of the first visible shelf with that name, or -1.
     */
    public int indexOfGroup(String name) {
        for (int i = 0; i < favorites.size(); i++)
            if (((ChannelGroup) ((ArrayList) favorites).get(i)).name.equals(name)) return i;
        return -1;
    }

    /**
     * Flips membership, saves the whole set, and returns whether the key is now a favourite. A
     * null key changes nothing and returns false.
     */
    public boolean toggleFavorite(String key) {
        if (key == null) return false;
        if (favorites.contains(key)) favorites.remove(key);
        else favorites.add(key);
        ((SharedPreferences) prefs).edit().putString("favorites", joinLines((Set) favorites)).apply();
        return favorites.contains(key);
    }

    public UpdateInfo getUpdateInfo() {
        SharedPreferences sp = (SharedPreferences) prefs;
        int code = sp.getInt("upd_code", 0);
        // A stored code of zero or less, including a missing one, means no update is recorded.
        if (code <= 0) return null;
        return new UpdateInfo(
                code, sp.getInt("upd_min", 0),
                sp.getString("upd_name", ""), sp.getString("upd_url", ""),
                sp.getString("upd_notes", ""));
    }

    // Builds the shelf list: the favorites shelf first, then one shelf per playlist group
    public PlaylistSettings(Playlist playlist, PlaylistSettings settings) {
        // ArrayLists here let indexOfGroup read shelves by position.
        favorites = new ArrayList();
        hidden = new ArrayList();
        prefs = playlist;
        ArrayList favoriteChannels = new ArrayList();
        // Walks the saved keys in order and skips any key the playlist lacks, so the Favorites
        // shelf keeps the saved order of the channels that still exist.
        for (String key : new ArrayList<String>((LinkedHashSet) settings.favorites)) {
            Channel channel = playlist.channels.get(key);
            if (channel != null) {
                favoriteChannels.add(channel);
            }
        }
        ChannelGroup favoritesGroup = new ChannelGroup("Favorites", favoriteChannels, R.color.accent_fav, true);
        ((ArrayList) hidden).add(favoritesGroup);
        if (!favoriteChannels.isEmpty()) {
            ((ArrayList) favorites).add(favoritesGroup);
        }
        int i = 0;
        for (Map.Entry entry : playlist.groups.entrySet()) {
            String name = (String) entry.getKey();
            // Colours cycle by group order, so the seventh group (i = 6) reuses ACCENT_COLORS[0].
            // The counter also advances for hidden groups, so hiding one group does not change
            // another group's colour.
            ChannelGroup group = new ChannelGroup(name, (List) entry.getValue(), ACCENT_COLORS[i % 6], false);
            ((ArrayList) hidden).add(group);
            // settings.hidden must be the preferences form's LinkedHashSet of hidden names.
            if (!((LinkedHashSet) settings.hidden).contains(name)) {
                ((ArrayList) favorites).add(group);
            }
            i++;
        }
    }
}
