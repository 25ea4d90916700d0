/*
 * Deferred focus request for one item of a ShelfRow, posted after the row is scrolled so that the
 * item's view exists after layout. If the item still has no view, nothing is focused. Every kind
 * behaves the same.
 */
package tv.wellelix;

import android.view.View;

public final class RowFocusRunnable implements Runnable {
    public final int kind;
    public final ShelfRow row;
    public final int position;

    public RowFocusRunnable(ShelfRow row, int position, int kind) {
        this.kind = kind;
        this.row = row;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
            default:
                View itemView = row.layoutManager.findViewByPosition(position);
                if (itemView != null) itemView.requestFocus();
                return;
        }
    }
}
