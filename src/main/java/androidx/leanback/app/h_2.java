package androidx.leanback.app;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

/**
 * Scroll listener of the app's lists. Kind 4 pages the films/series grid of FilmsActivity: when the
 * last shown item comes within {@link #PAGE_THRESHOLD} items of the end, the next page is asked
 * for. Kind 5 pages the global search results the same way. The three-argument form preloads
 * posters ahead of the scroll through Glide's ListPreloader.
 */
public final class h_2 extends RecyclerView.OnScrollListener {

    /** Items left below the last shown one when the next page is asked for. */
    public static final int PAGE_THRESHOLD = 12;

    public final Object owner;
    public final int kind;
    public final ListPreloader preloader;

    public h_2(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
        this.preloader = null;
    }

    /** Kind 6 (EPGGuideActivity): every list in {@link #b} follows the scroll of the others. */
    public java.util.List<RecyclerView> b;
    private boolean syncing;

    public h_2() {
        this(null, 6);
    }

    public h_2(RequestManager requestManager, ListPreloader.PreloadModelProvider modelProvider,
               ListPreloader.PreloadSizeProvider sizeProvider) {
        this.owner = null;
        this.kind = -1;
        this.preloader = new ListPreloader(requestManager, modelProvider, sizeProvider, 10);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (kind == 6) {
            if (syncing || b == null) return;
            syncing = true;
            for (RecyclerView other : b) {
                if (other != null && other != recyclerView) other.scrollBy(dx, dy);
            }
            syncing = false;
            return;
        }
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager) || recyclerView.getAdapter() == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        int total = recyclerView.getAdapter().getItemCount();
        if (preloader != null) {
            if (first != RecyclerView.NO_POSITION) {
                preloader.onScroll(null, first, Math.abs(last - first) + 1, total);
            }
            return;
        }
        if (kind == 4 && dy > 0 && last != RecyclerView.NO_POSITION && last >= total - PAGE_THRESHOLD) {
            ((FilmsActivity) owner).loadMoreItems();
        } else if (kind == 5 && dy > 0 && last != RecyclerView.NO_POSITION) {
            ((GlobalSearchActivity) owner).resultsAdapter.maybeLoadMore(last);
        }
        if (kind == 5) {
            // One pass at a time loads the shown films that lack details (app.ui.DispatchRunnable
            // kind 0, which clears sessionTracker when it has run).
            GlobalSearchActivity activity = (GlobalSearchActivity) owner;
            if (activity.sessionTracker == null) {
                activity.sessionTracker = new app.ui.DispatchRunnable(this, 0);
                activity.mainHandler.post(activity.sessionTracker);
            }
        }
    }
}
