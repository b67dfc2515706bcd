/*
 * Holds a RecyclerView row's title, logo and nested list views; the constructor only passes the
 * view up, so all three start null.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public ImageView logo;
    public RecyclerView list;

    public ItemViewHolder(View view) {
        super(view);
    }
}
