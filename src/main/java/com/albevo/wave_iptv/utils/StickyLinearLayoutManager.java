package com.albevo.wave_iptv.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal episode row: once focus reaches stickyPosition, the focused item is held at
 * stickyOffsetFraction of the row width and the list moves under it.
 */
public class StickyLinearLayoutManager extends LinearLayoutManager {
    public boolean stickyEnabled;
    public int stickyPosition;
    public float stickyOffsetFraction;

    public StickyLinearLayoutManager() {
        super(null, RecyclerView.HORIZONTAL, false);
    }

    /** Scrolls so that view starts at the sticky offset (or simply shows, before stickyPosition). */
    public final void scrollToView(RecyclerView recyclerView, View view) {
        int position = getPosition(view);
        if (stickyEnabled && position >= stickyPosition) {
            int target = (int) (recyclerView.getWidth() * stickyOffsetFraction);
            recyclerView.smoothScrollBy(view.getLeft() - target, 0);
        } else {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        if (!stickyEnabled || getPosition(child) < stickyPosition) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
        }
        int target = (int) (parent.getWidth() * stickyOffsetFraction);
        int dx = child.getLeft() + rect.left - target;
        if (dx == 0) return false;
        if (immediate) parent.scrollBy(dx, 0);
        else parent.smoothScrollBy(dx, 0);
        return true;
    }
}
