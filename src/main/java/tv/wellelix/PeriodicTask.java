/*
 * Every kind except 3 reposts itself on activity.handler after its work, so one posted instance
 * keeps ticking. Kind 0 stops when chrome is hidden or focusState is 1, and the seek kind stops
 * once seekState is null. Kind 3 does not repost; it hands an EpgRefreshTask to the background
 * executor, and only while the activity is started.
 */
package tv.wellelix;

import android.os.Handler;
import android.os.SystemClock;

/** UI ticks selected by {@code kind}: progress, clock, guide rows, background EPG refresh and
 *  the hold-to-seek step. */
public final class PeriodicTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public PeriodicTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity a = activity;
                if (!a.chromeShown || a.focusState == 1) return;
                a.updateNowPlaying();
                a.handler.postDelayed(this, 1000);
                return;
            }
            case 1: {
                MainActivity a = activity;
                a.clockView.setText(a.formatTime(a.epgClient.serverNow()));
                a.handler.postDelayed(this, 10_000);
                return;
            }
            case 2: {
                MainActivity a = activity;
                ShelfAdapter shelves = a.shelfAdapter;
                if (shelves != null && a.focusState != 2) shelves.refreshRows(a.wall, true);
                a.handler.postDelayed(this, 5000);
                return;
            }
            case 3:
                if (activity.started) {
                    activity.backgroundExecutor.execute(new EpgRefreshTask(this, activity.epgClient, 0));
                }
                return;
            default: {
                MainActivity a = activity;
                SeekWindow seek = a.seekState;
                if (seek == null) return;
                // This is the hold time in seconds since the key press, floored at zero.
                double seekTimeSec = Math.max(0L, SystemClock.uptimeMillis() - seek.pressedAt) / 1000.0;   // held
                // The ramp's rate, 3.5t² + 10t + 4, reaches 240 at t = (√3404 − 10) / 7, about 6.9
                // s.
                double rampT = (Math.sqrt(3404.0) + -10.0) / 7.0;   // where the ramp's rate reaches 240
                double t = Math.min(seekTimeSec, rampT);
                double ramp = 1.1666666666666667 * t * t * t + (5.0 * t * t + 4.0 * t);
                // cubic ramp up to rampT, linear at 240 per second past it
                double magnitudeMs = seek.seekStep = ((seekTimeSec > rampT ? ramp + (seekTimeSec - rampT) * 240.0 : ramp) * 1000.0 + 30000.0) * seek.direction;
                // For example, with position 10 s above lowerBound, a backward step of 30 s is cut
                // to −10 s.
                seek.seekStep = Math.max(seek.lowerBound - seek.position, Math.min(seek.upperBound - seek.position, magnitudeMs));   // clamp to the window
                a.seekHud.setText(a.seekLabel(a.seekState));
                Handler handler = a.handler;
                handler.removeCallbacks(a.hideChromeTask);      // holding keeps chrome up
                a.updateNowPlaying();
                // Reposting every 50 ms keeps the step and the HUD growing for as long as the key
                // is held.
                handler.postDelayed(this, 50);
                return;
            }
        }
    }
}
