/*
 * Brings one group's row of FilmsActivity's grouped list into view, then focuses inside it. It
 * scrolls first, then on a later post looks up the row's presenter by group id.
 */
package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

import ui.GroupedAdapter;

/** In the grouped view, scrolls to a group's row and gives the row focus (its header when empty). */
public final class GroupFocusRunnable implements Runnable {
    public final FilmsActivity activity;
    public final long groupId;
    public final int kind;

    public GroupFocusRunnable(FilmsActivity activity, long groupId, int kind) {
        this.activity = activity;
        this.groupId = groupId;
        this.kind = kind;
    }

    public GroupFocusRunnable(FilmsActivity activity, PagedListState group, int kind) {
        this(activity, group.id, kind);
    }

    @Override
    public void run() {
        GroupedAdapter grouped = activity.categoryAdapter;
        if (grouped == null) return;
        PagedListState state = grouped.findGroup(groupId);
        if (state == null) return;
        int row = grouped.rows.indexOf(state);
        activity.recyclerView2.scrollToPosition(row);
        // Posted so the lookup runs after the scroll has been applied; a group with no presenter
        // at that point is left unfocused.
        activity.recyclerView2.post(() -> {
            PagingPresenter presenter = (PagingPresenter) grouped.presenters.get(groupId);
            if (presenter == null) return;
            if (presenter.adapter.items.isEmpty()) {
                presenter.itemView.requestFocus();
            } else {
                // Clamped to at least 0, so a negative last index focuses the first item.
                presenter.moveFocus(Math.max(0, presenter.lastKnownIndex), presenter.focusedPosition);
            }
        });
    }
}
