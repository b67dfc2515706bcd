/*
 * When scrolling stops, state 0 being SCROLL_STATE_IDLE, posts a PostedFocusRunnable with mode 5
 * onto the list's queue.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
        if (i == 0) {
            recyclerView.post(new ui.PostedFocusRunnable(recyclerView, 5));
        }
    }
}
