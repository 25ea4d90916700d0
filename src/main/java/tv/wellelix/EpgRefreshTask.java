/*
 * Background step of the periodic now/next guide refresh, built around one EpgFetcher and the
 * PeriodicTask that reaches the activity. Kind 0 gathers guide data and hands every result to the
 * activity's handler as an EpgUpdateTask, which stores nowNextJson and schedules the next run. It
 * may then sync the fetcher's server clock from /bootstrap, and when that moved the clock it posts
 * a kind 1 copy of itself that redraws the guide. The fetcher's nowCache, clockSyncTried, sync
 * fields and activeConnection are state shared with other code.
 */
package tv.wellelix;

import android.os.SystemClock;
import android.util.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Kind 0 loads the "now&next" EPG in the background (cached copy first, then the server, or the
 * channel source when there is no EPG URL), publishes it on the main thread and syncs the server
 * clock once. Kind 1 refreshes the guide after that sync moved the clock.
 */
public final class EpgRefreshTask implements Runnable {
    /**
     * 0 runs the fetch and clock sync; any other value only redraws the guide.
     */
    public final int kind;
    public final PeriodicTask periodicTask;
    public final EpgFetcher epgFetcher;

    public EpgRefreshTask(PeriodicTask task, EpgFetcher fetcher, int kind) {
        this.kind = kind;
        this.periodicTask = task;
        this.epgFetcher = fetcher;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PeriodicTask task = this.periodicTask;
                EpgFetcher fetcher = this.epgFetcher;
                SystemClock.elapsedRealtime();
                boolean notFound = false;
                JSONObject channels;
                // With an EPG endpoint, data comes from the server; otherwise the channel source
                // fills in now/next itself.
                if (fetcher.hasGuide()) {
                    // The cache is read only while the activity has no now/next data yet, and the
                    // posted task checks that again on the main thread before using it.
                    if (task.activity.nowNextJson == null) {
                        File cacheFile = fetcher.cacheFile;
                        JSONObject cachedChannels;
                        // A cached copy is only used while it is at most a day old.
                        if (cacheFile != null && cacheFile.isFile() && System.currentTimeMillis() - cacheFile.lastModified() <= 86400000L) {
                            // The whole file is read into memory in 8 KB chunks; a read or parse
                            // error, or a missing "channels" object, gives null and nothing is
                            // posted.
                            try (InputStream in = new FileInputStream(cacheFile)) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = in.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    out.write(buffer, 0, read);
                                }
                                cachedChannels = new JSONObject(out.toString("UTF-8")).optJSONObject("channels");
                            } catch (Exception e) {
                                cachedChannels = null;
                            }
                        } else {
                            cachedChannels = null;
                        }
                        if (cachedChannels != null) {
                            task.activity.handler.post(new EpgUpdateTask(task, fetcher, cachedChannels));
                        }
                    }
                    try {
                        // The fresh result replaces nowCache; any failure here leaves channels
                        // null.
                        fetcher.nowCache = fetcher.fetch("/now", fetcher.nowCache, 30000L, fetcher.cacheFile);
                        channels = fetcher.nowCache.json.optJSONObject("channels");
                    } catch (Exception e) {
                        // The prefix matches any status from 400 to 409, for example "EPG HTTP
                        // 404" or "EPG HTTP 401".
                        if (e.getMessage() != null && e.getMessage().startsWith("EPG HTTP 40")) {
                            notFound = true;
                        }
                        channels = null;
                    }
                } else {
                    // loadMeta may still leave the source not ready, so readiness is checked again
                    // before refreshing from the playlist's channels.
                    if (!task.activity.channelSource.ready) {
                        task.activity.channelSource.loadMeta();
                    }
                    if (task.activity.channelSource.ready) {
                        if (task.activity.shelves != null) {
                            task.activity.channelSource.refreshNowNext(fetcher.serverNow(), ((Playlist) task.activity.shelves.prefs).channels
                                .values());
                        }
                    }
                    channels = null;
                }

                // Posted even when channels is null, because the update task is what schedules the
                // next 45 s run and redraws for the channel-source path.
                task.activity.handler.post(new EpgUpdateTask(task, fetcher, notFound, channels));

                // clockSyncTried is set before the attempt, so the bootstrap clock sync runs at most once
                // per fetcher, whether or not it succeeds.
                if (fetcher.hasGuide() && !fetcher.clockSyncTried && fetcher.hasGuide()) {
                    fetcher.clockSyncTried = true;
                    // Server time before the sync, compared afterwards to measure how far the
                    // clock moved.
                    long before = fetcher.serverNow();
                    HttpURLConnection connection = null;
                    boolean rejected = false;
                    try {
                        long requestStart = SystemClock.elapsedRealtime();
                        connection = fetcher.openConnection("/bootstrap", null);
                        // A non-200 reply sets rejected, which suppresses the guide refresh below.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            rejected = true;
                        } else {
                            InputStream raw = connection.getInputStream();
                            // The body is decoded only when the reply says gzip.
                            InputStream in = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                                    ? new GZIPInputStream(raw) : raw;
                            // Reads are capped at 2 << 20, that is 2,097,152 bytes.
                            LimitedInputStream limited = new LimitedInputStream(in, 2 << 20);
                            InputStreamReader inputStreamReader = new InputStreamReader(limited, "UTF-8");
                            try (JsonReader jsonReader = new JsonReader(inputStreamReader)) {
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    // Only serverTime is used: other fields are skipped, and
                                    // reading stops once it is found.
                                    if ("serverTime".equals(jsonReader.nextName())) {
                                        long serverTime = jsonReader.nextLong();
                                        // Zero or negative values leave the previous sync
                                        // untouched.
                                        if (serverTime > 0L) {
                                            // Assume the reply was stamped halfway through the round trip.
                                            fetcher.syncElapsed = SystemClock.elapsedRealtime();
                                            // Example: a 400 ms round trip with serverTime
                                            // 1,000,000 stores 1,000,200 against the elapsed time
                                            // read at reply.
                                            fetcher.syncServerTime = serverTime + (fetcher.syncElapsed - requestStart) / 2L;
                                        }
                                        break;
                                    }
                                    jsonReader.skipValue();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The clock simply stays as it was.
                    } catch (Throwable t) {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        fetcher.activeConnection = null;
                        throw t;
                    }
                    // The connection is closed and activeConnection cleared on both the normal and
                    // the exception path.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    fetcher.activeConnection = null;
                    // Example: if serverNow moved by 45,000 ms, more than the 30,000 ms threshold,
                    // the guide is redrawn.
                    if (!rejected && Math.abs(fetcher.serverNow() - before) > 30000L) {
                        task.activity.handler.post(new EpgRefreshTask(task, fetcher, 1));
                    }
                }
                return;
            }
            default: {
                // Runs on the main thread and does nothing once the activity stopped or the
                // fetcher was replaced.
                MainActivity activity = this.periodicTask.activity;
                if (activity.started && this.epgFetcher == activity.epgClient) {
                    activity.refreshGuide();
                }
                return;
            }
        }
    }
}
