package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A channel row of the live player's navigator; its views are set by the adapter. */
public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public ImageView logoView;
    public TextView nameView;
    public ImageView timeshiftIcon;

    public ChannelViewHolder(View itemView) {
        super(itemView);
    }

    /** Marks the row as the selected channel. */
    public void setSelectedState(boolean selected) {
        itemView.setActivated(selected);
        if (nameView != null) nameView.setSelected(selected);
    }
}
