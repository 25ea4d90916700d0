package tv.wellelix;

/** Receives progress text from a long-running job (GuideDatabase's download, parse and index steps); null when done. */
public interface ProgressListener {
    void setStatus(String status);
}
