package com.albevo.wave_iptv.utils.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list manager for D-pad lists: the focused row is kept at a fixed share of the list
 * height (the focus anchor) instead of the edge, so the rows around it stay in view.
 */
public class StickyFocusLinearLayoutManager extends LinearLayoutManager {

    /** Share of the list height, from the top, where the focused row is placed (0.5 = middle). */
    public float focusAnchorRatio = 0.5f;

    public StickyFocusLinearLayoutManager() {
        super(null, RecyclerView.VERTICAL, false);
    }

    public final void setFocusAnchorRatio(float ratio) {
        focusAnchorRatio = Math.max(0f, Math.min(1f, ratio));
    }

    /** Rows laid out ahead while scrolling (the channel visibility and favourites lists). */
    public final void setPrefetchCount(int count) {
        setInitialPrefetchItemCount(count);
    }

    /** Same as {@link #setFocusAnchorRatio}. */
    public final void setScrollFactor(float ratio) {
        setFocusAnchorRatio(ratio);
    }

    private int anchorOffset(RecyclerView recyclerView) {
        return (int) (recyclerView.getHeight() * focusAnchorRatio);
    }

    /** Scrolls the row to the focus anchor and gives it focus once it is laid out. */
    public final void scrollToPositionWithFocus(RecyclerView recyclerView, int position) {
        if (recyclerView == null || position < 0) return;
        scrollToPositionWithOffset(position, anchorOffset(recyclerView));
        recyclerView.post(() -> {
            View view = findViewByPosition(position);
            if (view != null) view.requestFocus();
        });
    }

    /** Scrolls the row to the focus anchor without moving focus; the caller focuses it once laid out. */
    public final void scrollToPositionKeepingFocus(RecyclerView recyclerView, int position) {
        if (recyclerView == null || position < 0) return;
        scrollToPositionWithOffset(position, anchorOffset(recyclerView));
    }

    /** Scrolls only when the row is not fully shown. */
    public final void ensurePositionVisible(RecyclerView recyclerView, int position) {
        if (recyclerView == null || position < 0) return;
        int first = findFirstCompletelyVisibleItemPosition();
        int last = findLastCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || position < first || position > last) {
            scrollToPositionWithOffset(position, anchorOffset(recyclerView));
        }
    }

    /** Places the row in the middle of the list. */
    public final void centerOnPosition(RecyclerView recyclerView, int position) {
        if (recyclerView == null || position < 0) return;
        View view = findViewByPosition(position);
        int rowHeight = view != null ? view.getHeight() : 0;
        scrollToPositionWithOffset(position, (recyclerView.getHeight() - rowHeight) / 2);
    }

    /** Focus moves keep the focused row at the anchor rather than at the list edge. */
    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, android.graphics.Rect rect,
                                                 boolean immediate, boolean focusedChildVisible) {
        int anchor = anchorOffset(parent) - child.getHeight() / 2;
        int dy = child.getTop() - anchor;
        if (dy == 0) return false;
        if (immediate) parent.scrollBy(0, dy);
        else parent.smoothScrollBy(0, dy);
        return true;
    }
}
