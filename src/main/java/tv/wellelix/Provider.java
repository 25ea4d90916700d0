package tv.wellelix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider's rules and services: catch-up rules and archive addresses, guide id encoding, and the
 * provider service (token to playlist URL, update record). The provider's base address is the
 * system property tv.wellelix.provider; without it no provider call is made.
 */
public final class Provider {
    private Provider() {
    }

    /** True when the programme has started and began within the channel's catch-up days. */
    public static boolean canReplay(Channel channel, Programme p, long now) {
        return channel.catchupDays > 0 && channel.catchupSource != null && !channel.catchupSource.isEmpty()
                && p.start < now && p.start >= now - channel.catchupDays * 86400000L;
    }

    /**
     * Archive address from the channel's catchup-source, or null without one. Placeholders filled:
     * {utc} start and {utcend} end in epoch seconds, {duration} end minus start in seconds.
     */
    public static String archiveUrl(Channel channel, long startMs, long endMs) {
        String template = channel.catchupSource;
        if (template == null || template.isEmpty()) {
            return null;
        }
        long start = startMs / 1000L;
        long end = endMs / 1000L;
        return template.replace("{utc}", Long.toString(start))
                .replace("{utcend}", Long.toString(end))
                .replace("{duration}", Long.toString(end - start));
    }

    /** A guide id made safe for a query string (UTF-8). */
    public static String encodeId(String id) throws UnsupportedEncodingException {
        return URLEncoder.encode(id, "UTF-8");
    }

    /** True when the entry is a playlist URL (http or https) rather than a provider token. */
    public static boolean isPlaylistUrl(String text) {
        String lower = text.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Resolves a provider token to its playlist URL; a failure throws with a readable message. */
    public static String resolveToken(String token) throws IOException, JSONException {
        String base = providerBase();
        if (base == null) {
            throw new IOException("No provider service configured");
        }
        HttpURLConnection conn = open(base + "/token/" + URLEncoder.encode(token.trim(), "UTF-8"));
        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                InputStream err = conn.getErrorStream();
                String error = null;
                if (err != null) {
                    try {
                        error = new JSONObject(read(err)).optString("error", null);
                    } catch (JSONException e) {
                        error = null;
                    }
                }
                throw new IOException(error == null || error.isEmpty() ? "HTTP " + code : error);
            }
            return new JSONObject(read(conn.getInputStream())).getString("url");
        } finally {
            conn.disconnect();
        }
    }

    /** The provider's latest update record, or null when no provider is configured. */
    public static UpdateInfo fetchUpdate() throws IOException, JSONException {
        String base = providerBase();
        if (base == null) {
            return null;
        }
        HttpURLConnection conn = open(base + "/update");
        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            JSONObject json = new JSONObject(read(conn.getInputStream()));
            return new UpdateInfo(json.optInt("code", 0), json.optInt("min", 0),
                    json.optString("name", ""), json.optString("url", ""), json.optString("notes", ""));
        } finally {
            conn.disconnect();
        }
    }

    // The base address without a trailing slash, or null when the setting is absent or empty.
    private static String providerBase() {
        String base = System.getProperty("tv.wellelix.provider", "").trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base.isEmpty() ? null : base;
    }

    private static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setRequestProperty("User-Agent", HttpConfig.userAgent);
        // Connect timeout 8 s, read timeout 15 s, as for the playlist.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        return conn;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                body.write(chunk, 0, n);
            }
            return body.toString("UTF-8");
        }
    }
}
