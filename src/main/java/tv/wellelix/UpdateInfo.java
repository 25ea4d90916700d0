package tv.wellelix;

/** The provider's update record: version codes (latest, minimum) and the name, address and notes. */
public final class UpdateInfo {
    public final int latestVersion;
    public final int minVersion;
    public final String name;
    public final String url;
    public final String notes;

    public UpdateInfo(int code, int min, String name, String url, String notes) {
        this.latestVersion = code;
        this.minVersion = min;
        this.name = name;
        this.url = url;
        this.notes = notes;
    }
}
