/*
 * Downloads JSON guide documents from a base URL and turns them into Programme objects. fetch
 * serves a CacheEntry until its expiry passes. After that it asks openConnection for a request
 * that carries the entry's ETag. On 304 it renews the old entry; otherwise it reads a gzip-aware,
 * size-capped body into a new entry and can also write that body to a file. parseProgramme and
 * parseProgrammes decode single objects or parallel arrays, unescaping HTML entities. serverNow
 * uses the device clock until syncServerTime is nonzero, then projects the stored server reading
 * forward.
 */
package tv.wellelix;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches JSON guide data relative to a base URL, revalidating cached
 * responses with ETags and optionally keeping a copy on disk.
 */
public final class EpgFetcher {
    /**
     * Volatile so other threads see it. openConnection sets it before any request goes out, and
     * fetch clears it in its finally block.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * Server time and the elapsedRealtime at which it was taken, read together by serverNow; zero
     * here means no sync yet.
     */
    public volatile long syncServerTime;
    public volatile long syncElapsed;
    public boolean failed;
    /** Set once the /bootstrap clock sync was tried (EpgRefreshTask), so it runs once per fetcher. */
    public boolean clockSyncTried;
    public CacheEntry nowCache;
    /**
     * Uses LruMap variant 0 with access order, so it keeps at most 64 entries and evicts the least
     * recently used.
     */
    public final LruMap dayCache = new LruMap(4, 0.75F, true, 0);
    public final String baseUrl;
    public final File cacheFile;

    public EpgFetcher(File file, String url) {
        // Only one trailing slash is removed, so paths that start with '/' join without doubling
        // it.
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.baseUrl = url;
        // hasGuide reads baseUrl, which must already be assigned above. With no guide URL or no
        // directory there is no disk copy. Equal URLs map to the same file through the hex
        // hashCode.
        this.cacheFile = (!hasGuide() || file == null) ? null : new File(file, "now-" + Integer.toHexString(url.hashCode()) + ".json");
    }

    /** Decodes the few HTML entities the guide may contain, including ones missing their '&'. */
    public static String unescapeHtml(String s) {
        // Every handled entity ends in ';', so text without one is returned unchanged. Each "&"
        // form is replaced before its bare form; otherwise "&quot;" would leave a stray '&'.
        return s != null && s.indexOf(';') >= 0
                ? s.replace("&quot;", "\"").replace("quot;", "\"").replace("&amp;", "&").replace("amp;", "&")
                .replace("&#39;", "'").replace("#39;", "'").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&nbsp;", " ") : s;
    }

    public static Programme parseProgramme(JSONObject object) {
        if (object == null) {
            return null;
        }
        long start = object.optLong("s", -1L);
        long end = object.optLong("e", -1L);
        // Missing times default to -1, so a programme is kept only with a non-negative start and
        // an end strictly after it.
        if (start >= 0L && end > start) {
            String title = unescapeHtml(object.optString("t", "Untitled"));
            String subtitle = unescapeHtml(object.optString("st", ""));
            // An empty subtitle leaves the title alone. For example, "News" and "Late" become
            // "News · Late".
            return new Programme(title + (!subtitle.isEmpty() ? " \u00b7 ".concat(subtitle) : ""), null, start, end);
        }
        return null;
    }

