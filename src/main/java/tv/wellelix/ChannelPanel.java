/*
 * Builds a slide-in channel drawer on top of the activity's stage. The constructor inflates it
 * hidden. setLineup stores a PlaylistSettings, and rebuildRows flattens its groups into header and
 * channel rows for GuideListAdapter. show expands a group, rebuilds the rows, animates the scrim
 * and drawer in, then scrolls to a row and focuses it. hide animates both out. Expanded groups are
 * kept by name, so they persist across lineup changes until the lineup is set to null.
 */
package tv.wellelix;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

public final class ChannelPanel {

  public final MainActivity activity;
  /**
   * Names of expanded groups; rebuildRows adds channel rows only for groups whose name is in this
   * set.
   */
  public final HashSet expandedGroups = new HashSet();

  public final View root;
  public final View drawer;
  public final View scrim;
  public final RecyclerView list;
  public final TextView totalText;
  public final GuideListAdapter adapter = new GuideListAdapter(this, 0);
  public final ArrayList<ListRow> rows = new ArrayList<>();

  public PlaylistSettings lineup;
  public boolean panelOpen;

  public ChannelPanel(MainActivity activity, FrameLayout stage) {
    this.activity = activity;
    root = LayoutInflater.from(activity).inflate(R.layout.panel_channels, stage, false);
    stage.addView(root);
    drawer = root.findViewById(R.id.drawer);
    scrim = root.findViewById(R.id.scrim);
    list = root.findViewById(R.id.list);
    totalText = root.findViewById(R.id.total);
    list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
    list.setItemAnimator(null);
    list.setAdapter(adapter);
    root.setVisibility(View.GONE);
    scrim.setOnClickListener(new ControlClickListener(activity, 0));
    setLineup(activity.shelves);
  }

  /**
   * Looks for the heart view first and the eye view only if the row has no heart; returns it while
   * it is visible, otherwise null.
   */
  public static View findStatusIcon(View row) {
    View icon = row.findViewById(R.id.heart);
    if (icon == null) icon = row.findViewById(R.id.eye);
    return icon != null && icon.getVisibility() == View.VISIBLE ? icon : null;
  }

  public final void hide() {
    panelOpen = false;
    scrim.animate().alpha(0).setDuration(180).start();
    // The root becomes GONE only when the 200 ms slide-out ends, so the drawer stays drawn while
    // it moves.
    drawer.animate().translationX(-drawer.getWidth()).setDuration(200)
        .setInterpolator(new EaseOutInterpolator()).withEndAction(() -> root.setVisibility(View.GONE)).start();
  }

  public final void rebuildRows() {
    rows.clear();
    if (lineup == null) return;
    // Each group adds a header row (index -1), then one row per channel index if its name is
    // expanded; a group that is hidden and has no channels adds nothing.
    for (ChannelGroup group : (ArrayList<ChannelGroup>) lineup.hidden) {
      if (group.hidden && group.channels.isEmpty()) continue;
      rows.add(new ListRow(group, -1));
      if (expandedGroups.contains(group.name)) {
        for (int i = 0; i < group.channels.size(); i++) rows.add(new ListRow(group, i));
      }
    }
    adapter.notifyDataSetChanged();
  }

  public final void setLineup(PlaylistSettings lineup) {
    this.lineup = lineup;
    // A null lineup also clears the expanded names, so the next show falls back to the default
    // group.
    if (lineup == null) expandedGroups.clear();
    else totalText.setText(((Playlist) lineup.prefs).channels.size() + " channels");
    rebuildRows();
  }

  public final void show(ChannelGroup openGroup, Channel focus) {
    panelOpen = true;
    // Without an explicit group, the first shown group is expanded, but only if nothing is
    // expanded yet.
    if (openGroup != null) expandedGroups.add(openGroup.name);
    else if (expandedGroups.isEmpty() && lineup != null && !lineup.favorites.isEmpty())
      expandedGroups.add(((ChannelGroup) ((ArrayList) lineup.favorites).get(0)).name);
    rebuildRows();
    root.setVisibility(View.VISIBLE);

    scrim.setAlpha(0);
    scrim.animate().alpha(1).setDuration(200).start();
    // Places the drawer off-screen by the panel_w dimension rather than its current width, which
    // may be zero before the first layout.
    drawer.setTranslationX(-activity.getResources().getDimensionPixelSize(R.dimen.panel_w));
    drawer.animate().translationX(0).setDuration(240).setInterpolator(new EaseOutInterpolator()).start();

    // Focus the requested channel row, else the opened group's header, else the first row.
    int target = 0;
    int groupRow = 0;
    for (int i = 0; i < rows.size(); i++) {
      ListRow row = rows.get(i);
      if (focus != null && !row.isGroup() && row.group.channels.get(row.index) == focus && (openGroup == null || row.group == openGroup)) { target = i; break; }
      if (openGroup != null && row.isGroup() && row.group == openGroup) groupRow = i;
    }
    // With no matching channel row, target is still 0 and falls back to the opened group's header,
    // which stays 0 when no group was given.
    if (target == 0) target = groupRow;
    // Walks up to the nearest header so the group title is the top row; e.g. a target at row 7
    // under a header at row 4 scrolls to row 4.
    int top = target;
    while (top > 0 && !rows.get(top).isGroup()) top--;
    ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(top, 0);
    final int needTarget = target;
    // Posted because the target's view holder exists only after the scroll is laid out; if it is
    // still unbound, no focus is requested.
    list.post(() -> {
      RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(needTarget);
      if (vh != null) vh.itemView.requestFocus();
    });
  }
}
