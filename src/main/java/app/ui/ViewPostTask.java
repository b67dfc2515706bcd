package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted to a dialog's choice list once it is shown (kind 9): the selected row is scrolled to and
 * takes the focus.
 */
public final class ViewPostTask implements Runnable {
    public final RecyclerView list;
    public final int kind;

    public ViewPostTask(RecyclerView list, int kind) {
        this.list = list;
        this.kind = kind;
    }

    @Override
    public void run() {
        int position = list.getAdapter() instanceof ChoiceAdapter ? ((ChoiceAdapter) list.getAdapter()).selected : 0;
        if (list.getAdapter() == null || position < 0 || position >= list.getAdapter().getItemCount()) return;
        list.scrollToPosition(position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder != null) holder.itemView.requestFocus();
    }
}
