/*
 * Holds one day cell of a RecyclerView date strip whose whole item view is a TextView.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A day of the live player's date strip. */
public final class DayViewHolder extends RecyclerView.ViewHolder {
    public final Context context;
    public final TextView dayText;

    public DayViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // The cast requires the root of the item layout to be a TextView.
        this.dayText = (TextView) itemView;
    }
}
