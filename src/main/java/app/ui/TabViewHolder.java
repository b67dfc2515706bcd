package app.ui;

import android.view.View;
import android.widget.TextView;

import com.oscar.flix.R;

/**
 * View holder for a tab label row; caches its {@code tabTextView}.
 */
public final class TabViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

    public final TextView tabLabel;

    public TabViewHolder(View itemView) {
        super(itemView);
        // Looked up once here so binding does not repeat findViewById per row.
        tabLabel = (TextView) itemView.findViewById(R.id.tabTextView);
    }
}
