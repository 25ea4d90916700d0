/*
 * Keeps an XMLTV programme guide in SQLite and answers lookups from it. download fetches the feed
 * and parseXmltv streams it into staging tables, then swaps them in together with new meta rows.
 * download then clears the cached channel lookups and calls loadMeta, which refreshes the volatile
 * summary fields. resolveChannelId maps a Channel to a guide id through its tvgId or a
 * normalized-name index, and refreshNowNext uses it to publish a nowNext map keyed by channel key.
 * Downloads are serialized on downloadLock, while readers rely on volatile fields and lookups that
 * are rebuilt lazily.
 */
package tv.wellelix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GuideDatabase extends SQLiteOpenHelper {

  private static final String DB_NAME = "xmltv.db";
  private static final int DB_VERSION = 2;

  public volatile boolean ready;
  public volatile boolean hasProgrammes;
  public volatile int programmeCount;
  public volatile int channelCount;
  public volatile long updatedTime;
  public volatile String sourceUrl;

  public final Object downloadLock = new Object();
  /**
   * Replaced as a whole by refreshNowNext and never changed in place, so a reader sees either the
   * old map or the new one.
   */
  public volatile Map nowNext = Collections.emptyMap();

  /**
   * Normalized channel name to guide id; it is built once per download and guarded by its own
   * monitor.
   */
  public final HashMap<String, String> channelNameIndex = new HashMap<>();
  public volatile boolean channelsLoaded;
  public volatile HashSet channelIds;

  public volatile long lastQueryTime;

  public GuideDatabase(Context context) {
    super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
  }

  @Override public final void onConfigure(SQLiteDatabase db) { db.enableWriteAheadLogging(); }

  @Override public final void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE prog (ch TEXT NOT NULL, s INTEGER NOT NULL, e INTEGER NOT NULL, t TEXT, d TEXT)");
    db.execSQL("CREATE INDEX prog_cs ON prog (ch, s)");
    db.execSQL("CREATE INDEX prog_s ON prog (s)");
    db.execSQL("CREATE TABLE chan (id TEXT PRIMARY KEY, name TEXT)");
    db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT)");
  }

  @Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Version 1 only lacks the prog_s index; any other older version is wiped and recreated, which
    // discards the cached guide.
    if (oldVersion == 1) {
      db.execSQL("CREATE INDEX IF NOT EXISTS prog_s ON prog (s)");
    } else {
      db.execSQL("DROP TABLE IF EXISTS prog");
      db.execSQL("DROP TABLE IF EXISTS chan");
      db.execSQL("DROP TABLE IF EXISTS meta");
      onCreate(db);
    }
  }

  public final ArrayList queryProgrammes(String channelId, long startMs, long endMs) {
    ArrayList result = new ArrayList();
    if (channelId == null) return result;
    // Selects by overlap rather than containment: a 10:00–11:00 programme is returned for a
    // 10:30–12:00 window because its end is after the start and its start is before the end. Query
    // errors leave the list empty or partial.
    try (
        Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT s, e, t, d FROM prog WHERE ch=? AND e>? AND s<? ORDER BY s",
        new String[] { channelId, Long.toString(startMs), Long.toString(endMs) })) {
      while (cursor.moveToNext()) {
        long start = cursor.getLong(0);
        long end = cursor.getLong(1);
        String title = cursor.getString(2);
        String desc = cursor.isNull(3) ? "" : cursor.getString(3);
        result.add(new Programme(title, desc, start, end));
      }
    } catch (Exception ignored) {}
    return result;
  }

  public final String resolveChannelId(Channel channel) {
    if (channel == null) return null;
    if (!channelsLoaded) {
      // Double-checked: only the first caller after a download scans chan, and others wait on the
      // same monitor.
      synchronized (channelNameIndex) {
        if (!channelsLoaded) {
          channelNameIndex.clear();
          try (
              Cursor cursor =
              getReadableDatabase().rawQuery("SELECT id, name FROM chan", null)) {
            while (cursor.moveToNext()) {
              String key = normalizeName(cursor.getString(1));
              // For duplicate normalized names, the first id read wins and later ones are ignored.
              if (!key.isEmpty() && !channelNameIndex.containsKey(key)) {
                channelNameIndex.put(key, cursor.getString(0));
              }
            }
          } catch (Exception ignored) {}
          channelsLoaded = true;
        }
      }
    }
    if (channel.tvgId != null && !channel.tvgId.isEmpty()) {
      HashSet ids = channelIds;
      // The id set is rebuilt after a download, because download nulls it and clears
      // channelsLoaded.
      if (ids == null || !channelsLoaded) {
        ids = new HashSet();
        try (
            Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM chan", null)) {
          while (cursor.moveToNext()) ids.add(cursor.getString(0));
        } catch (Exception ignored) {}
        channelIds = ids;
      }
      if (ids.contains(channel.tvgId)) return channel.tvgId;
    }
    String mapped;
    synchronized (channelNameIndex) { mapped = channelNameIndex.get(normalizeName(channel.name)); }
    // Prefers a tvgId that exists in the guide, then a name match, and finally the raw tvgId,
    // which may be null or absent from the guide.
    return mapped != null ? mapped : channel.tvgId;
  }

  public static String normalizeName(String name) {
    if (name == null) return "";
    String result = name.toLowerCase(java.util.Locale.ROOT).trim();
    // E.g. "BBC One HD" becomes "bbc one hd", then "bbc one", then "bbcone". " hd" is checked
    // first, so "Sky FHD" is caught by the " fhd" rule instead.
    if (result.endsWith(" hd")) result = result.substring(0, result.length() - 3);
    if (result.endsWith(" fhd")) result = result.substring(0, result.length() - 4);
    return result.replaceAll("[^\\p{L}\\p{N}]+", "");
  }

  public final void refreshNowNext(long nowMs, Collection channels) {
    // Re-query at most once a minute unless nothing is cached yet.
    if (nowMs - lastQueryTime < 60_000 && !nowNext.isEmpty()) return;

    HashMap<String, NowNextPair> pairs = new HashMap<>();

    // Only programmes that start within 8 hours before now and 12 hours after now and have not
    // ended are read, so a programme that began earlier than that is never reported as current.
    try (
        Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT ch, s, e, t FROM prog WHERE s>? AND s<? AND e>? ORDER BY ch, s",
        new String[] {
            Long.toString(nowMs - 8 * 3600_000L),
            Long.toString(nowMs + 12 * 3600_000L),
            Long.toString(nowMs)
        })) {
      while (cursor.moveToNext()) {
        String ch = cursor.getString(0);
        long start = cursor.getLong(1);
        long end = cursor.getLong(2);
        NowNextPair pair = pairs.get(ch);
        if (pair == null) pairs.put(ch, pair = new NowNextPair());
        Programme programme = new Programme(cursor.getString(3), null, start, end);
        // Rows arrive sorted by channel and start, so the first airing row becomes now and the
        // first later one becomes next. With now at 12:00, rows 11:30–12:30, 12:30–13:00 and
        // 13:00–14:00 yield now = 11:30 and next = 12:30.
        if (start <= nowMs && nowMs < end) {
          if (pair.now == null) pair.now = programme;
        } else if (start > nowMs && pair.next == null) {
          pair.next = programme;
        }
      }
    } catch (Exception ignored) {}

    HashMap result = new HashMap();
    for (Channel channel : (Collection<Channel>) channels) {
      NowNextPair pair = pairs.get(resolveChannelId(channel));
      // Channels with no guide rows are left out of the map instead of mapped to an empty pair.
      if (pair != null) result.put(channel.getKey(), pair);
    }
    nowNext = result;
    lastQueryTime = nowMs;
  }

  public final void loadMeta() {
    String updated = readMeta("updated");
    String count = readMeta("count");
    String channels = readMeta("channels");
    // A missing or unparseable value becomes 0, so ready is always set even if the meta table is
    // empty or corrupt.
    try {
      updatedTime = updated != null ? Long.parseLong(updated) : 0;
    } catch (NumberFormatException other) {
      updatedTime = 0;
    }
    try {
      programmeCount = count != null ? Integer.parseInt(count) : 0;
    } catch (NumberFormatException other) {
      programmeCount = 0;
    }
    try {
      channelCount = channels != null ? Integer.parseInt(channels) : 0;
    } catch (NumberFormatException other) {
      channelCount = 0;
    }
    sourceUrl = readMeta("url");
    hasProgrammes = programmeCount > 0;
    ready = true;
  }

  public final String readMeta(String key) {
    try (
        Cursor cursor =
        getReadableDatabase().rawQuery("SELECT v FROM meta WHERE k=?", new String[] { key })) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  public final void download(String url, ProgressListener progress) throws IOException, XmlPullParserException {
    synchronized (downloadLock) {
      progress.setStatus("Downloading guide");
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(60_000);
      connection.setRequestProperty("User-Agent", HttpConfig.userAgent);
      connection.setRequestProperty("Accept-Encoding", "gzip, identity");
      try {
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
        InputStream raw = connection.getInputStream();
        // Decompresses when the server declares gzip; the magic-byte check below then catches a
        // gzip file that is itself sent with or without that header.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
          raw = new GZIPInputStream(raw, 65536);
        }
        BufferedInputStream stream = new BufferedInputStream(raw, 65536);
        // Some servers send gzip files without a Content-Encoding header; check the magic bytes.
        stream.mark(4);
        int first = stream.read();
        int second = stream.read();
        stream.reset();
        if (first == 0x1f && second == 0x8b) {
          stream = new BufferedInputStream(new GZIPInputStream(stream, 65536), 65536);
        }
        parseXmltv(stream, url, progress);
      } finally {
        connection.disconnect();
      }
      // Clears the caches only after a successful parse, so a failed download leaves the current
      // lookups in place.
      lastQueryTime = 0;
      channelsLoaded = false;
      channelIds = null;
      loadMeta();
    }
  }

  public final void parseXmltv(BufferedInputStream stream, String url, ProgressListener progress)
      throws IOException, XmlPullParserException {
    // Only programmes that end after now minus 15 days and start before now plus 8 days are
    // stored.
    final long nowMs = System.currentTimeMillis();
    final long minEnd = nowMs - 15 * 24 * 3600_000L;
    final long maxStart = nowMs + 8 * 24 * 3600_000L;

    SQLiteDatabase db = getWritableDatabase();
    // Writes go to staging tables, so prog and chan stay readable during the parse; leftovers from
    // an earlier failed run are dropped here first.
    db.execSQL("DROP TABLE IF EXISTS prog_new");
    db.execSQL("CREATE TABLE prog_new (ch TEXT NOT NULL, s INTEGER NOT NULL, e INTEGER NOT NULL, t TEXT, d TEXT)");
    db.execSQL("DROP TABLE IF EXISTS chan_new");
    db.execSQL("CREATE TABLE chan_new (id TEXT PRIMARY KEY, name TEXT)");
    SQLiteStatement progStmt =
        db.compileStatement("INSERT INTO prog_new (ch, s, e, t, d) VALUES (?, ?, ?, ?, ?)");
    SQLiteStatement chanStmt =
        db.compileStatement("INSERT OR REPLACE INTO chan_new (id, name) VALUES (?, ?)");

    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(stream, null);

    final int batchSize = 5000;
    int programmes = 0;
    int channels = 0;
    int inBatch = 0;
    boolean inTransaction = false;
    try {
      // Commits every 5000 programmes to keep each transaction small. If an exception occurs, only
      // the open batch is rolled back, and the partly filled staging tables wait for the next run
      // to drop them.
      db.beginTransaction();
      inTransaction = true;

      String tag = null, text = null, currentChannelId = null, channelName = null, programmeChannelId = null;
      String title = null, desc = null;
      long start = 0, end = 0;

      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
          event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          tag = parser.getName();
          text = null;
          if ("channel".equals(tag)) {
            currentChannelId = parser.getAttributeValue(null, "id");
            channelName = null;
          } else if ("programme".equals(tag)) {
            programmeChannelId = parser.getAttributeValue(null, "channel");
            start = parseTime(parser.getAttributeValue(null, "start"));
            end = parseTime(parser.getAttributeValue(null, "stop"));
            title = null;
            desc = null;
          }
        } else if (event == XmlPullParser.TEXT) {
          if (tag != null && ("title".equals(tag) || "desc".equals(tag)
              || "display-name".equals(tag) || "sub-title".equals(tag))) {
            // Text may arrive in several events, so it is appended until the element closes.
            text = text == null ? parser.getText() : text + parser.getText();
          }
        } else if (event == XmlPullParser.END_TAG) {
          String name = parser.getName();
          if ("display-name".equals(name)) {
            if (channelName == null && text != null) channelName = text.trim();
          } else if ("title".equals(name)) {
            if (title == null && text != null) title = text.trim();
          } else if ("sub-title".equals(name)) {
            // A sub-title is joined to an existing title with " · ", e.g. "News" and "Late" become
            // "News · Late"; a sub-title before any title is dropped.
            if (title != null && text != null && !text.trim().isEmpty()) {
              title = title + " · " + text.trim();
            }
          } else if ("desc".equals(name)) {
            if (desc == null && text != null) desc = text.trim();
          } else if ("channel".equals(name)) {
            // INSERT OR REPLACE means a repeated channel id keeps the last display name seen.
            if (currentChannelId != null) {
              chanStmt.bindString(1, currentChannelId);
              chanStmt.bindString(2, channelName != null ? channelName : "");
              chanStmt.executeInsert();
              channels++;
            }
            currentChannelId = null;
          } else if ("programme".equals(name)) {
            if (programmeChannelId != null && end > start && end > minEnd && start < maxStart) {
              progStmt.bindString(1, programmeChannelId);
              progStmt.bindLong(2, start);
              progStmt.bindLong(3, end);
              progStmt.bindString(4, title != null ? title : "");
              if (desc == null) {
                progStmt.bindNull(5);
              } else {
                // Descriptions longer than 400 characters are cut to 400 plus an ellipsis.
                progStmt.bindString(5, desc.length() > 400 ? desc.substring(0, 400) + "…" : desc);
              }
              progStmt.executeInsert();
              programmes++;
              if (++inBatch >= batchSize) {
                inBatch = 0;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                progress.setStatus("Parsing guide  ·  " + programmes + " programmes");
              }
            }
            programmeChannelId = null;
          }
          // Clearing tag stops whitespace between elements from being collected as text.
          tag = null;
          text = null;
        }
      }

      db.setTransactionSuccessful();
      // Cleared before endTransaction so the outer finally does not end the same transaction
      // twice.
      inTransaction = false;
      db.endTransaction();
      // An empty result discards the staging tables and keeps the previous guide instead of
      // replacing it with nothing.
      if (programmes == 0) {
        db.execSQL("DROP TABLE prog_new");
        db.execSQL("DROP TABLE chan_new");
        throw new IOException("No programmes found in XMLTV");
      }

      progress.setStatus("Indexing guide");
      // The swap, index creation and meta rows commit as one transaction, so readers never see
      // prog without chan or without its meta. Dropping prog also drops its old indexes, which
      // lets the same index names be created again here.
      db.beginTransaction();
      try {
        db.execSQL("DROP TABLE IF EXISTS prog");
        db.execSQL("ALTER TABLE prog_new RENAME TO prog");
        db.execSQL("DROP TABLE IF EXISTS chan");
        db.execSQL("ALTER TABLE chan_new RENAME TO chan");
        db.execSQL("CREATE INDEX prog_cs ON prog (ch, s)");
        db.execSQL("CREATE INDEX prog_s ON prog (s)");
        db.execSQL("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", new Object[] { "url", url });
        db.execSQL("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)",
            new Object[] { "updated", Long.toString(nowMs) });
        db.execSQL("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)",
            new Object[] { "count", Integer.toString(programmes) });
        db.execSQL("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)",
            new Object[] { "channels", Integer.toString(channels) });
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      progress.setStatus(null);
    } finally {
      if (inTransaction) db.endTransaction();
      progStmt.close();
      chanStmt.close();
    }
  }

  // Parses an XMLTV timestamp ("yyyyMMddHHmmss +hhmm") into epoch milliseconds; 0 if unparseable.
  public static long parseTime(String raw) {
    // Needs at least four characters for the year; a string with no leading digit also gives 0
    // below.
    if (raw == null || raw.length() < 4) return 0;
    int pos = 0, stage = 0;
    int[] parts = new int[6], widths = { 4, 2, 2, 2, 2, 2 };
    while (stage < 6 && pos < raw.length()) {
      int value = 0, taken = 0;
      // Reads up to the field width in digits and stops at the first non-digit; missing month and
      // day become 1, and missing time fields become 0.
      while (taken < widths[stage] && pos < raw.length() && Character.isDigit(raw.charAt(pos))) {
        value = value * 10 + (raw.charAt(pos++) - '0');
        taken++;
      }
      if (taken == 0) break;
      parts[stage++] = value;
    }
    if (stage == 0) return 0;
    while (pos < raw.length() && raw.charAt(pos) == ' ') pos++;
    long offsetSeconds = 0;
    if (pos < raw.length() && (raw.charAt(pos) == '+' || raw.charAt(pos) == '-')) {
      int sign = raw.charAt(pos++) == '-' ? -1 : 1;
      int hours = 0, minutes = 0, taken = 0;
      while (taken < 2 && pos < raw.length() && Character.isDigit(raw.charAt(pos))) {
        hours = hours * 10 + (raw.charAt(pos++) - '0');
        taken++;
      }
      taken = 0;
      while (taken < 2 && pos < raw.length() && Character.isDigit(raw.charAt(pos))) {
        minutes = minutes * 10 + (raw.charAt(pos++) - '0');
        taken++;
      }
      // The offset is subtracted below, so "+0130" gives 5400 seconds and a result 5,400,000 ms
      // earlier than the same string without an offset.
      offsetSeconds = sign * (hours * 3600L + minutes * 60L);
    }
    long year = parts[0];
    long month = Math.max(1, parts[1]);
    long day = Math.max(1, parts[2]);
    long hour = parts[3], minute = parts[4], second = parts[5];
    // Days since the Unix epoch for a proleptic Gregorian date (March-based years).
    year -= month <= 2 ? 1 : 0;
    long era = (year >= 0 ? year : year - 399) / 400;
    long yearOfEra = year - era * 400;
    long dayOfYear = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
    long dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
    long days = era * 146097 + dayOfEra - 719468;
    return (days * 86400L + hour * 3600L + minute * 60L + second - offsetSeconds) * 1000L;
  }
}
