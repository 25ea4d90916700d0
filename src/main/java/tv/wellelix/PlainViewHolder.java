package tv.wellelix;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Bare holder for rows whose child views are looked up at bind time.
public final class PlainViewHolder extends RecyclerView.ViewHolder {

	public PlainViewHolder(View itemView) {
		super(itemView);
	}
}
