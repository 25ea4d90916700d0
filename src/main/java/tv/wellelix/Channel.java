package tv.wellelix;

public final class Channel {
    public final String name;
    public final String url;
    public final String logo;
    public final String tvgId;
    public final int chno;
    public final int catchupDays;
    public final String catchupSource;
    public final String liveThumb;                  // per-channel live thumbnail URL
    /** {@code live-thumb-refresh} value from the channel's EXTINF, 0 when absent. */
    public final int thumbRefresh;
    /** Radio channel, from the EXTINF {@code radio} attribute ({@code true} or {@code 1}). */
    public final boolean radio;

    public Channel(String name, String url, String logo, String tvgId, int chno,
                   int catchupDays, String catchupSource, String liveThumb, int thumbRefresh,
                   boolean radio) {
        this.name = name;
        this.url = url;
        this.logo = logo;
        this.tvgId = tvgId;
        this.chno = chno;
        this.catchupDays = Math.max(0, catchupDays); // never negative
        this.catchupSource = catchupSource;
        this.liveThumb = liveThumb;
        // Stored as parsed, unlike the playlist-wide refresh period, so 0 or values under 10 pass
        // through.
        this.thumbRefresh = thumbRefresh;
        this.radio = radio;
    }

    /** Channel key: tvg-id, falling back to the stream URL. */
    public final String getKey() {
        // An empty tvg-id counts as absent, and channels sharing a tvg-id share one key.
        return tvgId == null || tvgId.isEmpty() ? url : tvgId;
    }
}
