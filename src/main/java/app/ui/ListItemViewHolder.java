/*
 * Holds a list row's icon, divider and title views for a RecyclerView adapter; the constructor
 * leaves all three null for the creating code to assign.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ListItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon; public View divider; public TextView title;
    public ListItemViewHolder(View view) { super(view); }
}
