/*
 * Runs text searches over channels, films, series and programme-guide entries for one user and
 * playlist, and pages the results into SearchResult items. search() is the entry point: it cancels
 * any earlier search and records a new generation id. It then answers from resultCache when the
 * key is present, and otherwise submits a SearchTask to a four-thread pool, returning a
 * CompletableFuture either way. Each per-type search expands the query into up to three LIKE
 * patterns, queries the matching DAO, and merges and de-duplicates the rows. It then rechecks them
 * against the accent-free query and widens the fetch limit until the requested page is filled or
 * 800 rows is reached. The shared generation counter, the thread-local id and thread interruption
 * let these loops abandon a superseded search by returning an empty list.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.ui.FavoritesLoadTask;
import app.ui.SearchResult;
import app.listener.DelegatingHandler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public final class SearchOptimizer {
    public final AppDatabase database;
    /**
     * Guards the swap of generation, pendingFuture and searchTask, so that cancelling the old
     * search and installing the new one happen together.
     */
    public final Object syncLock = new Object();
    /**
     * Id of the newest search, set from the search id in search() and compared by
     * isGenerationCurrent; a worker holding an older id sees itself as stale.
     */
    public final AtomicLong generation = new AtomicLong(0L);
    /**
     * Results keyed by the string built in search(); a hit completes the caller's future without
     * touching the database or the pool.
     */
    public final HashMap resultCache = new HashMap();
    public DelegatingHandler listener;
    /**
     * At most four searches run at once; superseded ones are interrupted through cancelPending.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public final CompositeDisposable epgMarker = new CompositeDisposable();
    /**
     * Posts listener callbacks to the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Id the current worker thread searches for; when it is unset, isSearchActive treats the
     * thread as active.
     */
    public final ThreadLocal currentUserId = new ThreadLocal();
    /**
     * Handle of the submitted worker, kept so the next search can interrupt it; it is null between
     * cancelPending and the submit.
     */
    public volatile Future searchTask;
    /**
     * Future handed to the caller of the running search; it is failed when a newer search replaces
     * it.
     */
    public volatile CompletableFuture pendingFuture;
    /**
     * Matches Unicode combining marks, which NFD splits off base letters, so removing them strips
     * accents.
     */
    public static final Pattern diacritics = Pattern.compile("\\p{M}");
    public SearchOptimizer(AppDatabase database) {
        new HashSet<>();
        new HashMap<>();
        this.database = database;
    }

    /**
     * Stops the running search. It interrupts the worker thread, so isGenerationCurrent turns
     * false there, and fails the caller's future with a CancellationException unless that future
     * already finished. Both handles are then cleared, so a second call does nothing. search()
     * calls it while holding syncLock.
     */
    public final void cancelPending() {
        if(this.searchTask != null) {
            this.searchTask.cancel(true);

            this.searchTask = null;
        }

        if(this.pendingFuture != null && !this.pendingFuture.isDone()) {
            this.pendingFuture.completeExceptionally(new CancellationException("Recherche annulée"));
        }

        this.pendingFuture = null;
    }

    /**
     * Runs one LIKE query for channels in the DAO method that searchMode picks: "title",
     * "description", or any other value for the combined search. A null groupIds runs the
     * unfiltered query, while a set, even an empty one, selects the in-group variant. When the
     * search is stale it returns an empty list without querying.
     */
    public final List queryChannelRows(long pUserId, long pPlaylistId, String pattern, int limit, String searchMode, HashSet groupIds) {
        if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            AppDatabase db = this.database;
            List<Long> groups = groupIds != null ? setToList(groupIds) : null;
            switch(searchMode) {
                case "title":
                    if(groups != null) {
                        return db.channelDao().searchTitleInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.channelDao().searchTitle(pattern, pUserId, limit, pPlaylistId);
                case "description":
                    if(groups != null) {
                        return db.channelDao().searchDescriptionInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.channelDao().searchDescription(pattern, pUserId, limit, pPlaylistId);
                default:
                    if(groups != null) {
                        return db.channelDao().searchAllInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.channelDao().searchAll(pattern, pUserId, limit, pPlaylistId);
            }
        }
    }

    /**
     * Same dispatch as queryChannelRows, against films.
     */
    public final List queryFilmRows(long pUserId, long pPlaylistId, String pattern, int limit, String searchMode, HashSet groupIds) {
        if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            AppDatabase db = this.database;
            List<Long> groups = groupIds != null ? setToList(groupIds) : null;
            switch(searchMode) {
                case "title":
                    if(groups != null) {
                        return db.filmDao().searchTitleInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.filmDao().searchTitle(pattern, pUserId, limit, pPlaylistId);
                case "description":
                    if(groups != null) {
                        return db.filmDao().searchDescriptionInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.filmDao().searchDescription(pattern, pUserId, limit, pPlaylistId);
                default:
                    if(groups != null) {
                        return db.filmDao().searchAllInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.filmDao().searchAll(pattern, pUserId, limit, pPlaylistId);
            }
        }
    }

    /**
     * Same dispatch against programme-guide rows; the unfiltered EPG queries take no user id, so
     * only the in-group ones are scoped by user.
     */
    public final List queryEpgRows(long pUserId, long pPlaylistId, String pattern, int limit, String searchMode, HashSet groupIds) {
        if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            AppDatabase db = this.database;
            List<Long> groups = groupIds != null ? setToList(groupIds) : null;
            switch(searchMode) {
                case "title":
                    if(groups != null) {
                        return db.epgDao().searchTitleInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.epgDao().searchByTitle(limit, pattern, pPlaylistId);
                case "description":
                    if(groups != null) {
                        return db.epgDao().searchDescriptionInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.epgDao().searchByDescription(limit, pattern, pPlaylistId);
                default:
                    if(groups != null) {
                        return db.epgDao().searchTitleOrDescriptionInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.epgDao().searchByTitleOrDescription(limit, pattern, pPlaylistId);
            }
        }
    }

    /**
     * Same dispatch against series.
     */
    public final List querySerieRows(long pUserId, long pPlaylistId, String pattern, int limit, String searchMode, HashSet groupIds) {
        if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            AppDatabase db = this.database;
            List<Long> groups = groupIds != null ? setToList(groupIds) : null;
            switch(searchMode) {
                case "title":
                    if(groups != null) {
                        return db.serieDao().searchTitleInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.serieDao().searchTitle(pattern, pUserId, limit, pPlaylistId);
                case "description":
                    if(groups != null) {
                        return db.serieDao().searchDescriptionInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.serieDao().searchDescription(pattern, pUserId, limit, pPlaylistId);
                default:
                    if(groups != null) {
                        return db.serieDao().searchAllInGroups(pUserId, pPlaylistId, groups, pattern, limit);
                    }
                    return db.serieDao().searchAll(pattern, pUserId, limit, pPlaylistId);
            }
        }
    }

    // An empty set becomes a list holding an id that matches no group
    public static List setToList(HashSet source) {
        if(source == null) {
            return null;
        }
        else if(source.isEmpty()) {
            return Collections.singletonList(-1L);
        }
        else {
            // Copies the set so the DAO gets a List; the order follows the set's iteration order.
            ArrayList result = new ArrayList(source);
            return result;
        }
    }

    /**
     * True unless the calling thread has stored an id in currentUserId and that id is no longer
     * current.
     */
    public final boolean isSearchActive() {
        Long ctxUserId = (Long) this.currentUserId.get();
        boolean result = true;
        if(ctxUserId != null) {
            if(!this.isGenerationCurrent(ctxUserId)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * An id is current when it still equals the latest search id and the thread was not
     * interrupted by cancelPending's cancel(true). Example: after search(7, ...) and then
     * search(8, ...), a worker checking 7 gets false.
     */
    public final boolean isGenerationCurrent(long pUserId) {
        return pUserId == this.generation.get() && !Thread.currentThread().isInterrupted();
    }

    /**
     * Pages channel matches, using pageSize as the page index and maxResults as the page length.
     * The page covers merged matches from pageSize*maxResults up to that plus maxResults. Example:
     * pageSize 1 and maxResults 10 read matches 10 to 19 and start with a fetch limit of 30.
     * Whenever the search turns stale it returns an empty list, not partial results.
     */
    public final List searchChannels(long pUserId, long pPlaylistId, String userInput, int pageSize, int maxResults, String searchMode, HashSet groupIds) {
        ArrayList results = new ArrayList();
        // userInput must be non-null, since null throws here, outside the try. A blank string
        // passes this check but yields no variants below.
        if(userInput.isEmpty()) {
            return results;
        }
        else if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            try {
                Log.d("SearchOptimizer", "Début de la recherche de chaînes avec mode=" + searchMode + " pour userId=" + pUserId + ", playlistId=" + pPlaylistId);
                // Up to three variants (the trimmed input, its normalized form and a wildcard
                // form), each queried separately.
                ArrayList<String> variants = buildVariants(userInput);
                if(variants.isEmpty()) {
                    return results;
                }

                int finalOffset = pageSize * maxResults;
                String normalizedQuery = normalize(userInput);
                int finalMaxResults = computeFetchLimit(pageSize, maxResults);
                ArrayList fetch = new ArrayList();
                while(this.isSearchActive()) {
                    // Rebuilt on each round, so rows from a smaller earlier fetch are not counted
                    // twice; insertion order keeps database order, first variant first.
                    LinkedHashMap uniqueMap = new LinkedHashMap();
                    boolean moreAvailable = false;

                    for(String variant : variants) {
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        // Substring match; each underscore in the wildcard variant matches exactly
                        // one character in SQL LIKE.
                        String pattern = "%" + variant + "%";
                        List rows = this.queryChannelRows(pUserId, pPlaylistId, pattern, finalMaxResults, searchMode, groupIds);
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        // A full result set means the database may hold more rows for this
                        // variant, so widening the limit could find more.
                        if(rows.size() >= finalMaxResults) {
                            moreAvailable = true;
                        }

                        for(Object row : rows) {
                            ChaineTVEntity e = (ChaineTVEntity)row;
                            // Rows with the same endTime and channelId from different variants
                            // count as one, and the first one seen is kept.
                            String key = e.endTime + "_" + e.channelId;
                            uniqueMap.putIfAbsent(key, e);
                        }
                    }

                    // Cleared rather than reallocated because the loop may run several rounds.
                    fetch.clear();

                    for(Object value : uniqueMap.values()) {
                        ChaineTVEntity e = (ChaineTVEntity)value;
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        // The SQL match can be loose, notably for the wildcard variant, so each
                        // row is rechecked on name, title or group name whatever the mode. An
                        // empty normalized query, which happens when the input is only combining
                        // marks, accepts every row.
                        if(normalizedQuery.isEmpty() || containsNormalized(e.name, normalizedQuery) || containsNormalized(e.getTitle(), normalizedQuery) || containsNormalized(e.groupName, normalizedQuery)) {
                            // The entity's playlistId is what gets checked against groupIds, and a
                            // null value passes the filter.
                            Long groupId = e.playlistId;
                            if(groupIds == null || groupId == null || groupIds.contains(groupId)) {
                                fetch.add(e);
                            }
                        }
                    }

                    // Fetch more rows while the requested page is not filled and the database may hold more
                    int requiredStart = finalOffset + maxResults;
                    if(fetch.size() < requiredStart && moreAvailable && finalMaxResults < 800) {
                        // Example: maxResults 10 and page index 1 need 20 matches. With 14 matches
                        // and a full fetch at limit 30, the limit becomes 40 and all variants are
                        // queried again.
                        finalMaxResults = Math.min(finalMaxResults + maxResults, 800);
                    }
                    else {
                        if(finalOffset >= fetch.size()) {
                            return results;
                        }

                        // With maxResults 0, which searchAll can pass, requiredStart is 0 and this
                        // slice adds nothing.
                        int endIndex = Math.min(fetch.size(), requiredStart);

                        for(int j = finalOffset; j < endIndex; ++j) {
                            ChaineTVEntity e = (ChaineTVEntity)fetch.get(j);
                            SearchResult sr = new SearchResult();
                            sr.id = String.valueOf(e.channelId);
                            String name = e.getDisplayName();
                            // Falls back to the raw name when getDisplayName returns null.
                            if(name == null) {
                                name = e.name;
                            }

                            sr.title = name;
                            // For channels, streamUrl is what goes into imageUrl.
                            sr.imageUrl = e.streamUrl;
                            sr.type = "channel";
                            sr.item = e;
                            results.add(sr);
                        }

                        return results;
                    }
                }

                // Reached only when the search turned stale at the top of a round.
                return Collections.emptyList();
            } catch(Exception ex) {
                Log.e("SearchOptimizer", "Erreur lors de la recherche de chaînes", ex);
            }

            return results;
        }
    }

    /**
     * Pages film matches with a fixed page length of 20, where pPage is the zero-based page index.
     * It follows the same fetch, merge, recheck and widen rounds as searchChannels. It keys rows
     * by playlistId and id and rechecks only the fields the search mode names.
     */
    public final List searchFilms(long pUserId, long pPlaylistId, String pQuery, int pPage, String pSearchMode, HashSet pGroupsIds) {
        ArrayList results = new ArrayList();
        if(pQuery.isEmpty()) {
            return results;
        }
        else if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            try {
                Log.d("SearchOptimizer", "Début de la recherche de films avec mode=" + pSearchMode + " pour userId=" + pUserId + ", playlistId=" + pPlaylistId);
                ArrayList<String> variants = buildVariants(pQuery);
                if(variants.isEmpty()) {
                    return results;
                }

                int offset = pPage * 20;
                String normalizedQuery = normalize(pQuery);
                // Example: page 0 starts at a limit of 40 and page 2 at 80; each widening adds 20,
                // up to 800.
                int finalMaxResults = computeFetchLimit(pPage, 20);
                ArrayList merged = new ArrayList();

                boolean moreAvailable;
                while(this.isSearchActive()) {
                    LinkedHashMap uniqueMap = new LinkedHashMap();
                    moreAvailable = false;

                    for(String variant : variants) {
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        String pattern = "%" + variant + "%";
                        List rows = this.queryFilmRows(pUserId, pPlaylistId, pattern, finalMaxResults, pSearchMode, pGroupsIds);
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        if(rows.size() >= finalMaxResults) {
                            moreAvailable = true;
                        }

                        for(Object row : rows) {
                            FilmEntity entity = (FilmEntity)row;
                            String key = entity.playlistId + "_" + entity.id;
                            uniqueMap.putIfAbsent(key, entity);
                        }
                    }

                    merged.clear();

                    for(Object value : uniqueMap.values()) {
                        FilmEntity entity = (FilmEntity)value;
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        boolean matches = false;
                        // An empty normalized query accepts every row.
                        if(normalizedQuery.isEmpty()) {
                            matches = true;
                        }
                        else {
                            // Title mode checks only the title, description mode only the plot,
                            // and any other mode either one.
                            switch(pSearchMode) {
                                case "title":
                                    matches = containsNormalized(entity.title, normalizedQuery);
                                    break;
                                case "description":
                                    matches = containsNormalized(entity.plot, normalizedQuery);
                                    break;
                                default:
                                    matches = containsNormalized(entity.title, normalizedQuery) || containsNormalized(entity.plot, normalizedQuery);
                            }
                        }

                        if(matches) {
                            Long groupId = entity.groupId;
                            // Rows with a null groupId are kept even when a group filter is given.
                            if(pGroupsIds == null || groupId == null || pGroupsIds.contains(groupId)) {
                                merged.add(entity);
                            }
                        }
                    }

                    int needed = offset + 20;
                    // Once the limit is 800, the page is served from what was found even if more
                    // rows exist.
                    if(merged.size() < needed && moreAvailable && finalMaxResults < 800) {
                        finalMaxResults = Math.min(finalMaxResults + 20, 800);
                    }
                    else {
                        // Example: page 1 with 35 matches returns matches 20 to 34, which is 15
                        // results.
                        if(offset >= merged.size()) {
                            return results;
                        }

                        int endIndex = Math.min(merged.size(), needed);

                        for(int i = offset; i < endIndex; ++i) {
                            FilmEntity fe = (FilmEntity)merged.get(i);
                            SearchResult sr = new SearchResult();
                            sr.id = String.valueOf(fe.id);
                            sr.title = fe.title;
                            sr.description = fe.plot;
                            sr.imageUrl = fe.posterUrl;
                            sr.type = "film";
                            sr.item = fe;
                            results.add(sr);
                        }

                        return results;
                    }
                }

                return Collections.emptyList();
            } catch(Exception ex) {
                Log.e("SearchOptimizer", "Erreur lors de la recherche de films", ex);
                return results;
            }
        }
    }

    /**
     * Pages programme-guide matches 20 at a time; pPageSize is used as the page index, so offset
     * is pPageSize*20. Unlike the other searches, rows are not filtered by group in memory, and
     * only the in-group queries restrict them.
     */
    public final List searchPrograms(long pUserId, long pPlaylistId, String pQuery, int pPageSize, String pSearchMode, HashSet pGroupsIds) {
        ArrayList results = new ArrayList();
        if(pQuery.isEmpty()) {
            return results;
        }
        else if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            try {
                Log.d("SearchOptimizer", "Début de la recherche de programmes avec mode=" + pSearchMode + " pour playlistId=" + pPlaylistId);
                ArrayList<String> variants = buildVariants(pQuery);
                if(variants.isEmpty()) {
                    return results;
                }

                int offset = pPageSize * 20;
                String normalizedQuery = normalize(pQuery);
                int finalMaxResults = computeFetchLimit(pPageSize, 20);
                ArrayList merged = new ArrayList();

                boolean moreAvailable;
                while(this.isSearchActive()) {
                    LinkedHashMap uniqueMap = new LinkedHashMap();
                    moreAvailable = false;

                    for(String variant : variants) {
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        String pattern = "%" + variant + "%";
                        List rows = this.queryEpgRows(pUserId, pPlaylistId, pattern, finalMaxResults, pSearchMode, pGroupsIds);
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        if(rows.size() >= finalMaxResults) {
                            moreAvailable = true;
                        }

                        for(Object row : rows) {
                            EPGEntity entity = (EPGEntity)row;
                            // A null channelId keys as 0, so rows without a channel still
                            // de-duplicate by their own id.
                            long channelId = entity.channelId != null ? entity.channelId : 0L;
                            String key = channelId + "_" + entity.id;
                            uniqueMap.putIfAbsent(key, entity);
                        }
                    }

                    merged.clear();

                    for(Object value : uniqueMap.values()) {
                        EPGEntity entity = (EPGEntity)value;
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        boolean matches = false;
                        if(normalizedQuery.isEmpty()) {
                            matches = true;
                        }
                        else {
                            switch(pSearchMode) {
                                case "title":
                                    matches = containsNormalized(entity.title, normalizedQuery);
                                    break;
                                case "description":
                                    // In description mode a title match also counts, so this mode
                                    // finds everything title mode finds.
                                    matches = containsNormalized(entity.description, normalizedQuery) || containsNormalized(entity.title, normalizedQuery);
                                    break;
                                default:
                                    matches = containsNormalized(entity.title, normalizedQuery) || containsNormalized(entity.description, normalizedQuery) || containsNormalized(entity.title, normalizedQuery);
                            }
                        }

                        if(matches) {
                            merged.add(entity);
                        }
                    }

                    int needed = offset + 20;
                    if(merged.size() < needed && moreAvailable && finalMaxResults < 800) {
                        finalMaxResults = Math.min(finalMaxResults + 20, 800);
                    }
                    else {
                        if(offset >= merged.size()) {
                            return results;
                        }

                        int endIndex = Math.min(merged.size(), needed);

                        for(int i = offset; i < endIndex; ++i) {
                            EPGEntity pe = (EPGEntity)merged.get(i);
                            SearchResult sr = new SearchResult();
                            sr.id = String.valueOf(pe.id);
                            sr.title = pe.title;
                            sr.description = pe.description;
                            // Programmes carry no image, so an empty string is stored rather than
                            // null.
                            sr.imageUrl = "";
                            sr.type = "program";
                            sr.item = pe;
                            results.add(sr);
                        }

                        return results;
                    }
                }

                return Collections.emptyList();
            } catch(Exception ex) {
                Log.e("SearchOptimizer", "Erreur lors de la recherche de programmes", ex);
                return results;
            }
        }
    }

    /**
     * Fills one combined list in a fixed order: films, then series, then channels, then
     * programmes. Each later search runs only while fewer than 20 results are held. The list can
     * exceed 20 because the programme search asks for a full page of 20. After each step a
     * staleness check discards everything gathered.
     */
    public final List searchAll(long pUserId, long pPlaylistId, String pQuery, int pPage, String pSearchMode, HashSet pGroupsIds) {
        if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            Log.d("SearchOptimizer", "Début de la recherche progressive avec mode=" + pSearchMode + " pour userId=" + pUserId + ", playlistId=" + pPlaylistId);
            ArrayList combinedResults = new ArrayList();
            List filmResults = this.searchFilms(pUserId, pPlaylistId, pQuery, pPage, pSearchMode, pGroupsIds);
            if(filmResults != null && !filmResults.isEmpty()) {
                combinedResults.addAll(filmResults);
            }

            if(!this.isSearchActive()) {
                return Collections.emptyList();
            }
            else {
                List serieResults;
                if(combinedResults.size() < 20) {
                    // Series always start from page 0, with a page length equal to the shortfall;
                    // for example, 12 films ask for 8 series.
                    serieResults = this.searchSeries(pUserId, pPlaylistId, pQuery, 0, 20 - combinedResults.size(), pSearchMode, pGroupsIds);
                    if(serieResults != null && !serieResults.isEmpty()) {
                        combinedResults.addAll(serieResults);
                    }
                }

                if(!this.isSearchActive()) {
                    return Collections.emptyList();
                }
                else {
                    if(combinedResults.size() < 20) {
                        // Channels get half the remaining shortfall, rounded down, on page 0.
                        // Example: 17 held asks for 1 channel, while 19 held asks for 0, so no
                        // channels are added.
                        serieResults = this.searchChannels(pUserId, pPlaylistId, pQuery, 0, (20 - combinedResults.size()) / 2, pSearchMode, pGroupsIds);
                        if(serieResults != null && !serieResults.isEmpty()) {
                            combinedResults.addAll(serieResults);
                        }
                    }

                    if(!this.isSearchActive()) {
                        return Collections.emptyList();
                    }
                    else {
                        if(combinedResults.size() < 20) {
                            int remaining = combinedResults.size();
                            // Programmes use the caller's page index and a full page of 20, so
                            // with 18 held the list can reach 38.
                            serieResults = this.searchPrograms(pUserId, pPlaylistId, pQuery, pPage, pSearchMode, pGroupsIds);
                            if(serieResults != null && !serieResults.isEmpty()) {
                                combinedResults.addAll(serieResults);
                            }
                        }

                        return combinedResults;
                    }
                }
            }
        }
    }

    /**
     * Pages series matches with page length pPageSize and zero-based page pPage, so offset is
     * pPage*pPageSize. Rows are keyed by playlistId and id and rechecked by matchesSerie. They are
     * kept when their groupId is null or in pGroupsIds.
     */
    public final List searchSeries(long pUserId, long pPlaylistId, String pQuery, int pPage, int pPageSize, String pSearchMode, HashSet pGroupsIds) {
        ArrayList results = new ArrayList();
        if(pQuery.isEmpty()) {
            return results;
        }
        else if(!this.isSearchActive()) {
            return Collections.emptyList();
        }
        else {
            try {
                Log.d("SearchOptimizer", "Début de la recherche de séries avec mode=" + pSearchMode + " pour userId=" + pUserId + ", playlistId=" + pPlaylistId);
                ArrayList<String> variants = buildVariants(pQuery);
                if(variants.isEmpty()) {
                    return results;
                }

                int offset = pPage * pPageSize;
                String normalizedQuery = normalize(pQuery);
                // Example: page 0 with length 8, as searchAll may ask, starts at 18 rows, because
                // the floor of length plus 10 exceeds 16.
                int finalMaxResults = computeFetchLimit(pPage, pPageSize);
                ArrayList merged = new ArrayList();

                boolean moreAvailable;
                while(this.isSearchActive()) {
                    LinkedHashMap uniqueMap = new LinkedHashMap();
                    moreAvailable = false;

                    for(String variant : variants) {
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        String pattern = "%" + variant + "%";
                        List rows = this.querySerieRows(pUserId, pPlaylistId, pattern, finalMaxResults, pSearchMode, pGroupsIds);
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        if(rows.size() >= finalMaxResults) {
                            moreAvailable = true;
                        }

                        for(Object row : rows) {
                            SerieEntity entity = (SerieEntity)row;
                            String key = entity.playlistId + "_" + entity.id;
                            uniqueMap.putIfAbsent(key, entity);
                        }
                    }

                    merged.clear();

                    for(Object value : uniqueMap.values()) {
                        SerieEntity entity = (SerieEntity)value;
                        if(!this.isSearchActive()) {
                            return Collections.emptyList();
                        }

                        if(matchesSerie(entity, normalizedQuery, pSearchMode)) {
                            Long groupId = entity.groupId;
                            if(pGroupsIds == null || groupId == null || pGroupsIds.contains(groupId)) {
                                merged.add(entity);
                            }
                        }
                    }

                    int needed = offset + pPageSize;
                    if(merged.size() < needed && moreAvailable && finalMaxResults < 800) {
                        // Widening grows by the page length. With pPageSize 0, needed is 0, so
                        // this branch is never taken.
                        finalMaxResults = Math.min(finalMaxResults + pPageSize, 800);
                    }
                    else {
                        if(offset >= merged.size()) {
                            return results;
                        }

                        int endIndex = Math.min(merged.size(), needed);

                        for(int i = offset; i < endIndex; ++i) {
                            SerieEntity se = (SerieEntity)merged.get(i);
                            SearchResult sr = new SearchResult();
                            sr.id = String.valueOf(se.id);
                            sr.title = se.title;
                            sr.description = se.plot;
                            sr.imageUrl = se.cover;
                            sr.type = "serie";
                            sr.item = se;
                            results.add(sr);
                        }

                        return results;
                    }
                }

                return Collections.emptyList();
            } catch(Exception ex) {
                Log.e("SearchOptimizer", "Erreur lors de la recherche de séries", ex);
                return results;
            }
        }
    }

    /**
     * Starts a search and returns its future; pPage is the zero-based page, and the page size is
     * fixed at 20. A blank or null query completes at once with an empty list. Otherwise the
     * previous search is cancelled and pSearchId becomes the current generation. A cached page
     * then completes the future immediately; if there is none, a SearchTask built from these
     * arguments and the future is submitted to the pool.
     */
    public final CompletableFuture search(long pSearchId, long pUserId, long pPlaylistId, String pQuery, String pSearchMode, int pPage, long pExtraId, String pTargetType) {
        String normalizedQuery = pQuery != null ? pQuery.trim() : "";
        if(!normalizedQuery.isEmpty()) {
            String normalizedInput = normalize(normalizedQuery);
            // Lower-casing lets "Title" or "TITLE" reach the "title" branches of the query and
            // match methods.
            String safeSearchMode = pSearchMode != null ? pSearchMode.toLowerCase(Locale.ROOT) : "";
            // pTargetType is lower-cased and goes into the key and the task as sort; a null value
            // becomes "all".
            String sort = pTargetType != null ? pTargetType.toLowerCase(Locale.ROOT) : "all";
            Log.d("SearchOptimizer", "Entrée dans la méthode search avec userId=" + pUserId + ", playlistId=" + pPlaylistId + ", query=" + normalizedQuery + ", filter=" + safeSearchMode + ", page=" + pPage + ", pageSize=20" + ", mode=" + sort);
            // Example: user 3, playlist 5, query "  Café ", page 0, with a null mode and type,
            // gives "3_5_cafe__0_20_all", so accents and case do not split the cache.
            String cacheKey = pUserId + "_" + pPlaylistId + "_" + normalizedInput + "_" + safeSearchMode + "_" + pPage + "_" + 20 + "_" + sort;
            CompletableFuture future = new CompletableFuture();
            // A new search supersedes the running one
            synchronized(this.syncLock) {
                // Cancelling and then raising the generation inside one lock means the old worker
                // fails its next isGenerationCurrent check, and the old caller's future has
                // already failed.
                this.cancelPending();
                this.generation.set(pSearchId);
                this.pendingFuture = future;
                // Cleared so that, until the new task is stored, a later call's cancelPending
                // finds no old handle to interrupt.
                this.searchTask = null;
            }

            List cached = (List) this.resultCache.get(cacheKey);
            if(cached != null) {
                future.complete(cached);
                // The listener is notified on the main thread only if no newer search started in
                // between.
                if(this.listener != null && this.isGenerationCurrent(pSearchId)) {
                    this.mainHandler.post(new FavoritesLoadTask(this, pSearchId, cached, pPage, 2));
                }

                return future;
            }
            else {
                // The worker gets the trimmed query as typed, while the cache key uses its
                // normalized form.
                Future taskFuture = this.executor.submit( new SearchTask(this, pSearchId, future, safeSearchMode, pUserId, pPlaylistId, normalizedQuery, pPage, pExtraId, sort, cacheKey));
                synchronized(this.syncLock) {
                    // Stored under the lock so the next search's cancelPending can interrupt this
                    // worker.
                    this.searchTask = taskFuture;
                }

                return future;
            }
        }
        else {
            Log.w("SearchOptimizer", "Query vide ou pageSize invalide, retour d'une liste vide");
            CompletableFuture return_future = new CompletableFuture();
            return_future.complete(Collections.emptyList());
            return return_future;
        }
    }

    /**
     * Normalizes the text on each call but expects the query to be normalized already. An empty
     * query or null text gives false. Example: ("Élève", "lev") gives true.
     */
    public static boolean containsNormalized(String denormalizedText, String denormalizedQuery) {
        return denormalizedText != null && !denormalizedQuery.isEmpty() && normalize(denormalizedText).contains(denormalizedQuery);
    }

    // Lower-cases and strips diacritics
    public static String normalize(String s) {
        // Null and blank input both become the empty string, which the search loops treat as
        // accepting every row.
        if(s == null) {
            return "";
        }
        else {
            String result = s.trim().toLowerCase(Locale.ROOT);
            if(result.isEmpty()) {
                return "";
            }
            else {
                try {
                    // NFD splits each accented letter into a base letter plus a combining mark;
                    // "élève" becomes e, U+0301, l, e, U+0300, v, e, and removing the marks leaves
                    // "eleve".
                    String s1 = Normalizer.normalize(result, Normalizer.Form.NFD);
                    return diacritics.matcher(s1).replaceAll("");
                } catch(Exception ex) {
                    // On any failure the trimmed lower-case text is used with its accents kept.
                    return result;
                }
            }
        }
    }

    /** normalize under the name the custom-group screen uses. */
    public static String normalizeSearchText(String s) {
        return normalize(s);
    }

    /** The normalized words of a query; blanks between them are dropped. */
    public static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        // Example: "  Le  Café " gives ["le", "cafe"]. A blank input gives an empty list, because
        // the single empty piece is dropped.
        for (String word : normalize(s).split("\\s+")) {
            if (!word.isEmpty()) tokens.add(word);
        }
        return tokens;
    }

    /**
     * Builds at most three distinct LIKE terms: the trimmed input as typed, its normalized form
     * when different, and the normalized form with each a, e, i, o, u, n, y or c turned into '_'.
     * Example: "Café" gives "Café", "cafe" and "__f_". Null or blank input gives an empty list.
     */
    public static ArrayList buildVariants(String s) {
        ArrayList variants = new ArrayList();
        if(s == null) {
            return variants;
        }
        else {
            String raw = s.trim();
            if(raw.isEmpty()) {
                return variants;
            }
            else {
                // The raw input keeps its case and accents; whether LIKE ignores case is left to
                // the database.
                variants.add(raw);
                String norm = normalize(raw);
                if(!norm.equals(raw)) {
                    variants.add(norm);
                }

                // Variant where these letters become the SQL single-character wildcard
                String wild = "";
                if(!norm.isEmpty()) {
                    StringBuilder sb = new StringBuilder(norm.length());
                    boolean changed = false;

                    for(char c : norm.toCharArray()) {
                        if("aeiounyc".indexOf((int)c) >= 0) {
                            sb.append('_');
                            changed = true;
                        }
                        else {
                            sb.append(c);
                        }
                    }

                    // A normalized query with none of these letters, such as "123", adds no
                    // wildcard variant.
                    if(changed) {
                        wild = sb.toString();
                    }
                }

                if(!wild.isEmpty() && !variants.contains(wild)) {
                    variants.add(wild);
                }

                return variants;
            }
        }
    }

    /**
     * Rows to fetch per variant in the first round: enough to cover the requested page and the one
     * after it, at least pageSize + 10 and at most 800. Both terms of the max equal (page + 2) *
     * pageSize. Example: page 0 and size 20 give 40, page 1 and size 10 give 30, and page 50 and
     * size 20 give 800.
     */
    public static int computeFetchLimit(int page, int pageSize) {
        int desired = Math.max((page + 2) * pageSize, (page + 1) * pageSize + pageSize);
        // Floor for small pages: page 0 with size 8 gives 18 instead of 16, and size 0 still
        // fetches 10.
        int min = pageSize + 10;
        if(desired < min) {
            desired = min;
        }

        return Math.min(desired, 800);
    }

    /**
     * Title mode checks title or original name, description mode checks plot or cast, and any
     * other mode checks all four. An empty query matches every series.
     */
    public static boolean matchesSerie(SerieEntity entity, String norm, String mode) {
        if(norm.isEmpty()) {
            return true;
        }
        else {
            switch(mode) {
                case "title":
                    return containsNormalized(entity.title, norm) || containsNormalized(entity.originalName, norm);
                case "description":
                    return containsNormalized(entity.plot, norm) || containsNormalized(entity.cast, norm);
                default:
                    return containsNormalized(entity.title, norm) || containsNormalized(entity.originalName, norm) || containsNormalized(entity.plot, norm) || containsNormalized(entity.cast, norm);
            }
        }
    }

    /**
     * Collects the ids of the playlist's groups that are visible for this user, as a HashSet like
     * the search methods' group parameter. It returns null, meaning no group filter, when the
     * playlist has no groups or any lookup fails. It returns an empty set when every group is
     * hidden, which setToList turns into the [-1] list.
     */
    public final HashSet getVisibleGroupIds(long userId, long playlistId) {
        AppDatabase db = this.database;
        try {
            ArrayList groups = db.groupDao().listByPlaylist(playlistId);
            if(groups.isEmpty()) {
                return null;
            }
            else {
                LinkedHashMap overrides = db.groupVisibilityDao().getVisibilityMap(userId);
                // Sized at twice the group count, and at least 16, so the set need not grow while
                // filling.
                HashSet visible = new HashSet(Math.max(16, groups.size() * 2));

                for(GroupEntity g : (List<GroupEntity>)groups) {
                    // Null entries in the DAO list are skipped.
                    if(g == null) {
                        continue;
                    }
                    // A per-user override wins over the group's own visibility
                    Boolean override = (Boolean) overrides.get(g.getId());
                    // Example: a group hidden in its own record but mapped to true for this user
                    // is included.
                    boolean isVisible = override != null ? override : g.isVisible();
                    if(isVisible) {
                        visible.add(g.getId());
                    }
                }

                return visible;
            }
        } catch(Exception ex) {
            // Failures are swallowed and treated the same as a playlist with no groups.
            return null;
        }
    }
}
