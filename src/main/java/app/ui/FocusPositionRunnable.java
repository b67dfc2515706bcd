/*
 * Moves focus to the view a layout manager currently holds for one adapter position.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Focuses the row at a position once the list has laid it out. */
public final class FocusPositionRunnable implements Runnable {
    public final RecyclerView.LayoutManager layoutManager;
    public final int position;
    public final int kind;

    public FocusPositionRunnable(RecyclerView.LayoutManager layoutManager, int position, int kind) {
        this.layoutManager = layoutManager;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        View view = layoutManager.findViewByPosition(position);
        // The view is null when that position is not laid out, for example when it is scrolled off
        // screen; then nothing happens and nothing retries.
        if (view != null) {
            view.requestFocus();
        }
    }
}
