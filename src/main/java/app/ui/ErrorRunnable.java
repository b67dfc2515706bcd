/*
 * Runs on the main thread after a global search fails. It logs the error with its stack trace,
 * clears the activity's in-progress flag, hides the loading indicators, and shows the empty state
 * with the no-results text.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.oscar.flix.R;

/** A failed global search, told on the main thread: loading ends and the "no results" message shows. */
public final class ErrorRunnable implements Runnable {
    public final GlobalSearchActivity activity;
    public final Throwable error;
    public final int kind;

    public ErrorRunnable(GlobalSearchActivity activity, Throwable error, int kind) {
        this.activity = activity;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        Log.e("GlobalSearchActivity", "search failed", error);
        activity.searchInProgress = false;
        activity.setLoadingVisible(false);
        // This clears the adapter's load-more state as well as the screen's loading indicator, so
        // a failure while a further page was loading ends both.
        activity.resultsAdapter.setLoadingMore(false);
        activity.emptyMessageView.setText(activity.getString(R.string.no_results_found));
        activity.emptyStateContainer.setVisibility(View.VISIBLE);
    }
}