    public static List parseProgrammes(JSONObject object) {
        if (object == null) {
            return Collections.emptyList();
        }
        // Programmes arrive as parallel arrays; index i of s, e, t and d describes one programme.
        JSONArray starts = object.optJSONArray("s");
        JSONArray ends = object.optJSONArray("e");
        JSONArray titles = object.optJSONArray("t");
        JSONArray descriptions = object.optJSONArray("d");
        // Both time arrays are required; without either the result is empty, and so is a document
        // with no valid pairs.
        if (starts != null && ends != null) {
            ArrayList list = new ArrayList<>();
            // The loop stops at the shorter time array. If the title or description array is
            // shorter, optString falls back to its default.
            for (int i = 0; i < Math.min(starts.length(), ends.length()); i++) {
                long start = starts.optLong(i, -1L);
                long end = ends.optLong(i, -1L);
                if (start >= 0L && end > start) {
                    // A missing titles array gives null titles, unlike parseProgramme, which falls
                    // back to "Untitled".
                    list.add(new Programme(titles == null ? null : unescapeHtml(titles.optString(i, "Untitled")),
                            descriptions == null ? null : unescapeHtml(descriptions.optString(i, "")), start, end));
                }
            }
            Collections.sort(list, new ProgrammeComparator(2));
            // A mutable ArrayList on success but an immutable empty list otherwise, so callers
            // should not add to the result.
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Returns the cached entry while it is fresh; otherwise requests the path,
     * reusing the entry on 304 and optionally writing the body to the given file.
     */
    public final CacheEntry fetch(String path, CacheEntry entry, long ttl, File file) throws IOException, JSONException {
        // Expiry is measured on elapsedRealtime, so changes to the wall clock do not affect
        // freshness.
        if (entry != null && entry.expiresAt > SystemClock.elapsedRealtime()) {
            return entry;
        }
        HttpURLConnection connection = openConnection(path, entry == null ? null : entry.etag);
        try {
            int responseCode = connection.getResponseCode();
            // A 304 with no entry to renew falls through to the non-200 error below. Renewal keeps
            // the old JSON and ETag and only pushes expiry out by ttl.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && entry != null) {
                entry.expiresAt = SystemClock.elapsedRealtime() + ttl;
                return entry;
            }
            // Errors still reach the finally block, which disconnects and clears activeConnection.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("EPG HTTP " + responseCode);
            }
            // On 200 a fresh entry is built, and the caller's old entry is left untouched.
            entry = new CacheEntry();
            InputStream inputStream = connection.getInputStream();
            InputStream source = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                    ? new GZIPInputStream(inputStream) : inputStream;
            // The limit wraps the decompressed stream, so it caps the expanded size at 6291456
            // bytes (6 MiB); going past it throws in the middle of the read.
            try (InputStream stream = new LimitedInputStream(source, 6291456)) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                while (true) {
                    int read = stream.read(chunk);
                    if (read == -1) {
                        break;
                    }
                    body.write(chunk, 0, read);
                }
                // Parsing happens before the file write, so a body that is not valid JSON throws
                // and is never saved.
                entry.json = new JSONObject(body.toString("UTF-8"));
                if (file != null) {
                    // The body goes to a .tmp file first and is then renamed. If the rename fails,
                    // the temp file is deleted and whatever file was there before stays in place.
                    File tempFile = new File(file.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tempFile)) {
                        body.writeTo(out);
                    }
                    if (!tempFile.renameTo(file)) {
                        tempFile.delete();
                    }
                }
            }
            // If the ETag header is absent this is null, and the next fetch sends no
            // If-None-Match.
            entry.etag = connection.getHeaderField("ETag");
            entry.expiresAt = SystemClock.elapsedRealtime() + ttl;
            return entry;
        } finally {
            connection.disconnect();
            activeConnection = null;
        }
    }

    public final boolean hasGuide() {
        String url = this.baseUrl;
        return url != null && !url.isEmpty();
    }

    public final long serverNow() {
        long serverTime = this.syncServerTime;
        if (serverTime == 0L) {
            return System.currentTimeMillis();
        }
        // Example: server time 1000000 taken at elapsed 500; at elapsed 2500 this returns 1002000.
        return SystemClock.elapsedRealtime() + serverTime - this.syncElapsed;
    }

    /**
     * Joins the base URL and the request path; when both carry a query string
     * the path's parameters come first, followed by the base URL's.
     */
    public final HttpURLConnection openConnection(String path, String etag) throws IOException {
        if (!hasGuide()) {
            throw new IOException("EPG HTTP 404 (no JSON guide declared)");
        }
        String base = this.baseUrl;
        // Only the first '?' in each string is split on. Example: base h/api?k=1 with path
        // /day?d=2 gives h/api/day?d=2&k=1, and path /now gives h/api/now?k=1.
        int queryAt = base.indexOf('?');
        String fullUrl;
        if (queryAt < 0) {
            fullUrl = base + path;
        } else {
            String basePath = base.substring(0, queryAt);
            String baseQuery = base.substring(queryAt + 1);
            int pathQueryAt = path.indexOf('?');
            if (pathQueryAt < 0) {
                fullUrl = basePath + path + "?" + baseQuery;
            } else {
                fullUrl = basePath + path.substring(0, pathQueryAt) + "?" + path.substring(pathQueryAt + 1) + "&" + baseQuery;
            }
        }
        HttpURLConnection openConnection = (HttpURLConnection) new URL(fullUrl).openConnection();
        this.activeConnection = openConnection;
        openConnection.setConnectTimeout(5000);
        openConnection.setReadTimeout(7000);
        // The platform HTTP cache is bypassed; revalidation goes through CacheEntry and
        // If-None-Match instead.
        openConnection.setUseCaches(false);
        openConnection.setRequestProperty("User-Agent", HttpConfig.userAgent);
        openConnection.setRequestProperty("Accept", "application/json");
        openConnection.setRequestProperty("Accept-Encoding", "gzip");
        if (etag != null) {
            openConnection.setRequestProperty("If-None-Match", etag);
        }
        return openConnection;
    }
}
