/*
 * Counts the chosen group's items and fetches a first page off the main thread, then applies both
 * to the films screen on the main thread. The count comes from the film or series DAO for the
 * whole playlist or for one stored group; a custom group is counted as the size of its fully
 * loaded entry list. The first page comes from CountsOrContentTask. Results are applied only while
 * the screen is alive and its request counter still equals this task's token.
 */
package ui;

import android.util.Log;
import android.view.View;

import app.session.SessionManager2;
import app.ui.CountsOrContentTask;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Loads the chosen group off the main thread: its item count and its first page (films or series;
 * custom groups from their entries; the virtual "all" group from the whole playlist), then shows
 * them on the main thread. A result whose request token is no longer the screen's latest is
 * dropped.
 */
public final class GroupLoadRunnable implements Runnable {

    public final FilmsActivity activity;
    public final long playlistId;
    public final ExecutorService executor;
    public final String groupName;
    public final String groupType;
    public final long groupId;
    /**
     * Value of the screen's request counter when this load began; show compares it with the
     * counter and drops the results of a load that a newer request has replaced.
     */
    public final long token;
    public final long requestGroupId;
    public final String stateKey;
    public final int kind;

    public GroupLoadRunnable(FilmsActivity activity, long playlistId, ExecutorService executor, String groupName,
                             String groupType, long groupId, long token, long requestGroupId, String stateKey, int kind) {
        this.activity = activity;
        this.playlistId = playlistId;
        this.executor = executor;
        this.groupName = groupName;
        this.groupType = groupType;
        this.groupId = groupId;
        this.token = token;
        this.requestGroupId = requestGroupId;
        this.stateKey = stateKey;
        this.kind = kind;
    }

    @Override
    public void run() {
        long userId = SessionManager2.getInstance(activity).getUserId();
        AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
        // Any type key other than "series", ignoring case, is counted as films.
        boolean series = "series".equalsIgnoreCase(FilmsActivity.normalizeTypeKey(groupType));
        int total;
        List page;
        try {
            if (FilmsActivity.isAllGroup(groupId)) {
                total = series ? db.serieDao().countAll(userId, playlistId) : db.filmDao().countAll(userId, playlistId);
            } else {
                com.albevo.wave_iptv.entity.GroupEntity group = db.groupDao().findById(groupId);
                // A group id that is not in the database falls through to the per-group count, the
                // same as a plain group.
                if (group != null && group.isCustom()) {
                    // Custom groups have no count query here, so their whole entry list is loaded
                    // just to take its size.
                    total = series ? FilmsActivity.loadCustomSeries(db, groupId, userId, playlistId).size()
                            : FilmsActivity.loadCustomFilms(db, groupId, userId, playlistId).size();
                } else {
                    total = series ? db.serieDao().countByGroup(userId, playlistId, groupId)
                            : db.filmDao().countByGroup(userId, playlistId, groupId);
                }
            }
            page = (List) new CountsOrContentTask(5, userId, playlistId, activity).call();
        } catch (Exception e) {
            // Any failure, in the count or in the page, gives a total of 0 and an empty page, so
            // the screen shows its empty message instead of keeping old items.
            Log.e("GroupLoadRunnable", "Failed to load group " + groupId, e);
            total = 0;
            page = new ArrayList();
        }
        final int count = total;
        final ArrayList items = new ArrayList(page);
        // The activity's views and list state are touched only on the main thread.
        activity.runOnUiThread(() -> show(items, count));
    }

    private void show(ArrayList items, int total) {
        // A screen that is closing, or a token that a newer request has replaced, drops the
        // results.
        if (activity.isFinishing() || activity.isDestroyed() || activity.requestCounter.get() != token) {
            return;
        }
        activity.pendingItems.clear();
        activity.pendingItems.addAll(items);
        // The next page starts after the items already held: 40 items of a total of 100 give
        // pageIndex 40 and canLoadMore true, while 100 of 100 stop paging.
        activity.pageIndex = items.size();
        activity.pendingScrollPosition = total;
        activity.canLoadMore = activity.pageIndex < total;
        activity.loadInProgress = false;
        // An empty page still clears the list before the empty message names the group.
        if (items.isEmpty()) {
            activity.updateList(items, true);
            activity.showEmptyMessage(groupName);
            return;
        }
        activity.emptyMessageText.setVisibility(View.GONE);
        activity.recyclerView2.setVisibility(View.VISIBLE);
        activity.updateList(items, true);
        activity.updatePositionText(0);
    }
}
