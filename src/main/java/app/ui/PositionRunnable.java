package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmsActivity;

/** Focuses the poster at a position of the films grid, scrolling to it when it is not laid out. */
public final class PositionRunnable implements Runnable {
    public final FilmsActivity activity;
    public final int position;
    public final int kind;

    public PositionRunnable(FilmsActivity activity, int position, int kind) {
        this.activity = activity;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        RecyclerView.ViewHolder holder = activity.recyclerView2.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else {
            activity.focusItemAt(position, 0);
        }
    }
}
