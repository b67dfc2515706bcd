/*
 * Scrolls the grouped list to a group's row, then moves focus within that row to a poster index.
 * The focus step is posted, so it runs after the scroll has laid the row out and bound a presenter
 * for it.
 */
package ui;

import app.ui.PagedListState;
import app.ui.PagingPresenter;

import com.albevo.wave_iptv.FilmsActivity;

/** In the grouped view, scrolls to a group's row and focuses the poster at an index of that row. */
public final class GroupPositionRunnable implements Runnable {
    public final FilmsActivity activity;
    public final long groupId;
    public final int index;
    public final int kind;

    public GroupPositionRunnable(FilmsActivity activity, long groupId, int index, int kind) {
        this.activity = activity;
        this.groupId = groupId;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        GroupedAdapter grouped = activity.categoryAdapter;
        // Nothing happens when the grouped view is not set up or the group is not among its rows.
        if (grouped == null) return;
        PagedListState state = grouped.findGroup(groupId);
        if (state == null) return;
        int row = grouped.rows.indexOf(state);
        activity.recyclerView2.scrollToPosition(row);
        // The presenter is looked up only after the scroll, because a row gets its presenter in
        // the map only once it is bound.
        activity.recyclerView2.post(() -> {
            PagingPresenter presenter = (PagingPresenter) grouped.presenters.get(groupId);
            if (presenter != null) {
                // The presenter gets the target index and its current focused position.
                presenter.moveFocus(index, presenter.focusedPosition);
            }
        });
    }
}
