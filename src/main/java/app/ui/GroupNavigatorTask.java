package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted work of the player's group navigator. Kind 4 centres the selected row once it is laid
 * out; kinds 0 to 3 redraw the row whose selection changed.
 */
public final class GroupNavigatorTask implements Runnable {
    public final GroupNavigatorAdapter adapter;
    public final int position;
    public final int kind;

    public GroupNavigatorTask(GroupNavigatorAdapter adapter, int position, int kind) {
        this.adapter = adapter;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (position < 0 || position >= adapter.getItemCount()) return;
        if (kind == 4) {
            RecyclerView list = adapter.recyclerView;
            if (list == null) return;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder instanceof GroupViewHolder2) {
                adapter.centerHolder((GroupViewHolder2) holder);
            } else {
                list.scrollToPosition(position);
            }
            return;
        }
        adapter.notifyItemChanged(position);
    }
}
