/*
 * Per-group paging state for a list: identity fields, loaded items, page counters, loading flags
 * and a saved scroll offset.
 */
package app.ui;

import java.util.ArrayList;

public final class PagedListState {
    public final long id;
    public final String title;
    public final String sourceUrl;
    public final ArrayList items = new ArrayList();
    public int currentPage = 0;
    public int totalPages;
    /**
     * hasMore starts false, so no next page is requested until it is set true; loading must stay
     * true while a page is being fetched to block a second request.
     */
    public boolean hasMore = false;
    public boolean loading = false;
    public int scrollOffset = 0;
    public boolean scrollRestored = false;
    /** Cleared when a page result for this group arrives. */
    public boolean exhausted = false;

    public PagedListState(long id, String title, String sourceUrl) {
        this.id = id;
        this.title = title;
        this.sourceUrl = sourceUrl;
    }

    /**
     * Negative offsets are clamped to 0, so -12 stores 0, and every call marks the scroll as
     * restored.
     */
    public final void setScrollOffset(int offset) {
        this.scrollOffset = Math.max(0, offset);
        this.scrollRestored = true;
    }
}
