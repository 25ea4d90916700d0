/*
 * Shows one channel's programmes for a chosen day. load bumps requestToken, cancels the previous
 * Future and clears the list. It then labels the day and shows LOADING before handing an
 * EpgLoadTask that carries the new token to playerExecutor. hide bumps the token too, so any load
 * still running holds an outdated id, and then slides the panel off. shiftDay checks the target
 * day against the catch-up and look-ahead limits before calling load.
 */
package tv.wellelix;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

/**
 * Single-channel programme list with its own day selector; each day is loaded
 * in the background and stale loads are dropped by request token.
 */
public final class EpgPanel {
    public final MainActivity activity;
    public final View root;
    public final TextView channelView;
    public final TextView dayView;
    public final TextView statusView;
    public final RecyclerView listView;
    /**
     * The weekday abbreviation plus day and month; load uppercases the result.
     */
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd.MM", Locale.getDefault());

    public Channel channel;
    public long day;
    public List<Programme> programs = Collections.emptyList();
    public final GuideListAdapter adapter = new GuideListAdapter(this, 1);
    public boolean shown;
    public Programme focused;
    /**
     * Incremented by both load and hide; the value current at submit time travels with each
     * EpgLoadTask.
     */
    public int requestToken;
    public Future<?> loadTask;

    public EpgPanel(MainActivity activity, FrameLayout host) {
        this.activity = activity;
        root = LayoutInflater.from(activity).inflate(R.layout.panel_epg, host, false);
        host.addView(root);
        channelView = root.findViewById(R.id.epgChannel);
        dayView = root.findViewById(R.id.epgDay);
        dayView.setFocusable(true);
        statusView = root.findViewById(R.id.epgStatus);
        listView = root.findViewById(R.id.epgList);
        listView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        listView.setItemAnimator(null);
        listView.setAdapter(adapter);
        root.setVisibility(View.GONE);
    }

    /** Moves by whole days, limited to the channel's catch-up range and two days ahead. */
    public final void shiftDay(int delta) {
        long newDay = delta * 86400000L + day;
        long serverNow = activity.epgClient.serverNow();
        // The earliest day is the start of the day catchupDays back from server time, with at
        // least one day even when catchupDays is 0. The latest is two days after today's start. A
        // step outside this range is ignored and nothing reloads.
        if (newDay < TimelineView.startOfDay(serverNow - Math.max(1, channel.catchupDays) * 86400000L)
                || newDay > TimelineView.startOfDay(serverNow) + 172800000L) {
            return;
        }
        // Re-snapping after adding an hour keeps day on a day start even if the 24-hour step lands
        // an hour off.
        day = TimelineView.startOfDay(newDay + 3600000L);
        load();
    }

    public final void hide() {
        shown = false;
        requestToken++;
        Future<?> task = loadTask;
        if (task != null) {
            // cancel(false) does not interrupt a load that is already running; only the bumped
            // token marks its result as outdated.
            task.cancel(false);
        }
        final View view = root;
        // The panel slides left by its own width over 220 ms, and the DeferredTask runs once the
        // slide ends.
        view.animate()
                .translationX(-view.getWidth())
                .setDuration(220)
                .setInterpolator(new EaseOutInterpolator())
                .withEndAction(new DeferredTask(this, 8))
                .start();
    }

    public final void load() {
        // The token, day and channel are captured now, so later changes to these fields do not
        // affect this task.
        int requestId = ++requestToken;
        long loadDay = day;
        Channel loadChannel = channel;
        Future<?> stale = loadTask;
        if (stale != null) {
            stale.cancel(false);
        }
        // The previous day's rows are cleared right away so they never show under the new day
        // label while loading.
        programs = Collections.emptyList();
        adapter.notifyDataSetChanged();
        long todayMs = TimelineView.startOfDay(activity.epgClient.serverNow());
        // Compared against today from server time; days outside yesterday to tomorrow get no word
        // prefix.
        String dayName = (loadDay == todayMs ? "TODAY" : loadDay == todayMs - 86400000L ? "YESTERDAY"
                : loadDay == todayMs + 86400000L ? "TOMORROW" : "");
        // Formatting noon rather than the day start keeps the printed date right even if the day
        // start is an hour off.
        String formatted = dayFormat.format(new Date(loadDay + 12 * 3_600_000L)).toUpperCase();
        if (!dayName.isEmpty()) {
            formatted = dayName + "  \u00b7  " + formatted;
        }
        dayView.setText(formatted);
        TextView textView = statusView;
        textView.setText("LOADING");
        textView.setVisibility(View.VISIBLE);
        // The Future is kept so the next load or hide can cancel it.
        loadTask = activity.playerExecutor.submit(new EpgLoadTask(this, loadChannel, loadDay, requestId));
    }
}
