/*
 * Runs one of three scroll or focus steps on an EPG fragment, chosen by the action given at
 * construction. The fragment's schedule supplies the row count and the positions. The grid view
 * and its inner row views are then scrolled to those positions.
 */
package app.ui;

import fa.ChannelCache;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.EpgFragment;

import kotlin.text.StringsKt;

/**
 * Task posted on the EPG fragment.
 * Action 0 scrolls the grid to the top and aligns the first row on the
 * programme airing now, or focuses the channel menu when there are no rows.
 * Action 1 scrolls to the start. Any other action restores the last selected
 * channel, falling back to the empty state when it cannot be found.
 */
public final class EpgFragmentTask implements Runnable {

    public final EpgFragment fragment;
    public final int action;

    public EpgFragmentTask(int action, EpgFragment fragment) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        EpgFragment fragment = this.fragment;
    switch (action) {
        case 0:
            try {
                ChannelSchedule schedule = fragment.schedule;
                if (schedule.rows.size() > 0) {
                    long nowMs = System.currentTimeMillis();
                    // Index in row 0 for the current time. It is negative when there is none, and
                    // then the time is passed to markPending instead of scrolling.
                    int programIndex = schedule.findPosition(0, nowMs);
                    fragment.requireGridView().scrollToPosition(0);
                    if (programIndex >= 0) {
                        // The first row's view holder is null if the grid has not laid it out yet,
                        // and the inner row is then left unscrolled.
                        androidx.recyclerview.widget.RecyclerView.ViewHolder holder =
                                fragment.requireGridView().findViewHolderForAdapterPosition(0);
                        RecyclerView row = holder != null && holder.itemView != null
                                ? (RecyclerView) holder.itemView.findViewById(R.id.row) : null;
                        if (row != null) {
                            row.scrollToPosition(programIndex);
                        }
                    } else {
                        schedule.markPending(nowMs);
                    }
                } else {
                    // With no rows there is nothing to scroll, so focus moves to the channel menu
                    // view if the fragment's view exists.
                    View view = fragment.getView();
                    if (view != null) {
                        View menuView = view.findViewById(R.id.menuChainesClickable);
                        if (menuView != null) {
                            menuView.requestFocus();
                        }
                    }
                }
            } catch (Exception e) {
                // ignored
            }
            break;
        case 1:
            int i = EpgFragment.lastStreamIndex;
            fragment.scrollToStart();
            break;
        default:
            String lastSelected = ChannelCache.getLastSelectedChannelId();
            if (lastSelected != null) {
                try {
                    if (!StringsKt.isBlank(lastSelected)) {
                        // Position of the last selected channel in the schedule. Null or negative
                        // means it is not listed, and the code drops through to the empty state.
                        Integer position = fragment.schedule.findPositionByTvgId(lastSelected);
                        if (position != null && position.intValue() >= 0) {
                            fragment.requireGridView().scrollToPosition(position);
                            int digit;
                            try {
                                // A numeric id is stored as retryCount, so "42" gives 42; any
                                // non-numeric id stores -1.
                                digit = Integer.parseInt(lastSelected);
                            } catch (NumberFormatException nfe) {
                                digit = -1;
                            }
                            fragment.retryCount = digit;
                            // This break leaves the switch. As a result, fillEmptyState below runs
                            // only when the id was null or blank, the channel was not found, or an
                            // exception occurred.
                            break;
                        }
                    }
                } catch (Exception e2) {
                    // ignored
                }
            }
            int i2 = EpgFragment.lastStreamIndex;
            fragment.fillEmptyState();
            break;
    }
}
}
