package com.google.android.material.datepicker;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

/** Even spacing around the cards of the global search results. */
public final class SearchGridSpacing extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int space = parent.getResources().getDimensionPixelSize(R.dimen.grid_spacing_vertical) / 2;
        outRect.set(space, space, space, space);
    }
}
