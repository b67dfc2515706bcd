/*
 * Runs one search request against the engine and delivers the result through a future. It checks
 * that the request's generation is still current before querying, after querying and again before
 * caching, so a superseded request ends with a CancellationException. The category label, accepted
 * in French or English, picks the engine search method. The list is cached under cacheKey and
 * completes the future, and a follow-up task goes to the main handler when a listener is set.
 * Failures complete the future exceptionally and post an error task.
 */
package app.util;

import android.util.Log;

import app.ui.FavoritesLoadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

/**
 * Tâche de recherche : interroge le moteur selon la catégorie et publie les résultats
 */
public final class SearchTask implements Runnable {
    public final SearchOptimizer engine;
    public final String category;
    public final long from;
    public final long to;
    public final String keyword;
    public final int limit;
    public final long requestId;
    public final String filter;
    public final String cacheKey;
    public final CompletableFuture future;

    public SearchTask(SearchOptimizer engine, long requestId, CompletableFuture future, String category, long from, long to, String keyword, int limit, long seriesId, String filter, String cacheKey) {
        this.engine = engine;
        this.requestId = requestId;
        this.future = future;
        this.category = category;
        this.from = from;
        this.to = to;
        this.keyword = keyword;
        this.limit = limit;
        this.filter = filter;
        this.cacheKey = cacheKey;
    }

    @Override
    public void run() {
        // Marks the running thread with this request id; the finally block removes it, so the
        // value does not outlive the task even when the search throws.
        engine.currentUserId.set(this.requestId);
        try {
            // A request superseded while it waited to run is cancelled here without querying
            // anything.
            if (!engine.isGenerationCurrent(this.requestId)) {
                this.future.completeExceptionally(new CancellationException("Recherche annulée"));
            } else {
                List results;
                // Both spellings of a category reach the same call, and unknown labels fall to the
                // all-types search. A null category throws NullPointerException, which the catch
                // block turns into an exceptional completion.
                switch (this.category) {
                    case "tout":
                    case "all":
                        Log.d("SearchOptimizer", "Recherche progressive (tous types)");
                        results = this.engine.searchAll(this.from, this.to, this.keyword, this.limit, this.filter, this.engine.getVisibleGroupIds(this.from, this.to));
                        break;
                    case "programmes tv":
                    case "programs":
                        Log.d("SearchOptimizer", "Recherche de programmes uniquement");
                        results = engine.searchPrograms(this.from, this.to, this.keyword, this.limit, this.filter, this.engine.getVisibleGroupIds(this.from, this.to));
                        break;
                    case "series":
                    case "séries":
                        results = engine.searchSeries(this.from, this.to, this.keyword, this.limit, 20, this.filter, this.engine.getVisibleGroupIds(this.from, this.to));
                        break;
                    case "channels":
                    case "chaînes tv":
                        results = engine.searchChannels(this.from, this.to, this.keyword, this.limit, 20, this.filter, this.engine.getVisibleGroupIds(this.from, this.to));
                        break;
                    case "films":
                    case "movies":
                        Log.d("SearchOptimizer", "Recherche de films uniquement");
                        results = this.engine.searchFilms(this.from, this.to, this.keyword, this.limit, this.filter, this.engine.getVisibleGroupIds(this.from, this.to));
                        break;
                    default:
                        results = this.engine.searchAll(this.from, this.to, this.keyword, this.limit, this.filter, this.engine.getVisibleGroupIds(this.from, this.to));
                        break;
                }
                // Checked again because a newer request may have replaced this one while the
                // search ran; its results are then neither cached nor delivered.
                if (!engine.isGenerationCurrent(this.requestId)) {
                    this.future.completeExceptionally(new CancellationException("Recherche annulée"));
                } else {
                    // A null list from the engine becomes an empty one, so neither the cache nor
                    // the future receives null.
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                    if (engine.isGenerationCurrent(this.requestId)) {
                        engine.resultCache.put(this.cacheKey, results);
                    }
                    this.future.complete(results);
                    if (engine.listener != null && engine.isGenerationCurrent(this.requestId)) {
                        engine.mainHandler.post(new FavoritesLoadTask(engine, this.requestId, results, this.limit, 2));
                    }
                }
            }
        } catch (Exception e) {
            if (!(e instanceof CancellationException)) {
                Log.e("SearchOptimizer", "Erreur lors de la recherche", e);
            }
            // The future may already hold results if the exception came from posting the follow-up
            // task, so it is completed here only while still pending.
            if (!this.future.isDone()) {
                this.future.completeExceptionally(e);
            }
            // The error task is posted only for a current request with a listener; otherwise the
            // failure shows only through the future.
            if (engine.listener != null && engine.isGenerationCurrent(this.requestId)) {
                engine.mainHandler.post(new app.ui.ErrorRunnable((com.albevo.wave_iptv.GlobalSearchActivity) engine.listener.delegate, e, 1));
            }
        } finally {
            engine.currentUserId.remove();
        }
    }
}
