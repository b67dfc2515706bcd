package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row of a list whose adapter reads the row's views itself. */
public final class SimpleViewHolder extends RecyclerView.ViewHolder {
    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
