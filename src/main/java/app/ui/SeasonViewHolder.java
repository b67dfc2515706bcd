/*
 * Minimal view holder with one TextView field that the constructor leaves unset for callers to
 * assign.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SeasonViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;

    public SeasonViewHolder(View itemView) {
        super(itemView);
    }
}
