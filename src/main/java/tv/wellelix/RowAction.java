package tv.wellelix;

import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A deferred focus or scroll step, with kind choosing both the action and owner's type. Kind 0
 * focuses item `item` in the ShelfRow at adapter position `row` of a WallView, and does nothing
 * when that row has no bound holder. Kind 1 asks the WallView to focus the item after `item`. Any
 * other kind scrolls the MainActivity's wall.
 */
public final class RowAction implements Runnable {

	public final int kind;
	public final KeyEvent.Callback owner;
	public final int row;
	public final int item;

	public RowAction(KeyEvent.Callback owner, int row, int item, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.row = row;
		this.item = item;
	}

	@Override
	public void run() {
		int position = row;
		int pos = item;
		KeyEvent.Callback owner = this.owner;
		switch (kind) {
		case 0: {
			RecyclerView.ViewHolder h = ((WallView) owner).findViewHolderForAdapterPosition(position);
			if (h != null)
				((ShelfRow) h.itemView.findViewById(R.id.row)).focusItemAt(pos, false);
			break;
		}
		case 1: {
			((WallView) owner).focusRowItem(position, pos + 1);
			break;
		}
		default:
			((MainActivity) owner).wall.scrollToRowItem(position, pos);
			break;
		}
	}
}
