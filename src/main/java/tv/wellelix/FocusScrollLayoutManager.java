/*
 * Replaces RecyclerView's focus scrolling so that the focused child is brought to the leading
 * padding edge. Mode 0 scrolls a horizontal ShelfRow and mode 1 scrolls a vertical WallView. Near
 * the end of the list the scroll is clamped, so the last item is not pulled past the trailing
 * padding. Scrolls that are not immediate animate with an ease-out curve.
 */
package tv.wellelix;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class FocusScrollLayoutManager extends LinearLayoutManager {
    /**
     * 0 for a ShelfRow (horizontal) and 1 for a WallView (vertical), set by whichever constructor
     * is used.
     */
    public final int mode;
    public final RecyclerView target;

    public FocusScrollLayoutManager(ShelfRow row) {
        super(row.getContext(), RecyclerView.HORIZONTAL, false);
        this.mode = 0;
        this.target = row;
    }

    public FocusScrollLayoutManager(WallView view) {
        super(view.getContext(), RecyclerView.VERTICAL, false);
        this.mode = 1;
        this.target = view;
    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusout) {
        switch (this.mode) {
            case 0: {
                // The distance that would put the child's left edge at the row's left padding; a
                // negative value scrolls back.
                int delta = child.getLeft() - ((ShelfRow) target).getPaddingLeft();
                LinearLayoutManager lm = ((ShelfRow) target).layoutManager;
                int lastVisible = lm.findLastVisibleItemPosition();
                // At the end of the row, scroll no further than the last item's right edge.
                if (delta > 0 && lastVisible == ((ShelfRow) target).getAdapter().getItemCount() - 1) {
                    View lastView = lm.findViewByPosition(lastVisible);
                    if (lastView != null) {
                        // Example: child left 300 with padding 40 gives delta 260. If the last
                        // item's right edge is 1900 and the inner right edge is 1860, endSlack is
                        // 40 and the row scrolls only 40.
                        int endSlack = lastView.getRight() - (((ShelfRow) target).getWidth() - ((ShelfRow) target).getPaddingRight());
                        delta = Math.min(delta, Math.max(0, endSlack));
                    }
                }
                // Returning false tells RecyclerView that nothing was scrolled.
                if (delta == 0) return false;
                if (immediate) {
                    ((ShelfRow) target).scrollBy(delta, 0);
                } else {
                    ((ShelfRow) target).smoothScrollBy(delta, 0, new EaseOutInterpolator(), 240);
                }
                return true;
            }
            default: {
                // Same alignment done vertically, but using this manager's own padding, visible
                // range and height instead of the target's.
                int delta = child.getTop() - this.getPaddingTop();
                int adapterCount;
                int lastVisible = this.findLastVisibleItemPosition();
                if (delta > 0) {
                    int innerBottom;
                    int viewBottom;
                    RecyclerView rv = this.target;
                    RecyclerView.Adapter a = rv != null ? rv.getAdapter() : null;
                    adapterCount = a != null ? a.getItemCount() : 0;
                    // The clamp applies only while the last adapter item is on screen; otherwise
                    // the full delta is scrolled.
                    if (lastVisible == adapterCount - 1) {
                        innerBottom = getHeight() - getPaddingBottom();
                        View lv = this.findViewByPosition(lastVisible);
                        if (lv != null) {
                            viewBottom = lv.getBottom();
                            int endSlack = viewBottom - innerBottom;
                            delta = Math.min(delta, Math.max(0, endSlack));
                        }
                    }
                }
                if (delta == 0) return false;
                if (immediate) {
                    ((WallView) target).scrollBy(0, delta);
                } else {
                    EaseOutInterpolator ease = new EaseOutInterpolator();
                    ((WallView) target).smoothScrollBy(0, delta, ease, 260);
                }
                return true;
            }
        }
    }
}
