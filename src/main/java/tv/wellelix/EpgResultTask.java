package tv.wellelix;

import android.view.View;

import java.util.List;

/**
 * Kind 2: an EPG panel day result on the UI thread (posted by EpgLoadTask). Dropped unless the
 * panel is shown and the request is still current; shows the list or a status, then focuses the
 * chosen programme, else the airing one, else the first.
 */
public final class EpgResultTask implements Runnable {
    public final EpgPanel panel;
    public final int requestId;
    public final int kind;
    public final List list;

    public EpgResultTask(EpgPanel panel, int requestId, int kind, List list) {
        this.panel = panel;
        this.requestId = requestId;
        this.kind = kind;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                EpgPanel panel = this.panel;
                if (!panel.shown || requestId != panel.requestToken) {
                    return;
                }
                // A null list means the load failed; an empty one means the day has no guide.
                if (list == null || list.isEmpty()) {
                    panel.statusView.setText(list == null ? "GUIDE UNAVAILABLE" : "NO PROGRAMMES");
                    panel.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                panel.statusView.setVisibility(View.GONE);
                panel.programs = list;
                panel.adapter.notifyDataSetChanged();
                long now = panel.activity.epgClient.serverNow();
                Programme chosen = panel.focused;
                int position = -1;
                for (int i = 0; i < list.size() && position < 0; i++) {
                    // The chosen programme is matched by start, as GuideListAdapter marks it.
                    if (chosen != null && ((Programme) list.get(i)).start == chosen.start) {
                        position = i;
                    }
                }
                for (int i = 0; i < list.size() && position < 0; i++) {
                    if (((Programme) list.get(i)).isAiringAt(now)) {
                        position = i;
                    }
                }
                position = Math.max(0, position);
                panel.listView.scrollToPosition(position);
                // Posted so the row exists once the list has laid out the new data.
                panel.listView.post(new FocusRunnable(position, 1, panel));
                break;
        }
    }
}
