package app.ui;

import android.view.View;
import android.widget.TextView;

/**
 * View holder exposing a single label, assigned by the adapter that creates it.
 */
public final class LabelViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

    /**
     * Left null by the constructor; the creating adapter must assign it.
     */
    public TextView label;

    public LabelViewHolder(View itemView) {
        super(itemView);
    }
}
