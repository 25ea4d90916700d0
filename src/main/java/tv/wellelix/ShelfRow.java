/*
 * Horizontal row for D-pad use that keeps left/right focus inside itself and remembers the adapter
 * position of the focused item in focusedItem. requestChildFocus updates that position and calls
 * focusedItemListener, while focusItemAt moves focus to a given position.
 */
package tv.wellelix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

public final class ShelfRow extends RecyclerView {
    public ScrollPositionTask focusedItemListener;
    public FocusEdgeListener edgeListener;
    public int focusedItem;
    public final FocusScrollLayoutManager layoutManager;

    public ShelfRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.layoutManager = new FocusScrollLayoutManager(this);
        this.layoutManager.setInitialPrefetchItemCount(6);
        this.setLayoutManager(this.layoutManager);
        this.setItemAnimator(null);
        this.setHasFixedSize(true);
        this.setItemViewCacheSize(4);
        // Together with setFocusable(false), FOCUS_AFTER_DESCENDANTS makes focus land on
        // items, not on the row.
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        this.setFocusable(false);
    }

    @Override public View focusSearch(View view, int direction) {
        View v = super.focusSearch(view, direction);
        // Left and right never leave the row: at either end focus stays where it is.
        if(direction == FOCUS_LEFT || direction == FOCUS_RIGHT) {
            if(v != null) {
                // A candidate counts only if this row is among its ancestors.
                for(ViewParent parent = v.getParent(); parent != null; parent = parent.getParent()) {
                    if(parent == this) {
                        return v;
                    }
                }
            }

            return view;
        }

        return v;
    }

    /**
     * focusedItem changes first, even if the view is not laid out yet.
     */
    public final void focusItemAt(int position, boolean immediate) {
        this.focusedItem = position;
        View v = this.layoutManager.findViewByPosition(position);
        if(v != null && immediate) {
            v.requestFocus();
        }
        else {
            this.layoutManager.scrollToPositionWithOffset(position, 0);
            this.post(new RowFocusRunnable(this, position, 0));
        }
    }

    @Override public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        RecyclerView.ViewHolder holder = getChildViewHolder(child);
        // -1 equals NO_POSITION, so a missing holder also takes the skip path.
        int idx = -1;
        if(holder != null) {
            idx = holder.getAbsoluteAdapterPosition();
        }

        // An unknown position keeps the old focusedItem and does not notify focusedItemListener.
        if(idx != NO_POSITION) {
            this.focusedItem = idx;
            if(this.focusedItemListener != null) {
                this.focusedItemListener.run();
            }
        }
    }
}
