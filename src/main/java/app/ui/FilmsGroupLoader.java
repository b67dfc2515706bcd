package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Applies a loaded group of movies to FilmsActivity. Mode 0 keeps focus handling for restores.
 * Other modes select the first item and may start a background load.
 */
public final class FilmsGroupLoader implements Runnable {
    public final int mode;
    public final FilmsActivity activity;
    public final long playlistId;
    public final long requestId;
    public final String groupId;
    public final ArrayList movies;
    public final String customTitle;

    public FilmsGroupLoader(FilmsActivity filmsActivity, long playlistId, long requestId, String groupId, ArrayList movies, String customTitle, int mode) {
        this.mode = mode;
        this.activity = filmsActivity;
        this.playlistId = playlistId;
        this.requestId = requestId;
        this.groupId = groupId;
        this.movies = movies;
        this.customTitle = customTitle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        String customTitle = this.customTitle;
        long recId = this.requestId;
        ArrayList movies = this.movies;
        String gid = this.groupId;
        long pid = this.playlistId;
        FilmsActivity activity = this.activity;
        switch (mode) {
            case 0:
        // A result whose playlist, request and group no longer match the activity's current
        // request is dropped.
        if (!activity.isCurrentRequest(pid, recId, gid)) {
            return;
        }
        activity.hideLoading();
        // An empty group shows the empty state, hides the grid and clears the entity list, then
        // stops.
        if (movies.isEmpty()) {
            activity.showEmptyMessage(customTitle);
            activity.recyclerView2.setVisibility(8);
            activity.adapter.setItems(new ArrayList<>());
            return;
        }
        activity.emptyMessageText.setVisibility(8);
        activity.recyclerView2.setVisibility(0);
        try {
            // A failing sort is ignored, and the list keeps its incoming order.
            Collections.sort(movies, new androidx.media3.datasource.cache.a_2(16));
        } catch (Exception ignore) {
        }
        // currentItems is replaced with the sorted list so that itemCount and the displayed items
        // agree.
        activity.pendingItems.clear();
        activity.pendingItems.addAll(movies);
        activity.itemCount = movies.size();
        activity.hideLoading();
        // While focus is being restored, the grid is filled without taking focus and focus goes
        // back to the group list.
        if (activity.restoringFocus || activity.pendingFocusRestore) {
            activity.updateList(movies, false);
            activity.recyclerView2.clearFocus();
            activity.scrollToSelectedItem();
        } else {
            activity.updateList(movies, true);
        }
        activity.logFocusState("onGroupSelected:afterAnimate");
        activity.adapter.setOnFocusChangeListener(activity);
        activity.recyclerView2.post(new FilmsUpdateTask(activity, movies, 3));
                return;
            default:
        if (!activity.isCurrentRequest(pid, recId, gid)) {
            return;
        }
        activity.hideLoading();
        if (movies.isEmpty()) {
            activity.showEmptyMessage(customTitle);
            activity.recyclerView2.setVisibility(8);
            activity.adapter.setItems(new ArrayList<>());
            return;
        }
        activity.emptyMessageText.setVisibility(8);
        activity.recyclerView2.setVisibility(0);
        try {
            Collections.sort(movies, new androidx.media3.datasource.cache.a_2(16));
        } catch (Exception ignore) {
        }
        activity.pendingItems.clear();
        activity.pendingItems.addAll(movies);
        activity.itemCount = movies.size();
        activity.hideLoading();
        activity.updateList(movies, false);
        activity.adapter.setOnFocusChangeListener(activity);
        if (movies.isEmpty()) {
            activity.clearDetails();
        } else {
            // The first movie's info is shown and it is selected at position 0.
            Object firstItem = movies.get(0);
            activity.showItemInfo(firstItem);
            activity.selectItem(0, firstItem);
        }
        // Once items are preloaded or the background load is done, the total comes from the entity
        // list, or from currentItems when there is none, and nothing more is loaded.
        if (activity.itemsPreloaded || activity.backgroundLoadDone) {
            EntityList entityList = activity.adapter;
            activity.totalCount = entityList != null ? entityList.items.size() : activity.pendingItems.size();
            activity.isLoadingMore = false;
            activity.showPosition(0);
        } else {
            // Load the remaining items in the background and deliver them on the main thread
            c4.l_2 loader = new c4.l_2(activity, 6);
            hc.e_2 source = new qc.b_2(loader, 1).e(vc.f_2.a);
            ic.e_2 scheduler = ic.b_2.a();
            ClickHandler clickHandler = new ClickHandler(activity, 9);
            ClickHandler clickHandler2 = new ClickHandler(activity, 10);
            oc.c_2 observer = new oc.c_2(clickHandler, clickHandler2);
            // A NullPointerException passes through as is. Any other throwable is reported and
            // then wrapped in a NullPointerException with the throwable as its cause.
            try {
                source.c(new rc.d_2(observer, scheduler));
            } catch (NullPointerException e) {
                throw e;
            } catch (Throwable th) {
                d3.a_2.y(th);
                NullPointerException nullPointerException = new NullPointerException("subscribeActual failed");
                nullPointerException.initCause(th);
                throw nullPointerException;
            }
            // The observer is added to activity.disposables together with the activity's other
            // subscriptions.
            activity.compositeDisposable.add(observer);
        }
                return;
        }
    }
}
