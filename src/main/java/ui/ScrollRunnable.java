package ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

/** Focuses the row at a position after the list scrolled to it (kind 4 up, 5 down). */
public final class ScrollRunnable implements Runnable {
    public final LinearLayoutManager layoutManager;
    public final int position;
    public final int kind;

    public ScrollRunnable(LinearLayoutManager layoutManager, int position, int kind) {
        this.layoutManager = layoutManager;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        View view = layoutManager.findViewByPosition(position);
        if (view != null) {
            view.requestFocus();
        }
    }
}
