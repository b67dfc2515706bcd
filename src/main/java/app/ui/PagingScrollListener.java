/*
 * Asks the presenter's host to load the next page of a horizontal list when the user scrolls right
 * near its end, reading the shared PagedListState so no request is made while loading or once no
 * more pages exist.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class PagingScrollListener extends RecyclerView.OnScrollListener {
    public final PagedListState state;
    public final PagingPresenter presenter;

    public PagingScrollListener(PagingPresenter pagingPresenter, PagedListState pagedListState) {
        this.presenter = pagingPresenter;
        this.state = pagedListState;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only rightward horizontal movement counts; vertical-only or leftward scrolls return
        // early.
        if (dx <= 0) return;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        // Despite the variable name, this holds the last visible position. With 20 items, a
        // request becomes possible once it reaches 16 or more.
        int firstVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        int itemCount = linearLayoutManager.getItemCount();
        if (itemCount == 0) return;

        // Request the next page when close to the end of the list
        if (firstVisibleItemPosition >= itemCount - 4) {
            PagedListState current = this.state;
            // loadMore is called only when more pages exist and none is loading; keeping loading
            // set during a fetch stops further scroll events from calling it again.
            if (current.hasMore && !current.loading) {
                this.presenter.host.loadMore(current);
            }
        }
    }
}
