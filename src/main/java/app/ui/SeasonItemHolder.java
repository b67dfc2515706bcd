/*
 * Holds the views of one season row. The constructor binds none of them, so all three fields are
 * null until assigned.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Row of the season list. */
public final class SeasonItemHolder extends RecyclerView.ViewHolder {
    public TextView title, episodeCount;
    public ImageView expandButton;

    public SeasonItemHolder(View view) {
        super(view);
    }
}
