/*
 * Routes the search screen's list callbacks into GlobalSearchActivity's shared state. Keyword taps
 * rerun a search, and clearing removes the stored keywords and pushes an empty list. Paging asks
 * the coordinator for the next page under the active search id, and long presses queue favourite
 * toggles on the repository's executor.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.session.SessionManager2;

import com.albevo.wave_iptv.GlobalSearchActivity;

import java.util.ArrayList;

import keywords.ColorStyle;

/**
 * The global search screen's callbacks from its lists: a recent keyword searches again, "clear"
 * forgets the keywords, the end of the results asks for the next page, and a long press on a film
 * or series toggles it as a favourite.
 */
public final class GlobalSearchCallbacks implements ColorStyle.OnKeywordClickListener, ColorStyle.OnClearAllClickListener,
        SearchResultsAdapter.OnLoadMoreListener, SearchResultsAdapter.OnItemLongClickListener {
    public final GlobalSearchActivity activity;

    public GlobalSearchCallbacks(GlobalSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onKeywordClick(String keyword) {
        // The input is shown before its query is set, and setQuery with false does not submit, so
        // startSearch is the only call that runs the search.
        activity.showSearchInput();
        activity.searchView.setQuery(keyword, false);
        activity.startSearch(keyword);
    }

    @Override
    public void onClearAllClick() {
        activity.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().remove("search_keywords").apply();
        // Removing the preference does not refresh the screen by itself; posting an empty list
        // reaches the observers, and GlobalSearchObserver kind 1 then hides the keyword list.
        activity.settingsRepo.keywords.postValue(new ArrayList<>());
    }

    @Override
    public void onLoadMore(int nextPage) {
        SessionManager2 session = SessionManager2.getInstance(activity);
        activity.resultsAdapter.currentPage = nextPage;
        activity.searchInProgress = true;
        activity.searchCoordinator.search(activity.activeSearchId, session.getUserId(), session.getPlaylistId(),
                activity.currentQuery, activity.searchFilter, nextPage, System.currentTimeMillis(), activity.searchMode);
    }

    @Override
    public boolean onItemLongClick(View view, SearchResult result) {
        FavoriteRepository repository = FavoriteRepository.getInstance(activity);
        int id;
        try {
            id = Integer.parseInt(result.id);
        } catch (NumberFormatException e) {
            return false;
        }
        if ("film".equals(result.type)) {
            // The task kind follows current membership: 2 when the film is already a favourite,
            // otherwise 0; series use 3 and 5 the same way.
            repository.executor.execute(new FavoriteUpdateTask(repository, id, repository.favoriteMovieIds.contains(id) ? 2 : 0));
            return true;
        }
        if ("serie".equals(result.type)) {
            repository.executor.execute(new FavoriteUpdateTask(repository, id, repository.favoriteSerieIds.contains(id) ? 3 : 5));
            return true;
        }
        return false;
    }
}
