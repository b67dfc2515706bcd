package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted work of the player's channel navigator. Kind 0 focuses the row at the position once it
 * is laid out; kinds 1 to 4 redraw the row whose selection changed.
 */
public final class NavigatorPositionTask implements Runnable {
    public final ChannelNavigatorAdapter adapter;
    public final int position;
    public final int kind;

    public NavigatorPositionTask(ChannelNavigatorAdapter adapter, int position, int kind) {
        this.adapter = adapter;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (position < 0 || position >= adapter.getItemCount()) return;
        if (kind == 0) {
            RecyclerView list = adapter.recyclerView;
            if (list == null) return;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder instanceof ChannelViewHolder) {
                adapter.focusItem((ChannelViewHolder) holder);
            } else {
                list.scrollToPosition(position);
            }
            return;
        }
        adapter.notifyItemChanged(position);
    }
}
