/*
 * Runs one of three continuations chosen by kind: showing a freshly loaded favorites list in the
 * favorites panel and starting its detailed background load, renaming a group in the database and
 * passing the outcome to the UI thread, or applying one page of global search results. The shared
 * fields are reused per kind: owner is the object acted on, payload the list or new name,
 * requestId a start time, group id or search generation, and position a focus index, list position
 * or page marker. The favorites and search kinds touch views and call LiveData.setValue, so they
 * must run on the main thread.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import app.listener.DelegatingHandler;
import app.util.SearchOptimizer;
import com.oscar.flix.R;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.GroupListFragment;

import java.util.ArrayList;
import java.util.List;

// Tâches : affichage des favoris (0), mise à jour du nom d'un groupe (1), application des résultats de recherche (autres)
public final class FavoritesLoadTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    /**
     * For kind 0 this holds the load's start time in milliseconds, used for the total duration
     * log; for kind 1 the group id; otherwise the search generation being answered.
     */
    public final long requestId;
    public final int position;

    /**
     * Favorites constructor: the long argument is the time the load began, and the int is the item
     * position to focus once the list is shown.
     */
    public FavoritesLoadTask(FavoritesPanelManager channelFavManager, ArrayList arrayList, int i, long j) {
        this.kind = 0;
        this.owner = channelFavManager;
        this.payload = arrayList;
        this.position = i;
        this.requestId = j;
    }

    public FavoritesLoadTask(Object obj, long j, Object obj2, int i, int i2) {
        this.kind = i2;
        this.owner = obj;
        this.requestId = j;
        this.payload = obj2;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean success;
        switch (kind) {
            case 0:
                FavoritesPanelManager channelFavManager = (FavoritesPanelManager) this.owner;
                ArrayList arrayList = (ArrayList) this.payload;
                int i = this.position;
                long j = this.requestId;
                long startMillis = System.currentTimeMillis();
                // Nothing is updated once the activity is finishing or destroyed, even though the
                // list has already been loaded.
                if (channelFavManager.activity.isFinishing() || channelFavManager.activity.isDestroyed()) {
                    return;
                }
                View view = channelFavManager.loadingIndicator;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (arrayList.isEmpty()) {
                    View view2 = channelFavManager.emptyMessage;
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    channelFavManager.recyclerView.setVisibility(View.GONE);
                    // With no favorites, an open panel is closed rather than left showing only the
                    // empty message.
                    if (channelFavManager.isVisible()) {
                        channelFavManager.hidePanel();
                    }
                } else {
                    View view3 = channelFavManager.emptyMessage;
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    channelFavManager.recyclerView.setVisibility(View.VISIBLE);
                }
                channelFavManager.adapter.submitItems(arrayList);
                channelFavManager.setRefreshing(true);
                Log.d("ChannelFavManager", "[PERF] Phase 1 UI: Affichage initial favoris (placeholders): " + (System.currentTimeMillis() - startMillis) + "ms");
                // Visibility 0 is View.VISIBLE. The 100 ms delay gives the RecyclerView time to
                // lay out the submitted items before FocusOrErrorRunnable runs with the saved
                // position.
                if (channelFavManager.recyclerView.getVisibility() == 0 && channelFavManager.adapter.getItemCount() > 0) {
                    channelFavManager.recyclerView.postDelayed(new FocusOrErrorRunnable(channelFavManager, i, 0), 100L);
                } else if (arrayList.isEmpty()) {
                    View view4 = channelFavManager.emptyMessage;
                    if (view4 != null && view4.getVisibility() == 0) {
                        channelFavManager.emptyMessage.requestFocus();
                    }
                }
                if (!arrayList.isEmpty()) {
                    long epgStartMillis = System.currentTimeMillis();
                    // The background update gets its own list object, so later additions or
                    // removals on either list do not affect the other.
                    ArrayList arrayList2 = new ArrayList(arrayList);
                    ChannelListUpdateTask channelListUpdateTask = new ChannelListUpdateTask(channelFavManager, arrayList2, 1);
                    channelFavManager.scheduler.execute(channelListUpdateTask);
                    Log.d("ChannelFavManager", "[PERF] Phase 2: Lancement chargement EPG détaillé (appel): " + (System.currentTimeMillis() - epgStartMillis) + "ms");
                }
                Log.d("ChannelFavManager", "[PERF] TOTAL loadFavoritesData (jusqu'au lancement EPG): " + (System.currentTimeMillis() - j) + "ms");
                return;
            case 1:
                long j2 = this.requestId;
                String str = (String) this.payload;
                GroupListFragment groupListFragment = (GroupListFragment) this.owner;
                try {
                    // The rename runs on whichever thread runs this task; any exception is caught
                    // and reported as a failed rename instead of propagating.
                    groupListFragment.database.groupDao().renameGroup(j2, str);
                    success = true;
                } catch (Exception unused) {
                    success = false;
                }
                // The result is delivered only while the fragment is still attached with an
                // activity; otherwise the outcome is dropped.
                if (groupListFragment.isAdded() && groupListFragment.getActivity() != null) {
                    groupListFragment.getActivity().runOnUiThread(new SearchUiUpdateTask(groupListFragment, success, this.position, str));
                }
                return;
            default:
                SearchOptimizer searchOptimizer = (SearchOptimizer) this.owner;
                long j3 = this.requestId;
                // Results for a superseded generation are discarded here, before any copy or UI
                // work.
                if (searchOptimizer.isGenerationCurrent(j3)) {
                    List list = (List) this.payload;
                    // A page of 20 or more results means more may exist: for example 20 results
                    // enable loading more, while 7 results disable it.
                    boolean z = list.size() >= 20;
                    boolean z2 = this.position == 0;
                    ArrayList arrayList3 = new ArrayList(list);
                    DelegatingHandler delegatingHandler = searchOptimizer.listener;
                    int i2 = GlobalSearchActivity.sentinelValue;
                    GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) delegatingHandler.delegate;
                    if (!globalSearchActivity.isCurrentSearch(j3)) {
                        Log.d("GlobalSearchActivity", "Résultats ignorés car requête périmée (requestId=" + j3 + ")");
                        return;
                    }
                    globalSearchActivity.setLoadingVisible(false);
                    globalSearchActivity.searchInProgress = false;
                    androidx.lifecycle.MutableLiveData resultsLiveData = globalSearchActivity.searchResultsLiveData;
                    // Position 0 marks the first page, which replaces the results; later pages are
                    // appended to a copy of the current list, so a first page of 20 followed by a
                    // page of 7 shows 27 items.
                    if (z2) {
                        resultsLiveData.setValue(arrayList3);
                        globalSearchActivity.resultsAdapter.canLoadMore = z;
                    } else {
                        // Page suivante : ajout aux résultats déjà affichés
                        List list2 = (List) resultsLiveData.getValue();
                        if (list2 == null) {
                            list2 = new ArrayList();
                        }
                        ArrayList arrayList4 = new ArrayList(list2);
                        arrayList4.addAll(arrayList3);
                        resultsLiveData.setValue(arrayList4);
                        globalSearchActivity.resultsAdapter.canLoadMore = z;
                    }
                    // An empty first page shows the no-results state; an empty later page leaves
                    // the current views as they are.
                    if (arrayList3.isEmpty() && z2) {
                        String string = globalSearchActivity.getString(R.string.no_results_found);
                        globalSearchActivity.emptyStateContainer.setVisibility(View.VISIBLE);
                        globalSearchActivity.emptyMessageView.setText(string);
                        globalSearchActivity.resultsRecycler.setVisibility(View.GONE);
                        globalSearchActivity.loadingContainer.setVisibility(View.GONE);
                    } else if (!arrayList3.isEmpty()) {
                        globalSearchActivity.resultsRecycler.setVisibility(View.VISIBLE);
                        globalSearchActivity.emptyStateContainer.setVisibility(View.GONE);
                    }
                    globalSearchActivity.resultsAdapter.setLoadingMore(false);
                    return;
                }
                return;
        }
    }
}
