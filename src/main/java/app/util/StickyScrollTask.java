/*
 * Scrolls a RecyclerView by passing the item view at a given position to the layout manager's
 * scrollToView. The constructor's argument order sets the mode. Mode 0 looks the view up and, if
 * it is not laid out yet, reposts itself to the RecyclerView in mode 1. Mode 1 tries once more and
 * does nothing if the view is still missing, so there is at most one retry.
 */
package app.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.utils.StickyLinearLayoutManager;

public final class StickyScrollTask implements Runnable {
    /**
     * Set only by the constructors: 0 for the first attempt, 1 for the single retry.
     */
    public final int mode;
    public final StickyLinearLayoutManager layoutManager;
    public final int position;
    public final RecyclerView recyclerView;

    public StickyScrollTask(StickyLinearLayoutManager layoutManager, RecyclerView recyclerView, int position) {
        mode = 0;
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        this.position = position;
    }

    public StickyScrollTask(final StickyLinearLayoutManager layoutManager, int position, final RecyclerView recyclerView) {
        mode = 1;
        this.layoutManager = layoutManager;
        this.position = position;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                StickyLinearLayoutManager layoutManager = this.layoutManager;
                int position = this.position;
                View view = layoutManager.findViewByPosition(position);
                RecyclerView recyclerView = this.recyclerView;
                if (view == null) {
                    // Vue pas encore disposée : nouvel essai au prochain passage
                    recyclerView.post(new StickyScrollTask(layoutManager, position, recyclerView));
                    return;
                } else {
                    layoutManager.scrollToView(recyclerView, view);
                    return;
                }
            }
            // No further repost here, which ends the retry chain after one extra pass.
            default: {
                int position = this.position;
                StickyLinearLayoutManager layoutManager = this.layoutManager;
                final RecyclerView recyclerView = this.recyclerView;
                final View view = layoutManager.findViewByPosition(position);
                if (view != null) {
                    layoutManager.scrollToView(recyclerView, view);
                    return;
                }
                return;
            }
        }
    }
}
