/*
 * Holds the badge, title, subtitle and logo views of one card item; the constructor leaves all
 * four null, so the code that creates the holder must assign them.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class CardViewHolder extends RecyclerView.ViewHolder {
    public ImageView badgeView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView logoView;

    public CardViewHolder(View itemView) {
        super(itemView);
    }
}
