/*
 * Vertical RecyclerView of ShelfRow rows that takes over up and down focus movement. focusSearch
 * finds the row holding the focused view and moves focus into the row above or below, landing on
 * that row's remembered focusedItem. When a target row or item has no view yet, the wall scrolls
 * it into place and posts RowAction or RowFocusRunnable to run after layout.
 * FocusScrollLayoutManager handles the scrolling when a child takes focus.
 */
package tv.wellelix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class WallView extends RecyclerView {
    public static final int DEFAULT_POSITION = 0;

    /**
     * Receives focus when moving up from the first row; when it is null, focus stays where it is.
     */
    public View fallbackFocusView;
    /**
     * Initialised before the constructor body runs, so setLayoutManager receives it.
     */
    public final FocusScrollLayoutManager layoutManager = new FocusScrollLayoutManager(this);

    public WallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(layoutManager);
        setItemAnimator(null);
        // The wall itself never takes focus; focus goes to views inside the rows.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(false);
    }

    @Override
    public final View focusSearch(View focused, int direction) {
        // Only FOCUS_UP and FOCUS_DOWN are handled here. FOCUS_DOWN steps to the next row (+1) and
        // FOCUS_UP to the previous one.
        if (direction != FOCUS_UP && direction != FOCUS_DOWN) {
            return super.focusSearch(focused, direction);
        }
        // Climb to the direct child of this wall and take its adapter position.
        View child = focused;
        int position;
        while (true) {
            // The loop ends with -1 when the focused view is not inside this wall, or when its
            // top-level child has no holder.
            if (child != null && child.getParent() instanceof View) {
                if (child.getParent() != this) {
                    child = (View) child.getParent();
                    continue;
                }
                RecyclerView.ViewHolder holder = getChildViewHolder(child);
                if (holder != null) {
                    position = holder.getAbsoluteAdapterPosition();
                    break;
                }
            }
            position = -1;
            break;
        }
        if (position == -1) {
            return super.focusSearch(focused, direction);
        }
        // Example: focus in row 3 with FOCUS_UP targets row 2.
        int newPosition = position + (direction == FOCUS_DOWN ? 1 : -1);
        if (newPosition < 0) {
            View p = this.fallbackFocusView;
            return p != null ? p : focused;
        }
        // Below the last row, focus stays where it is.
        if (newPosition >= getAdapter().getItemCount()) {
            return focused;
        }
        // focusRowItem moves focus itself, and returning the current view keeps the framework from
        // choosing another target.
        focusRowItem(newPosition, 0);
        return focused;
    }

    public final void scrollToRowItem(int position, int target) {
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // If the row is not bound yet, it is brought to the top and RowAction kind 0 is posted
            // to run after layout.
            this.layoutManager.scrollToPositionWithOffset(position, 0);
            post(new RowAction(this, position, target, 0));
        } else {
            View itemView = holder.itemView;
            ShelfRow shelfRow = itemView.findViewById(R.id.row);
            // target is the item index inside the row.
            shelfRow.focusItemAt(target, false);
        }
    }

    public final void focusRowItem(int position, int retry) {
        ShelfRow shelfRow;
        RecyclerView.Adapter adapter2;
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null) {
            shelfRow = holder.itemView.findViewById(R.id.row);
            if (shelfRow != null) {
                adapter2 = shelfRow.getAdapter();
                int i = adapter2 == null ? 0 : adapter2.getItemCount();
                if (i != 0) {
                    // Clamps the remembered item to the row's length; for example, focusedItem 7
                    // in a 5-item row gives 4. An empty row gets no focus.
                    int target = Math.min(shelfRow.focusedItem, i - 1);
                    LinearLayoutManager lm = shelfRow.layoutManager;
                    View child2 = lm.findViewByPosition(target);
                    // Focuses the item directly only when it lies fully inside the padded bounds,
                    // with a tolerance of 1 pixel. Otherwise the item is scrolled to the start and
                    // focused after layout.
                    if (child2 != null && child2.getLeft() >= shelfRow.getPaddingLeft() - 1 && child2.getRight() <= shelfRow.getWidth() - shelfRow.getPaddingRight() + 1) {
                        child2.requestFocus();
                    } else {
                        lm.scrollToPositionWithOffset(target, 0);
                        shelfRow.post(new RowFocusRunnable(shelfRow, target, 1));
                    }
                }
                return;
            }
        }
        // Stops once retry exceeds 3, which bounds the re-posts when the row never gets a view.
        if (retry > 3) {
            return;
        }
        this.layoutManager.scrollToPositionWithOffset(position, 0);
        // Hands the position and retry count to RowAction kind 1, posted to run after this
        // scroll's layout.
        post(new RowAction(this, position, retry, 1));
    }
}
