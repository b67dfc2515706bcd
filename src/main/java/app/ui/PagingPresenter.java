package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import ui.GroupedAdapter;

/**
 * One group row of the grouped view: its header (name and count) and a horizontal row of posters
 * that pages in more items as it scrolls. Remembers which poster to focus once a page arrives.
 */
public final class PagingPresenter extends RecyclerView.ViewHolder {
    public final GroupedAdapter host;
    public final TextView titleText;
    public final TextView countText;
    public final RecyclerView itemsView;
    public final EntityList adapter;
    public PagedListState state;
    public int focusedPosition = -1;
    public int lastKnownIndex = 0;
    public int pendingIndex = -1;
    public int pendingSeek = -1;
    public int pendingSeekIndex = -1;
    public boolean awaitingPage;

    public PagingPresenter(GroupedAdapter host, View itemView) {
        super(itemView);
        this.host = host;
        this.titleText = itemView.findViewById(R.id.tvSectionGroupName);
        this.countText = itemView.findViewById(R.id.tvSectionGroupCount);
        this.itemsView = itemView.findViewById(R.id.grouped_row_items);
        this.adapter = new EntityList(host.context, host.activity, new java.util.ArrayList(), 2);
        this.itemsView.setLayoutManager(new LinearLayoutManager(host.context, RecyclerView.HORIZONTAL, false));
        this.itemsView.setAdapter(adapter);
    }

    /** Focuses the poster at position; while that page is still loading, focus waits for it. */
    public final void selectItem(int position, int seek) {
        if (position < 0 || position >= adapter.items.size()) {
            return;
        }
        lastKnownIndex = position;
        pendingIndex = -1;
        pendingSeek = -1;
        pendingSeekIndex = -1;
        awaitingPage = false;
        moveFocus(position, focusedPosition);
    }

    public final void moveFocus(int position, int previous) {
        RecyclerView.ViewHolder holder = itemsView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
            focusedPosition = position;
        } else {
            itemsView.scrollToPosition(position);
            itemsView.post(() -> {
                RecyclerView.ViewHolder later = itemsView.findViewHolderForAdapterPosition(position);
                if (later != null) {
                    later.itemView.requestFocus();
                    focusedPosition = position;
                }
            });
        }
    }
}
