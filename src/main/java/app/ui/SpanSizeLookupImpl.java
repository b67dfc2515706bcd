/*
 * Span lookup for the search results grid. Rows whose view type is 2 or 3 fill the whole row,
 * using the manager's current span count. Every other row takes one cell, as does any row while
 * the activity has no results adapter.
 */
package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

import com.albevo.wave_iptv.GlobalSearchActivity;

public final class SpanSizeLookupImpl extends GridLayoutManager.SpanSizeLookup {
    public final GlobalSearchActivity activity;
    public final NonScrollingGridLayoutManager config;

    public SpanSizeLookupImpl(GlobalSearchActivity globalSearchActivity, NonScrollingGridLayoutManager nonScrollingGridLayoutManager) {
        this.activity = globalSearchActivity;
        this.config = nonScrollingGridLayoutManager;
    }

    @Override
    public final int getSpanSize(int i) {
        GlobalSearchActivity activity = this.activity;
        SearchResultsAdapter searchResultsAdapter = activity.resultsAdapter;
        if (searchResultsAdapter != null) {
            int viewType = searchResultsAdapter.getItemViewType(i);
            // With 4 spans, a type 2 row returns 4 and a type 1 row returns 1.
            if (viewType == 2 || viewType == 3) {
                return this.config.getSpanCount();
            }
            return 1;
        }
        return 1;
    }
}
