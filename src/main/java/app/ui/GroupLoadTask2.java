/*
 * Runs one of two group actions on a FilmsActivity: mode 0 does a full group switch, and any other
 * mode only calls applyGroupFilter. The full switch records the group, title and content type,
 * builds a group key and takes a new request ID from the shared counter. It then resets paging,
 * persists the choice and sets favorites or history mode from the title. Finally it either toggles
 * the grouped VOD view, or refreshes the current adapter and starts a background GroupLoadRunnable
 * carrying that ID and key.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.epg.FilmCardBinder;
import app.session.SessionManager2;

public final class GroupLoadTask2 implements Runnable {

    public final int mode;
    public final FilmsActivity activity;
    public final GroupEntity group;
    public final String title;
    public final String category;

    public GroupLoadTask2(FilmsActivity activity, GroupEntity group, String title, String category, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.group = group;
        this.title = title;
        this.category = category;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                loadGroup(activity, group, title, category);
                break;
            default:
                applyGroup(activity, group, title, category);
                break;
        }
    }

    private static void applyGroup(FilmsActivity activity, GroupEntity group, String title, String category) {
        activity.applyGroupFilter(group.getId(), title, category);
    }

    private static void loadGroup(FilmsActivity activity, GroupEntity group, String title, String category) {
        long groupId = group.getId();
        activity.currentCategory = title;
        activity.contentType = category;
        activity.currentGroupId = groupId;

        activity.currentGroupId2 = activity.buildGroupKey(groupId, activity.currentCategory, category);
        // Incrementing the shared counter gives this load its own ID, so a later group switch
        // hands the loader a higher ID together with its own key.
        long requestId = activity.requestCounter.incrementAndGet();
        String expectedKey = activity.currentGroupId2;

        activity.subtitle = activity.currentCategory;
        // Paging and scroll position go back to zero for the new group, with both loading flags
        // cleared.
        activity.pageIndex = 0;
        activity.pendingScrollPosition = 0;
        activity.canLoadMore = false;
        activity.loadInProgress = false;

        activity.updateViewModeToggleVisibility();

        long userId = SessionManager2.getInstance(activity).getUserId();
        // The per-user last group is saved only when the session user ID is not -1.
        if (userId != -1) {
            SessionManager2.getInstance(activity).saveLastGroupId(userId, groupId);
        }

        activity.persistLastGroup(activity.currentCategory, category);

        boolean vodVisible = activity.isVodGroupVisible(activity.contentType);
        // Title matching is exact and case-sensitive; e.g. the title Favoris sets favoritesMode
        // true and historyMode false.
        if ("Favoris".equals(title) || "Historique de lecture".equals(title)) {
            activity.favoritesMode = "Favoris".equals(title);
            activity.historyMode = "Historique de lecture".equals(title);
        } else {
            activity.favoritesMode = false;
            activity.historyMode = false;

            if (!vodVisible) {
                // The adapter and its listeners are set only when a different adapter is
                // installed, so the current one is not reattached.
                if (activity.recyclerView2.getAdapter() != activity.adapter) {
                    activity.recyclerView2.setAdapter(activity.adapter);
                    activity.adapter.setOnFocusChangeListener(activity);
                    activity.adapter.itemListener = activity;
                    activity.adapter.positionListener = activity;
                }
            }

            activity.setFilterVisible(false);
        }

        activity.updateClearButton();

        if (vodVisible) {
            activity.pendingItems.clear();
            activity.clearDetails();
            activity.toggleGroupedView();
        } else {
            if (activity.gridMode) {
                activity.exitGroupMode();
            }

            RecyclerView.Adapter currentAdapter = activity.recyclerView2.getAdapter();
            if (currentAdapter instanceof EntityList) {
                // A kind 0 refresh is posted for whichever of the two known adapter types is
                // shown; any other adapter gets no refresh.
                activity.runOnUiThread(new ui.EntityRefreshRunnable((EntityList) currentAdapter, 0));
            } else if (currentAdapter instanceof FilmCardBinder) {
                activity.runOnUiThread(new ui.CardRefreshRunnable((FilmCardBinder) currentAdapter, 0));
            }

            ExecutorService ex = Executors.newSingleThreadExecutor();
            ex.execute(new ui.GroupLoadRunnable(
                    activity, SessionManager2.getInstance(activity).getPlaylistId(), ex, title, category, groupId, requestId, groupId, expectedKey, 1
            ));
            // shutdown lets the submitted loader run to completion while refusing any further
            // tasks on this executor.
            ex.shutdown();
        }
    }
}
