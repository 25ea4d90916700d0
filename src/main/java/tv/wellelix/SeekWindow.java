/*
 * Snapshot of one seek key press. The allowed window is widened to include the current position.
 * The first step is 30 seconds in the pressed direction, clipped to that window.
 */
package tv.wellelix;

public final class SeekWindow {
    public final long position;
    public final long lowerBound;
    public final long upperBound;
    public final long pressedAt;
    public final int direction;
    public double seekStep;

    public SeekWindow(long position, long seekBack, long seekForward, long pressedAt, boolean forward) {
        this.position = position;
        this.lowerBound = Math.min(seekBack, this.position);
        this.upperBound = Math.max(seekForward, this.position);
        this.pressedAt = pressedAt;
        this.direction = forward ? 1 : -1;
        this.seekStep = 30000L * this.direction;
        // Example: position 100000 with forward bound 115000 and a forward press gives upperBound
        // 115000 and a step of min(15000, 30000) = 15000.
        this.seekStep = Math.max(this.lowerBound - this.position, Math.min(this.upperBound - this.position, this.seekStep));
    }
}
