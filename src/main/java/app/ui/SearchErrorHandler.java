package app.ui;

import com.albevo.wave_iptv.GlobalSearchActivity;

import java.util.function.Function;

/**
 * A failed search started by DeferredActionRunnable: for the current search, ErrorRunnable ends the
 * loading on the main thread; a search superseded by a newer one (its future is failed on purpose)
 * is ignored.
 */
public final class SearchErrorHandler implements Function {
    public final GlobalSearchActivity activity;
    public final long searchId;

    public SearchErrorHandler(GlobalSearchActivity activity, long searchId) {
        this.activity = activity;
        this.searchId = searchId;
    }

    @Override
    public final Object apply(Object error) {
        if (activity.isCurrentSearch(searchId)) {
            activity.runOnUiThread(new ErrorRunnable(activity, (Throwable) error, 1));
        }
        return null;
    }
}
