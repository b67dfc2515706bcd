package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f1_2;
import androidx.recyclerview.widget.k1_2;

public final class PagingScrollListener extends k1_2 {
    public final PagedListState state;
    public final PagingPresenter presenter;

    public PagingScrollListener(PagingPresenter pagingPresenter, PagedListState pagedListState) {
        this.presenter = pagingPresenter;
        this.state = pagedListState;
    }

    @Override
    public final void b(RecyclerView recyclerView, int dx, int dy) {
        // Only a positive dx goes on; scrolls that are vertical-only or toward the start return
        // early.
        if (dx <= 0) return;

        f1_2 layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisibleItemPosition = linearLayoutManager.g1();
        int itemCount = linearLayoutManager.H();
        if (itemCount == 0) return;

        // Request the next page when close to the end of the list
        if (firstVisibleItemPosition >= itemCount - 4) {
            PagedListState current = this.state;
            // With itemCount 20, any position from g1() of 16 or more qualifies. loadMore is
            // skipped while loading is set or when hasMore is false.
            if (current.hasMore && !current.loading) {
                this.presenter.host.pager.loadMore(current);
            }
        }
    }
}
