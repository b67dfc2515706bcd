package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One group card of the group visibility list (MixedItemAdapter, entry visibility): name, item
 * count, lock mark and the visibility switch. The adapter sets the views after inflating.
 */
public final class GroupCardHolder extends RecyclerView.ViewHolder {
    public CardView entryContainer;
    public CardView cardView;
    public TextView entryNameTv;
    public TextView entryItemCountTv;
    public ImageView lockIndicatorIv;
    public SwitchCompat visibilitySwitch;

    public GroupCardHolder(View itemView) {
        super(itemView);
        if (itemView instanceof CardView) {
            this.cardView = (CardView) itemView;
        }
    }
}
