/*
 * Looks up the title, count, accent, line and nested ShelfRow views of a group shelf once, by id,
 * when the holder is created, so binding never searches the view tree again.
 */
package tv.wellelix;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class GroupViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;
    public final TextView count;
    public final View accent;
    public final View line;
    public final ShelfRow row;

    public GroupViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        count = (TextView) view.findViewById(R.id.count);
        accent = view.findViewById(R.id.accent);
        line = view.findViewById(R.id.line);
        row = (ShelfRow) view.findViewById(R.id.row);
    }
}
