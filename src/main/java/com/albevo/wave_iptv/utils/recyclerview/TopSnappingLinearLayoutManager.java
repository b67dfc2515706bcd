package com.albevo.wave_iptv.utils.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** List manager whose focused row scrolls to the top of the list, below its top padding. */
public class TopSnappingLinearLayoutManager extends LinearLayoutManager {

    public TopSnappingLinearLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    /** Scrolls so that the child's top sits at the list's top padding. */
    public final void snapChildToTop(RecyclerView parent, View child, boolean smooth) {
        if (parent == null || child == null) return;
        int dy = child.getTop() - parent.getPaddingTop();
        if (dy == 0) return;
        if (smooth) parent.smoothScrollBy(0, dy);
        else parent.scrollBy(0, dy);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, android.graphics.Rect rect,
                                                 boolean immediate, boolean focusedChildVisible) {
        if (getOrientation() != RecyclerView.VERTICAL) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
        }
        int dy = child.getTop() - parent.getPaddingTop();
        if (dy == 0) return false;
        if (immediate) parent.scrollBy(0, dy);
        else parent.smoothScrollBy(0, dy);
        return true;
    }
}
