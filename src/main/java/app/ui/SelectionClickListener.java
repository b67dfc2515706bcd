package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the live player's aspect-ratio list (kind 3): it becomes the checked row and its ratio
 * is applied to the video at once.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final SelectionAdapter adapter;
    public final int position;
    public final RecyclerView recyclerView;
    public final int kind;

    public SelectionClickListener(SelectionAdapter adapter, int position, RecyclerView recyclerView, int kind) {
        this.adapter = adapter;
        this.position = position;
        this.recyclerView = recyclerView;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        int old = adapter.selectedIndex;
        adapter.selectedIndex = position;
        if (old >= 0 && old != position) adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(position);
        adapter.activity.applyAspectRatio(position);
    }
}
