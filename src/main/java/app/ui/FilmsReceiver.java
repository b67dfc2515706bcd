/*
 * Broadcast receiver whose mode, fixed at construction, lets one class serve several registrations
 * for the films screen. Mode 0 applies a film's watched state and drops cached data, modes 1 to 4
 * refresh content on a group rename or reorder action, and mode 5 reloads groups. Any other mode
 * reloads the group list: it clears the list on the UI thread when no playlist is selected, or
 * loads it on the activity's executor.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.FilmsActivity;
import app.session.SessionManager2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FilmsReceiver extends BroadcastReceiver {
    public final int mode;
    public final FilmsActivity activity;

    public FilmsReceiver(FilmsActivity filmsActivity, int mode) {
        this.mode = mode;
        this.activity = filmsActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                // Only film broadcasts update watch state, and the null check guards this branch
                // alone; the cache reset below runs for every mode 0 broadcast.
                if (intent != null && "film".equals(intent.getStringExtra("contentType"))) {
                    // -1 marks a missing film id, and a missing watched flag counts as watched.
                    int filmId = intent.getIntExtra("filmId", -1);
                    boolean isWatched = intent.getBooleanExtra("isWatched", true);
                    if (filmId != -1) {
                        activity.runOnUiThread(new WatchStateRunnable(this, filmId, isWatched, 0));
                    }
                }
                // Clearing the cache and the preloaded flag makes group counts be recomputed on
                // the next load.
                AppCache.clear();
                activity.countsPreloaded = false;
                // Group data reloads only when drawerLayout.isDrawerOpen(android.view.Gravity.START) returns true.
                if (activity.drawerLayout.isDrawerOpen(android.view.Gravity.START)) {
                    activity.loadGroupData();
                    return;
                }
                return;
            case 1:
                if ("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED".equals(intent.getAction())) {
                    DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                    activity.refreshContent();
                    return;
                }
                return;
            case 2:
                if ("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED".equals(intent.getAction())) {
                    DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                    activity.refreshContent();
                    return;
                }
                return;
            case 3:
                if ("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED".equals(intent.getAction())) {
                    DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                    activity.refreshContent();
                    return;
                }
                return;
            case 4:
                if ("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED".equals(intent.getAction())) {
                    DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                    activity.refreshContent();
                    return;
                }
                return;
            case 5: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                activity.loadGroupData();
                return;
            }
            default: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = activity;
                // A playlist id of -1 means the session has no playlist; FilmsUiTask2 mode 24 then
                // handles the list on the UI thread, and only when the recycler view exists.
                if (SessionManager2.get(filmsActivity).getPlaylistId() == -1) {
                    if (filmsActivity.recyclerView != null) {
                        filmsActivity.runOnUiThread(new FilmsUiTask2(filmsActivity, 24));
                        return;
                    }
                    return;
                }
                ExecutorService executorService = filmsActivity.executor;
                // The executor is recreated with two threads when absent or shut down, because a
                // shut-down executor rejects new tasks; mode 25 then loads the groups off the UI
                // thread.
                if (executorService == null || executorService.isShutdown()) {
                    filmsActivity.executor = Executors.newFixedThreadPool(2);
                }
                filmsActivity.executor.execute(new FilmsUiTask2(filmsActivity, 25));
                return;
            }
        }
    }
}
