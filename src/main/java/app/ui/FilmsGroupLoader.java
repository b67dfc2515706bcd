/*
 * Applies a loaded movie list for one group to FilmsActivity, in one of two ways chosen by mode.
 * Both ways first drop the result if isRequestCurrent rejects the playlist, request and group ids.
 * They then show either the empty message or the sorted list, which they copy into pendingItems.
 * Mode 0 handles focus and posts a FilmsUpdateTask. Any other mode selects the first movie and,
 * unless items are already loaded, counts the group's items on an IO thread and hands the result
 * to FilmsLoadCallback on the main thread.
 */
package app.ui;

import android.view.View;
import com.albevo.wave_iptv.FilmsActivity;

import java.util.ArrayList;
import java.util.Collections;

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
        // If the ids are no longer current, the method returns before changing any activity state.
        if (!activity.isRequestCurrent(pid, recId, gid)) {
            return;
        }
        activity.loadInProgress = false;
        // An empty group also clears the adapter, so rows from the previous group are not left
        // behind the empty message.
        if (movies.isEmpty()) {
            activity.showEmptyMessage(customTitle);
            activity.recyclerView2.setVisibility(View.GONE);
            activity.adapter.setItems(new ArrayList<>());
            return;
        }
        activity.emptyMessageText.setVisibility(View.GONE);
        activity.recyclerView2.setVisibility(View.VISIBLE);
        try {
            // A sort failure is swallowed and the list keeps its loaded order.
            Collections.sort(movies, new androidx.media3.datasource.cache.a_2(16));
        } catch (Exception ignore) {
        }
        // pendingItems is replaced rather than appended to, so it holds only this group's movies.
        activity.pendingItems.clear();
        activity.pendingItems.addAll(movies);
        activity.pageIndex = movies.size();
        activity.loadInProgress = false;
        // While state is being restored or focus is to be resumed, the list is updated with false,
        // focus is cleared and the list scrolls to the selected item; otherwise it is updated with
        // true.
        if (activity.restoringState || activity.resumeFocusPending) {
            activity.updateList(movies, false);
            activity.recyclerView2.clearFocus();
            activity.scrollToSelectedItem();
        } else {
            activity.updateList(movies, true);
        }
        activity.logFocusState("onGroupSelected:afterAnimate");
        activity.adapter.setOnFocusChangeListener(activity);
        // Posting to the list view runs FilmsUpdateTask on a later pass of the main loop, after
        // the update above has been handed to the view.
        activity.recyclerView2.post(new FilmsUpdateTask(activity, movies, 3));
                return;
            default:
        if (!activity.isRequestCurrent(pid, recId, gid)) {
            return;
        }
        activity.loadInProgress = false;
        if (movies.isEmpty()) {
            activity.showEmptyMessage(customTitle);
            activity.recyclerView2.setVisibility(View.GONE);
            activity.adapter.setItems(new ArrayList<>());
            return;
        }
        activity.emptyMessageText.setVisibility(View.GONE);
        activity.recyclerView2.setVisibility(View.VISIBLE);
        try {
            Collections.sort(movies, new androidx.media3.datasource.cache.a_2(16));
        } catch (Exception ignore) {
        }
        activity.pendingItems.clear();
        activity.pendingItems.addAll(movies);
        activity.pageIndex = movies.size();
        activity.loadInProgress = false;
        activity.updateList(movies, false);
        activity.adapter.setOnFocusChangeListener(activity);
        if (movies.isEmpty()) {
            activity.clearDetails();
        } else {
            // The first movie becomes the selection and its details are loaded at position 0.
            Object firstItem = movies.get(0);
            activity.selectItem(firstItem);
            activity.loadItemDetails(0, firstItem);
        }
        if (activity.itemsPreloaded || activity.backgroundLoadDone) {
            EntityList entityList = activity.adapter;
            // When everything is already loaded, the scroll target is the adapter's item count, or
            // the size of pendingItems if there is no adapter.
            activity.pendingScrollPosition = entityList != null ? entityList.items.size() : activity.pendingItems.size();
            activity.isLoadingMore = false;
            activity.updatePositionText(0);
        } else {
            // Load the remaining items in the background and deliver them on the main thread
            java.util.concurrent.Callable loader = () -> FilmsActivity.countItemsForCurrentGroup(activity);
            io.reactivex.rxjava3.core.Single source = io.reactivex.rxjava3.core.Single.fromCallable(loader).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
            io.reactivex.rxjava3.core.Scheduler scheduler = io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread();
            // FilmsLoadCallback mode 9 receives the count on success and mode 10 receives the
            // error.
            FilmsLoadCallback clickHandler = new FilmsLoadCallback(activity, 9);
            FilmsLoadCallback clickHandler2 = new FilmsLoadCallback(activity, 10);
            io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver observer = new io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver(clickHandler, clickHandler2);
            // A NullPointerException from subscribe is rethrown as is; throwIfFatal rethrows fatal
            // errors, and any other throwable is wrapped in a NullPointerException with it as the
            // cause.
            try {
                source.observeOn(scheduler).subscribe(observer);
            } catch (NullPointerException e) {
                throw e;
            } catch (Throwable th) {
                io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(th);
                NullPointerException nullPointerException = new NullPointerException("subscribeActual failed");
                nullPointerException.initCause(th);
                throw nullPointerException;
            }
            // Registering the observer lets the activity dispose of it together with its other
            // subscriptions.
            activity.compositeDisposable.add(observer);
        }
                return;
        }
    }
}
