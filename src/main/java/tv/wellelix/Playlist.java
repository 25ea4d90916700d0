package tv.wellelix;

import java.util.LinkedHashMap;
import java.util.List;

/** Parsed playlist: insertion-ordered groups plus a key→channel map. */
public final class Playlist {
    /**
     * Groups keep the order they first appear in the file, and each lists every channel,
     * duplicates included.
     */
    public final LinkedHashMap<String, List<Channel>> groups = new LinkedHashMap<>();
    /**
     * Holds only the first channel parsed for each key.
     */
    public final LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();

    /** Live-thumbnail base from {@code live-thumb-base} (null if absent). */
    public String thumbBase;
    /** Thumbnail refresh period from {@code live-thumb-refresh} (default 30, at least 10). */
    public int thumbRefreshMinutes = 30;
    /** {@code live-thumb-cachebust} from the header; false only when it is {@code no}. */
    public boolean thumbCacheBust = true;
    /** {@code thumb-aspect=4:3} in the header. */
    public boolean thumbAspect43;
    /** Brand logo from {@code brand-logo} — null if absent. */
    public String brandLogo;
    /** JSON EPG URL from {@code json-epg} — null if absent. */
    public String jsonEpg;
    /** Guide URL from {@code x-tvg-url}/{@code url-tvg} — null if absent. */
    public String xmltvUrl;
}
