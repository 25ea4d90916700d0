/*
 * Turns an M3U playlist into a Playlist in one pass over its lines. #EXTM3U lines set
 * playlist-wide fields. Each #EXTINF line stores its attributes and title as pending, and the next
 * non-blank, non-comment line becomes that entry's stream URL. That URL yields a Channel, which is
 * added to its group and, once per key, to the channel map. fetch opens the HTTP connection with
 * fixed timeouts and passes the stream to parse. parseIntOr supplies defaults for missing or
 * malformed numbers.
 */
package tv.wellelix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** M3U/EXTINF playlist parsing. */
public abstract class M3uParser {

    /**
     * Matches name="value" pairs, where names are word characters and hyphens and values contain
     * no double quote; unquoted values are not captured. For example, tvg-id="a.b"
     * group-title="News" yields two pairs.
     */
    public static final Pattern attributePattern = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public static Playlist fetch(String playlistUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(playlistUrl).openConnection();
        conn.setRequestProperty("User-Agent", HttpConfig.userAgent);
        // Connecting waits at most 8 s and each read at most 15 s; a stall raises
        // SocketTimeoutException, an IOException that fetch passes up.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(),"UTF-8")) {
            return parse(reader, playlistUrl);
        } finally {
            // The connection is disconnected whether parsing returns or throws.
            conn.disconnect();
        }
    }

    /** Parses an M3U stream; relative URLs are resolved against {@code playlistUrl}. */
    public static Playlist parse(InputStreamReader reader, String playlistUrl) throws IOException {

        Playlist playlist = new Playlist();
        final BufferedReader lines = new BufferedReader( reader, 65536 );

        String line;
        String pendingTitle = null;
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        int defaultChno = 0;
        // The base is built once, before any line is read, so a malformed playlistUrl throws at
        // this point; every relative URL below is resolved against it.
        URL base = new URL(playlistUrl);

        while ((line = lines.readLine()) != null) {

            line = line.trim();

            if (line.startsWith("#EXTM3U")) {

                Matcher matcher = attributePattern.matcher(line);
                while (matcher.find()) {

                    if ("live-thumb-base".equals(matcher.group(1))) {
                        playlist.thumbBase = matcher.group(2);
                    } else if ("live-thumb-refresh".equals(matcher.group(1))) {
                        // Values below 10 are raised to 10, and unparsable ones become 30; for
                        // example "5" gives 10 and "x" gives 30.
                        playlist.thumbRefreshMinutes = Math.max(10, parseIntOr(30, matcher.group(2)));
                    } else if ("live-thumb-cachebust".equals(matcher.group(1))) {
                        // Any value other than no, in any letter case, keeps cache busting on.
                        playlist.thumbCacheBust = !"no".equalsIgnoreCase(matcher.group(2));
                    } else if ("thumb-aspect".equals(matcher.group(1))) {
                        playlist.thumbAspect43 = "4:3".equals(matcher.group(2).trim());
                    } else if ("brand-logo".equals(matcher.group(1))) {
                        playlist.brandLogo = matcher.group(2);
                    } else if ("json-epg".equals(matcher.group(1))) {
                        playlist.jsonEpg = matcher.group(2);
                    } else if (!"brand-name".equals(matcher.group(1))
                            && ("url-tvg".equals(matcher.group(1)) || "x-tvg-url".equals(matcher.group(1)))) {
                        // url-tvg and x-tvg-url both set xmltvUrl, so whichever appears later on
                        // the header line wins.
                        playlist.xmltvUrl = matcher.group(2);
                    }

                }

            } else if (line.startsWith("#EXTINF:")) {

                // Attributes are cleared for each EXTINF so the previous entry's values do not
                // carry over; a name repeated on the same line keeps its last value.
                attributes.clear();
                Matcher m = attributePattern.matcher(line);
                while (m.find()) attributes.put(m.group(1), m.group(2));

                // The title starts after the first comma outside double quotes, so commas inside
                // attribute values are skipped; for example #EXTINF:-1 tvg-name="A, B",News gives
                // News.
                int comma = -1;
                boolean inQuotes = false;
                for (int i = 0; i < line.length(); i++) {
                    if (line.charAt(i) == '"') inQuotes = !inQuotes;
                    if (line.charAt(i) == ',' && !inQuotes) {
                        comma = i;
                        break;
                    }
                }
                pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : "Unknown";

            } else if (!line.isEmpty() && !line.startsWith("#") && pendingTitle != null) {

                // Only a line after an EXTINF reaches here, because pendingTitle is null
                // otherwise, so URL lines with no EXTINF before them are ignored.
                String group = attributes.get("group-title");

                if (group == null || group.isEmpty()) group = "Other";

                // catchup-days is used whenever present, even if empty, and tvg-rec only
                // otherwise; a missing or non-numeric value gives 0 days.
                final String catchupKey = attributes.containsKey("catchup-days") ? "catchup-days" : "tvg-rec";
                final int catchupDays = parseIntOr(0, attributes.get(catchupKey));
                String catchupSource = attributes.get("catchup-source");
                if (catchupSource != null && !catchupSource.isEmpty()) {
                    try {
                        // A source that cannot be resolved is kept exactly as written.
                        catchupSource = new URL(base, catchupSource).toString(); // resolve against playlist
                    } catch (MalformedURLException ignore) {
                    }
                }

                // defaultChno counts stream entries, so an entry without a usable tvg-chno gets
                // its position in the file; for example, the third stream gets 3.
                defaultChno++;
                final int chno = parseIntOr(defaultChno, attributes.get("tvg-chno"));
                String liveThumb = attributes.get("live-thumb");
                // An empty value or none, in any letter case, is kept as written without
                // resolving.
                if (liveThumb != null && !liveThumb.isEmpty() && !"none".equalsIgnoreCase(liveThumb)) {
                    try {
                        liveThumb = new URL(base, liveThumb).toString(); // resolve against playlist
                    } catch (MalformedURLException ignore) {
                    }
                }
                boolean radio = "true".equalsIgnoreCase(attributes.get("radio")) || "1".equals(attributes.get("radio"));
                String title = pendingTitle;

                // The title is empty when nothing follows the comma, and then tvg-name is used if
                // it is given.
                if (title.isEmpty() && attributes.get("tvg-name") != null) {
                    title = attributes.get("tvg-name");
                }

                try {
                    line = new URL(base, line).toString(); // resolve relative stream paths
                } catch (MalformedURLException ignore) {
                }

                final Channel channel = new Channel(title, line,
                        attributes.get("tvg-logo"), attributes.get("tvg-id"), chno, catchupDays, catchupSource,
                        liveThumb, parseIntOr(0, attributes.get("live-thumb-refresh")), radio);
                // Each entry joins its group's list, so a channel listed under two groups appears
                // in both.
                playlist.groups.computeIfAbsent(group, k -> new ArrayList<>()).add(channel);

                // The key map keeps the first channel seen for a key. Later entries with the same
                // tvg-id, or the same URL when they have no id, appear only in their groups.
                if (!playlist.channels.containsKey(channel.getKey())) {
                    playlist.channels.put(channel.getKey(), channel);
                }

                // One EXTINF yields at most one channel; a second URL line needs its own EXTINF.
                pendingTitle = null;

            }
        }

        // A group named Favorites is dropped from the groups after parsing, while its channels
        // stay in the key map.
        playlist.groups.remove("Favorites");
        return playlist;

    }

    /**
     * Surrounding whitespace is trimmed before parsing; for example " 12 " gives 12, while null or
     * "12a" gives fallback.
     */
    public static int parseIntOr(int fallback, String value) {
        if (value == null) return fallback;
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignore) { return fallback; }
    }

}
