/*
 * Row holder whose selection is shown through the item view's selected state. Each change is
 * logged with the binding position, which is -1 when the holder is unbound.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class GroupViewHolder2 extends RecyclerView.ViewHolder {
    public TextView labelText;

    public final void updateSelectionState(boolean selected) {
        this.itemView.setSelected(selected);
        Log.v("GroupNavigatorAdapter", "ViewHolder " + getBindingAdapterPosition() + " - updateSelectionState: " + selected);
    }

    public GroupViewHolder2(View view) {
        super(view);
    }
}
