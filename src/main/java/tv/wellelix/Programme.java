/*
 * Immutable guide entry whose title defaults to "Untitled" and description to empty; it counts as
 * airing from its start up to, but excluding, its end.
 */
package tv.wellelix;

public final class Programme {

  public final long start;
  public final long end;

  public final String title;
  public final String description;

  public Programme(String title, String description, long start, long end) {
    this.start = start;
    this.end = end;
    this.title = title != null && !title.isEmpty() ? title : "Untitled";
    this.description = description != null ? description : "";
  }

  public final boolean isAiringAt(long now) { return start <= now && now < end; }
}
