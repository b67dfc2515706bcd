/*
 * Shows the details screen for one series and lets the user start or resume its episodes. onCreate
 * reads the series and session ids from the launching Intent, fills the header text, artwork and
 * buttons at once, then starts three background jobs: a database-based Start/Resume lookup, a TMDB
 * enrichment request and a combined load of episodes and progress. The episode load fills
 * episodesMap and episodeProgressMap on the main thread, and those two maps feed SeasonAdapter and
 * the Start/Resume button. Per-season TMDB data runs on fetchExecutor, with seasonLoadStates and
 * seasonsLoading tracking what is done or in flight. Coming back from the player with request code
 * 1001 merges the reported progress, reopens that episode's season and recomputes the button.
 */
package com.albevo.wave_iptv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.o_2;
import androidx.media3.exoplayer.audio.i_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.oscar.flix.R;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import app.customgroups.DismissClickListener;
import app.customgroups.ViewActionRunnable;

import app.focus.FocusRetryRunnable;

import app.net.ApiCredentials;
import app.net.TmdbApi;
import app.net.ApiResponse;

import app.session.SessionManager2;

import app.ui.ActionClickListener;
import app.ui.AuthErrorHandler;
import app.ui.CompletionHandler;
import app.ui.SerieDetailsCallback;
import app.ui.DataHolder;
import app.ui.DispatchClickListener;
import app.ui.ErrorHandlerFunction;
import app.ui.FavoriteRepository;
import app.ui.GlobalFocusListener;
import app.ui.ListFactory;
import app.ui.LiveDataObserver;
import app.ui.LoadCompletionHandler;
import app.ui.LoadErrorHandler;
import app.ui.LoadSupplier;
import app.ui.MediaDetailsLoader;
import app.ui.PlaybackCallback;
import app.ui.PosterLoadListener;
import app.ui.ProgressBroadcastReceiver;
import app.ui.SeasonAdapter;
import app.ui.SerieDetailsConsumer;
import app.ui.SerieDetailsTask;
import app.ui.TmdbSeasonSupplier;
import app.ui.UiTaskRunner;

import app.ui.adapter.ItemLongClickListener;

import util.PosterTransformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Registered with SeasonAdapter.setOnEpisodeClickListener in setupSeasonAdapter, so episode taps
 * in the season list come back into this activity.
 */
public class SerieDetailsActivity extends BaseActivity implements PlaybackCallback {

    /**
     * Being static final with no initializer, it must be assigned exactly once in the static block
     * below, which sets it to 0.
     */
    public static final int DEFAULT_STATE;

    // Vues pour les infos supplémentaires
    public TextView releaseDateView, genreView, castView, directorView;

    /**
     * Its scroll state is saved on pause and before launching the player. On return,
     * summaryScrolling decides whether the saved position is kept or the text snaps back to the
     * top.
     */
    public AutoScrollTextView summaryView;

    /**
     * Read in onResume and onActivityResult. True keeps the saved scroll position; false resets
     * the summary to 0,0 and refreshes its scrolling state.
     */
    public boolean summaryScrolling = false;
    public ImageView logoView, backdropView;
    public TextView nameView, ratingValueView;
    public RatingBar ratingBar;
    public RecyclerView seasonRecyclerView;
    public RecyclerView episodesRecyclerView;
    public ScrollView detailsScrollView;
    public MaterialButton favoriteButton, watchTrailerButton;

    /**
     * Keys are Integer season numbers and values are lists of EpisodeEntity, as built by
     * parseEpisodesFromJson. applyLoadedEpisodes swaps in a new map instead of mutating this one,
     * and whether it is empty decides which Start/Resume path runs.
     */
    public Map episodesMap = new HashMap<>();
    public SeasonAdapter seasonAdapter;
    public int serieId;
    /**
     * Keyed by episode id string. setupSeasonAdapter gives SeasonAdapter a HashMap copy, so later
     * writes here reach the adapter only through updateProgressMap in onActivityResult.
     * setupStartResumeButton, however, hands this live object to its background task.
     */
    public ConcurrentHashMap<String, EpisodeProgressEntity> episodeProgressMap = new ConcurrentHashMap<>();

    // Référence au listener, afin de pouvoir le supprimer dans onDestroy
    public GlobalFocusListener focusListener;
    public View loadingView; // Référence de l'écran de chargement
    /**
     * Listens for the local broadcast "episode_progress_updated". onDestroy unregisters it with
     * the same LocalBroadcastManager.
     */
    public final ProgressBroadcastReceiver progressReceiver = new ProgressBroadcastReceiver(this, 2);
    /**
     * Single thread, so the episode load, the progress load, the series-level TMDB request and the
     * Start/Resume tasks run one after another in submission order, never in parallel. onDestroy
     * shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main Looper so delayed UI work, such as focusing the returned episode 150 ms
     * after the player closes, runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Makes sure the loading overlay added in onCreate is removed only once. It is set together
     * with clearing loadingView.
     */
    public boolean loadingOverlayRemoved = false;

    /**
     * -1 means unknown for both ids. onCreate finishes the activity if either is still -1 after
     * the session fallback, and the loaders and onEpisodeClick check for it again.
     */
    public long userId = -1L;
    public long playlistId = -1L;

    public AppDatabase database;

    public boolean resumeFocusPending = false;

    /**
     * Set just before the player is launched and cleared when the Start/Resume button takes focus,
     * so the button grabs focus again after playback.
     */
    public boolean returningFromPlayer = false;

    /**
     * Starts true so the first enabled Start/Resume button takes focus. updateStartResumeButtonUi
     * sets it back to true when the button would have taken focus but was disabled.
     */
    public boolean startButtonFocusPending = true;

    /**
     * Parcelable from the Intent extra "selected_serie". If it is null, onCreate finishes before
     * any other method can use it.
     */
    public SerieEntity serie;

    static {
        // The options object built on the next line is discarded, so only this assignment has an
        // effect.
        DEFAULT_STATE = 0;
        // Options Glide par défaut (le résultat n'est pas conservé)
        new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(Integer.MIN_VALUE, Integer.MIN_VALUE).centerCrop();
    }

    // Données complémentaires issues de TMDB
    public String logoUrl;
    /**
     * Set from the entity's cleaned backdropPath in onCreate.
     */
    public String backdropUrl;
    /**
     * Each TMDB text field, when non-empty, replaces the entity's value in displaySerieInfo. If
     * any of them is empty, loadTmdbImages counts text as still needed.
     */
    public String releaseDateText;
    public String genresText;
    public String directorText;
    public String castText;
    public String summaryText;
    public String ratingText;

    // TMDB enrichment
    public String tmdbId;
    /**
     * Resolved lazily, in this order: the entity's tmdbId, then the Intent extras, then the series
     * cache. Once set, it is reused by loadTmdbImages and loadTmdbSeasonData.
     */
    public String tmdbBackdropUrl;

    /**
     * Holds the task posted in onCreate. startPostponedTransitionOnce and onDestroy clear
     * everything pending on it.
     */
    public final Handler postDelayHandler = new Handler(Looper.getMainLooper());
    public boolean transitionStarted = false;
    /**
     * True when TMDB is initialised and an id was found at creation. It makes onCreate fade out
     * the info views and prefer the poster over a non-TMDB backdrop.
     */
    public boolean tmdbAvailable = false;
    /**
     * Guards against starting the series-level TMDB request twice. It is set before the async
     * chain starts, so a second call made while the first is still running returns early.
     */
    public boolean tmdbRequested = false;
    public String lastTmdbId = null;
    /**
     * Keeps the "tmdbId missing" debug line to a single log per activity instance.
     */
    public boolean tmdbMissingLogged = false;

    /**
     * Normalise une URL d'image provenant du back-end.
     * Certaines API Xtream renvoient des valeurs JSON brutes comme "[\"https://...png\"]"
     * ou échappent les "/" (https:\/\/...). On nettoie ces cas pour obtenir une URL exploitable par Glide.
     */
    public static String cleanImageUrl(String url) {
        if (url == null) {
            return null;
        }

        // Certains backends renvoient la valeur sous forme de tableau JSON (ex: ["https://..."])
        if (url.startsWith("[") && url.endsWith("]")) {
            try {
                // Every bracket and double quote in the string is removed, not only the ones at
                // the ends. For example, ["http:\/\/img/a.png"] becomes http:\/\/img/a.png before
                // the unescaping below.
                url = url.replace("[", "").replace("]", "").replace("\"", "");
            } catch (Exception ignore) {
                // Valeur non conforme, on conserve l'original
            }
        }

        // Remplacement des séparateurs JSON échappés (\/ --> /)
        String cleaned = url.replace("\\/", "/");

        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }

        // Vérification finale : si la valeur n'est pas une URL HTTP/HTTPS, on l'ignore
        if (!cleaned.isEmpty() && cleaned.startsWith("http")) {
            url.equals(cleaned);
            return cleaned;
        }

        return null;
    }

    /**
     * Lit le tmdbId de l'Intent (String, int ou long, directement ou dans le Bundle "data").
     */
    public static String extractTmdbIdFromIntent(Intent intent) {
        if (intent == null) return null;

        // Lookup order: the string extras tmdb_id, tmdbId and tmdb; then the same three keys
        // inside the "data" Bundle, first as strings and then as ints; then int extras; then long
        // extras. The first non-empty value wins.
        String tmdb = intent.getStringExtra("tmdb_id");
        if (TextUtils.isEmpty(tmdb)) tmdb = intent.getStringExtra("tmdbId");
        if (TextUtils.isEmpty(tmdb)) tmdb = intent.getStringExtra("tmdb");

        if (TextUtils.isEmpty(tmdb)) {
            Bundle b = intent.getBundleExtra("data");
            if (b != null) {
                tmdb = b.getString("tmdb_id");
                if (TextUtils.isEmpty(tmdb)) tmdb = b.getString("tmdbId");
                if (TextUtils.isEmpty(tmdb)) tmdb = b.getString("tmdb");
                if (TextUtils.isEmpty(tmdb)) {
                    // 0 is the default, so a stored 0 or a negative value counts as absent and the
                    // next key is tried.
                    int tmdbInt = b.getInt("tmdb_id", 0);
                    if (tmdbInt <= 0) tmdbInt = b.getInt("tmdbId", 0);
                    if (tmdbInt <= 0) tmdbInt = b.getInt("tmdb", 0);
                    if (tmdbInt > 0) tmdb = String.valueOf(tmdbInt);
                }
            }
        }

        if (TextUtils.isEmpty(tmdb)) {
            int tmdbInt = intent.getIntExtra("tmdb_id", 0);
            if (tmdbInt <= 0) tmdbInt = intent.getIntExtra("tmdbId", 0);
            if (tmdbInt <= 0) tmdbInt = intent.getIntExtra("tmdb", 0);
            if (tmdbInt > 0) tmdb = String.valueOf(tmdbInt);
        }

        // tmdb_id peut aussi être passé en long
        if (TextUtils.isEmpty(tmdb)) {
            // Covers callers that stored the id as a long. The getIntExtra calls above return the
            // default for a long extra, so this is the only place such values are read.
            long tmdbLong = intent.getLongExtra("tmdb_id", 0L);
            if (tmdbLong <= 0L) tmdbLong = intent.getLongExtra("tmdbId", 0L);
            if (tmdbLong <= 0L) tmdbLong = intent.getLongExtra("tmdb", 0L);
            if (tmdbLong > 0L) tmdb = String.valueOf(tmdbLong);
        }

        if (TextUtils.isEmpty(tmdb)) return null;
        // Whitespace-only values are trimmed to empty and reported as null.
        tmdb = tmdb.trim();
        return tmdb.isEmpty() ? null : tmdb;
    }

    /**
     * Récupère le tmdbId depuis le cache des séries.
     * Si absent, retourne null.
     */
    public final String extractTmdbIdFromCache(int serieId) {
        try {
            // Reads the series JSON kept by DataHolder. Metadata is looked for under "info" first
            // and then under "serie_data".
            JSONObject cache = DataHolder.getInstance(this).getSeriesInfo(serieId);
            if (cache == null) return null;

            JSONObject info = cache.optJSONObject("info");
            if (info == null) info = cache.optJSONObject("serie_data");
            if (info == null) return null;

            // org.json's optString also returns numeric values as text, so a JSON number such as
            // 1399 is found here as "1399".
            String tmdb = info.optString("tmdb_id", "");
            if (TextUtils.isEmpty(tmdb)) tmdb = info.optString("tmdb", "");
            if (TextUtils.isEmpty(tmdb)) tmdb = info.optString("tmdbId", "");
            if (TextUtils.isEmpty(tmdb)) tmdb = info.optString("tmdbid", "");
            if (TextUtils.isEmpty(tmdb)) {
                int tmdbInt = info.optInt("tmdb_id", 0);
                if (tmdbInt <= 0) tmdbInt = info.optInt("tmdb", 0);
                if (tmdbInt > 0) tmdb = String.valueOf(tmdbInt);
            }

            if (TextUtils.isEmpty(tmdb)) return null;
            tmdb = tmdb.trim();
            return tmdb.isEmpty() ? null : tmdb;
        } catch (Exception e) {
            Log.w("SerieDetailsActivity", "[TMDB] Erreur lecture tmdbId depuis SeriesCache", e);
            return null;
        }
    }

    public final void loadTmdbImages() {
        if (serie == null || isFinishing() || isDestroyed()) return;

        if (!TmdbApi.isAvailable()) return;

        // Si le backdrop manque mais que l'URL IPTV pointe déjà vers TMDB, la réutiliser
        if (TextUtils.isEmpty(tmdbBackdropUrl) && !TextUtils.isEmpty(serie.backdropPath) && serie.backdropPath.contains("image.tmdb.org/t/p/")) {
            tmdbBackdropUrl = serie.backdropPath;
        }

        // A logo is only needed when the layout has a logo view and none is loaded yet. Text is
        // needed as soon as any one of the six TMDB text fields is empty.
        boolean needLogo = (logoView != null && TextUtils.isEmpty(logoUrl));
        boolean needBackdrop = TextUtils.isEmpty(tmdbBackdropUrl);
        boolean needText = TextUtils.isEmpty(ratingText)
                || TextUtils.isEmpty(summaryText)
                || TextUtils.isEmpty(releaseDateText)
                || TextUtils.isEmpty(genresText)
                || TextUtils.isEmpty(directorText)
                || TextUtils.isEmpty(castText);

        // Id resolution falls through the entity, the Intent and the cache; the method stops at
        // the first source that yields a non-empty value.
        if (TextUtils.isEmpty(tmdbId)) {

            // 1) tmdbId porté par l'entité
            if (serie != null && !TextUtils.isEmpty(serie.tmdbId)) {
                tmdbId = serie.tmdbId;
            }
        }

        // 2) fallback via Intent (tmdb_id, data Bundle, etc.)
        if (TextUtils.isEmpty(tmdbId)) {
            tmdbId = extractTmdbIdFromIntent(getIntent());
        }

        // 3) fallback : relire tmdbId depuis le cache des séries
        if (TextUtils.isEmpty(tmdbId)) {
            String cachedTmdb = extractTmdbIdFromCache(serieId);
            if (TextUtils.isEmpty(cachedTmdb)) {
                if (!tmdbMissingLogged) {
                    tmdbMissingLogged = true;
                    Log.d("SerieDetailsActivity",
                            "[TMDB] tmdbId manquant (Intent + cache). Les logos/backdrops TMDB seront ignorés.");
                }
                return;
            }
            tmdbId = cachedTmdb;
            Log.d("SerieDetailsActivity", "[TMDB] tmdbId depuis SeriesCache = '" + tmdbId + "'");
        }

        // Rien à faire si ce tmdbId a déjà été demandé ou si rien ne manque
        if (TextUtils.equals(lastTmdbId, tmdbId)) return;
        if (!needLogo && !needBackdrop && !needText) return;

        // Lancer la requête TMDB une seule fois
        final String tmdbIdLocal = tmdbId;
        // The request is marked as started and the id is remembered before the async work begins,
        // which makes repeated calls return early.
        if (tmdbRequested) return;
        tmdbRequested = true;
        lastTmdbId = tmdbIdLocal;

        // For a French device, lang1 is "fr", lang2 is "fr,en,null" and deviceLang is "fr-FR". An
        // English device or an empty language gives lang2 "en,null".
        final String lang1 = Locale.getDefault().getLanguage();

        final String lang2 = !TextUtils.isEmpty(Locale.getDefault().getLanguage())
                && !"en".equalsIgnoreCase(Locale.getDefault().getLanguage())
                ? Locale.getDefault().getLanguage() + ",en,null"
                : "en,null";

        final String deviceLang = Locale.getDefault().toLanguageTag();
        // The loader runs on the shared single-thread executor. The consumer, error function and
        // completion handler receive this activity plus a kind number, and the completion handler
        // runs whether the request succeeded or failed.
        CompletableFuture
                .supplyAsync(new MediaDetailsLoader(1, tmdbIdLocal, lang1, lang2, deviceLang), executor)
                .thenAccept(new SerieDetailsConsumer(this, 2))
                .exceptionally(new ErrorHandlerFunction(this, 2, tmdbIdLocal))
                .whenComplete(new CompletionHandler(this, 0));
    }

    public static void setViewAlpha(View v, float alpha) {
        if (v == null) return;
        v.setAlpha(alpha);
    }

    /**
     * Fades between the title text and the logo in 220 ms. Both views stay visible during the
     * fade, and the view fading out gets an end action that runs only when its fade finishes.
     */
    public static void crossfadeViews(SerieDetailsActivity a, boolean toLogo) {
        ImageView logo = a.logoView;
        TextView name = a.nameView;
        if (logo == null || name == null) return;

        final int duration = 220;

        if (toLogo) {
            // name -> logo
            logo.animate().cancel();
            name.animate().cancel();

            logo.setAlpha(0f);
            logo.setVisibility(View.VISIBLE);
            name.setVisibility(View.VISIBLE);
            name.setAlpha(1f);

            name.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .withEndAction(new ViewActionRunnable(name, 7))
                    .start();

            logo.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .start();
        } else {
            // logo -> name
            logo.animate().cancel();
            name.animate().cancel();

            name.setAlpha(0f);
            name.setVisibility(View.VISIBLE);
            logo.setVisibility(View.VISIBLE);
            logo.setAlpha(1f);

            logo.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .withEndAction(new ViewActionRunnable(logo, 8))
                    .start();

            name.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .start();
        }
    }

    /**
     * Idempotent: the image paths and the Glide listeners may each call it, but the postponed
     * enter transition is started only once. Everything still pending on postDelayHandler,
     * including the task posted in onCreate, is then dropped.
     */
    public final void startPostponedTransitionOnce() {
        if (!transitionStarted) {
            transitionStarted = true;
            startPostponedEnterTransition();
            postDelayHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns the first episode that is not watched. Seasons are taken in ascending number, and
     * episodes in the order of the comparator. A progress entry overrides the entity's own watched
     * flag; only without one does the entity's watched flag (isFavorite) decide. Returns null for a null or empty map, or when
     * every episode is watched. Sorting works on copies, so the lists inside the map keep their
     * order.
     */
    public static EpisodeEntity findNextUnwatchedEpisode(Map episodesMap, ConcurrentHashMap progressMap) {
        if (episodesMap == null || episodesMap.isEmpty()) {
            return null;
        }

        // Season numbers are sorted as integers, so keys {10, 2, 1} are visited in the order 1, 2,
        // 10. The keys must be Integer for this cast to succeed.
        ArrayList<Integer> seasonNums = new ArrayList<>(episodesMap.keySet());
        Collections.sort(seasonNums);

        for (int seasonNum : seasonNums) {
            List episodes = (List) episodesMap.get(seasonNum);
            if (episodes == null || episodes.isEmpty()) continue;

            ArrayList<EpisodeEntity> sortedEpisodes = new ArrayList<>(episodes);
            // Episodes are ordered by episodeNumber. For example, episodes stored as 3, 1, 2 are
            // checked as 1, 2, 3.
            Collections.sort(sortedEpisodes, java.util.Comparator.comparingInt(e -> e.episodeNumber));

            for (EpisodeEntity ep : sortedEpisodes) {
                boolean isWatched;
                EpisodeProgressEntity epProgress = null;
                if (progressMap != null) {
                    epProgress = (EpisodeProgressEntity) progressMap.get(ep.id);
                }

                if (epProgress != null) {
                    isWatched = epProgress.isWatched();
                    if (!isWatched) {
                        long totalDuration = epProgress.getDuration();
                        long watchedDuration = epProgress.getProgress();
                        // A duration of 0 means unknown, so only the stored flag counts. With a
                        // duration of 2700000 and progress of 2700000, the episode counts as
                        // watched even though its flag is false.
                        if (totalDuration > 0) {
                            isWatched = watchedDuration >= totalDuration;
                        }
                    }
                } else {
                    isWatched = ep.isFavorite;
                }

                if (!isWatched) {
                    Log.d("SerieDetailsActivity", "findNextUnwatchedEpisodeInMemory: trouvé -> S"
                            + ep.seasonNumber + "E" + ep.episodeNumber);
                    return ep;
                }
            }
        }
        return null;
    }

    public final void loadEpisodesAndProgressAsync() {
        // Both suppliers go to the single-thread executor, so episodes load first and progress
        // second. allOf completes only when both are done.
        CompletableFuture episodesFuture = CompletableFuture.supplyAsync(new LoadSupplier(this, 0), executor);
        CompletableFuture progressFuture = CompletableFuture.supplyAsync(new LoadSupplier(this, 1), executor);

        CompletableFuture.allOf(episodesFuture, progressFuture)
                .thenAcceptAsync(ignored -> applyLoadedEpisodes((HashMap) episodesFuture.join(), (List) progressFuture.join()), ContextCompat.getMainExecutor(this))
                .exceptionally(new AuthErrorHandler(this, 5));
    }

    /**
     * Main thread, once both loads are done: the episodes by season and their saved progress
     * replace the current ones, then the season list and the Start/Resume button are rebuilt.
     */
    public final void applyLoadedEpisodes(HashMap loadedEpisodes, List progressList) {
        // The results can arrive after the user has left the screen. Touching views then would be
        // pointless, so the results are dropped.
        if (isFinishing() || isDestroyed()) return;
        // A null result becomes an empty map, so later isEmpty checks send the button to its
        // database-only path instead of failing.
        episodesMap = loadedEpisodes != null ? loadedEpisodes : new HashMap();
        if (progressList != null) {
            for (Object p : progressList) {
                EpisodeProgressEntity progress = (EpisodeProgressEntity) p;
                // Entries are put one by one, so progress for other episodes already in the map,
                // such as entries updated after playback, is kept.
                episodeProgressMap.put(progress.getEpisodeId(), progress);
            }
        }
        // The adapter is built before the button because the button logic reads the episodesMap
        // that was just assigned.
        setupSeasonAdapter();
        setupStartResumeButton();
    }

    /**
     * Loads episodes by season for the given series id, first from the DataHolder cache and
     * otherwise through the remote API. The returned map is never null and is empty on any
     * failure. The parsed entities are also stored through episodeDao.
     */
    public final HashMap loadEpisodesFromCacheOrApi(int exNihilo) {
        HashMap episodesMap = new HashMap();
        if (exNihilo <= 0) {
            Log.e("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - ID série invalide: " + exNihilo);
            return episodesMap;
        } else if (this.userId != -1 && this.playlistId != -1) {
            try {
                Log.d("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - Démarrage chargement pour SerieID=" + exNihilo + ", User=" + this.userId + ", Playlist=" + this.playlistId);
                JSONObject cacheData = DataHolder.getInstance(this).getSeriesInfo(exNihilo);
                if (cacheData != null) {
                    JSONObject episodesJson = cacheData.optJSONObject("episodes");
                    if (episodesJson != null) {
                        ArrayList<EpisodeEntity> tempEntities = parseEpisodesFromJson(exNihilo, episodesJson, episodesMap);
                        Log.d("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - Épisodes chargés depuis le cache: " + tempEntities.size());
                        // If the cache yields no episodes, control falls through to the API call
                        // below rather than returning an empty map.
                        if (!tempEntities.isEmpty()) {
                            for (EpisodeEntity episode : tempEntities) {
                                episode.userId = this.userId;
                                episode.playlistId = this.playlistId;
                            }
                            // Entities are written with the current session ids before progress is
                            // read, so the progress rows for this user and playlist match the
                            // stored episodes.
                            database.episodeDao().insertAll(tempEntities);
                            // The saved progress is loaded only on this cache path. The API path
                            // below does not fill episodeProgressMap.
                            List<EpisodeProgressEntity> progressList = database.episodeProgressDao().getProgressForSerie(this.userId, this.playlistId, String.valueOf(exNihilo));
                            for (EpisodeProgressEntity p : progressList) {
                                episodeProgressMap.put(p.getEpisodeId(), p);
                            }
                            Log.d("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - " + progressList.size() + " progressions chargées pour " + tempEntities.size() + " épisodes");
                            return episodesMap;
                        }
                    }
                }
                // Repli sur l'API si le cache ne fournit pas d'épisodes
                String serverId = getIntent().getStringExtra("serverUrl");
                String username = getIntent().getStringExtra("username");
                String password = getIntent().getStringExtra("password");

                if (serverId != null && username != null && password != null) {
                    try {
                        ApiCredentials api = new ApiCredentials(serverId, username, password);
                        // get() blocks the calling thread until the API future completes or fails,
                        // so this method suits the executor and not the main thread.
                        JSONObject seriesInfo = (JSONObject) api.getSeriesInfo(exNihilo).get(); // sync
                        if (seriesInfo != null) {
                            // Mise en cache pour les prochaines fois
                            DataHolder.getInstance(this).putSeriesInfo(exNihilo, seriesInfo);

                            JSONObject episodesJson = seriesInfo.optJSONObject("episodes");
                            if (episodesJson != null) {
                                ArrayList<EpisodeEntity> tempEntities = parseEpisodesFromJson(exNihilo, episodesJson, episodesMap);
                                Log.d("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - Épisodes chargés depuis l'API: " + tempEntities.size());
                                if (!tempEntities.isEmpty()) {
                                    for (EpisodeEntity episode : tempEntities) {
                                        episode.userId = this.userId;
                                        episode.playlistId = this.playlistId;
                                    }
                                    database.episodeDao().insertAll(tempEntities);
                                }
                            }
                        }
                    } catch (Exception apiEx) {
                        Log.e("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - Erreur lors du chargement depuis l'API", apiEx);
                    }
                } else {
                    Log.e("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - Infos serveur id manquantes, impossible de charger depuis l'API");
                }
            } catch (Exception e2) {
                Log.e("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - Erreur lors du chargement des épisodes", e2);
            }
            return episodesMap;
        } else {
            Log.e("SerieDetailsActivity", "loadEpisodesFromCacheOrApiSync - IDs utilisateur/playlist invalides: " + this.userId + "/" + this.playlistId);
            return episodesMap;
        }
    }

    /**
     * Convertit le JSON "episodes" (clé = numéro de saison) en entités et les range par saison.
     */
    public final ArrayList<EpisodeEntity> parseEpisodesFromJson(int serieId, JSONObject episodesJson, HashMap episodesMap) {
        // The keys of episodesJson are season numbers as strings, for example {"1": [...], "2":
        // [...]}. Each season is parsed inside its own try block.
        ArrayList<EpisodeEntity> episodes = new ArrayList<>();
        Iterator<String> keys = episodesJson.keys();
        while (keys.hasNext()) {
            String seasonKey = keys.next();
            try {
                // A non-numeric key or a malformed entry throws and skips the rest of that season
                // only. Episodes already parsed for it stay in both the list and the map.
                int seasonNum = Integer.parseInt(seasonKey);
                JSONArray seasonEpisodes = episodesJson.getJSONArray(seasonKey);
                int index = 0;
                while (index < seasonEpisodes.length()) {
                    JSONObject episodeJson = seasonEpisodes.getJSONObject(index);
                    EpisodeEntity episode = new EpisodeEntity();
                    // getString requires an "id". An entry without one throws and ends the current
                    // season at that point.
                    episode.id = episodeJson.getString("id");
                    episode.userId = userId;
                    episode.playlistId = playlistId;
                    String serieIdText = String.valueOf(serieId);
                    if (serieIdText == null) {
                        serieIdText = "";
                    }
                    episode.seriesId = serieIdText;
                    episode.seasonNumber = seasonNum;
                    // The index is advanced before it is used as the default, so numbering starts
                    // at 1. For example, the third entry without "episode_num" becomes episode 3.
                    index++;
                    // Numéro par défaut : position dans la saison (à partir de 1)
                    episode.episodeNumber = episodeJson.optInt("episode_num", index);
                    // The fallback title uses the episode number just set, for example "Episode
                    // 3".
                    episode.setTitle(episodeJson.optString("title", "Episode " + episode.episodeNumber));
                    episode.setContainerExtension(episodeJson.optString("container_extension", ""));
                    episode.setAdded(episodeJson.optString("added", ""));
                    JSONObject info = episodeJson.optJSONObject("info");
                    if (info != null) {
                        episode.durationSeconds = info.optInt("duration_secs", 0);
                        episode.setDuration(info.optString("duration", ""));
                        String movieImage = info.optString("movie_image", "");
                        if (movieImage != null && !movieImage.isEmpty()) {
                            episode.setCoverUrl(movieImage);
                        }
                    }
                    // Each episode goes into the flat list returned for the database insert and
                    // into the per-season list of the map. A new list is created the first time a
                    // season appears.
                    episodes.add(episode);
                    ((List) episodesMap.computeIfAbsent(seasonNum, new ListFactory(8))).add(episode);
                }
            } catch (Exception e) {
                Log.e("SerieDetailsActivity", "Erreur parsing saison/épisodes pour clé: " + seasonKey, e);
            }
        }
        return episodes;
    }

    /**
     * Splits on commas, trims each part and keeps at most limit items joined with ", ". For
     * example, limit 2 and "A, B ,C" give "A, B". A null or empty input, or a limit of 0, gives
     * "".
     */
    public static String joinLimitedList(int limit, String commaSeparatedList) {
        if (commaSeparatedList == null || commaSeparatedList.isEmpty()) return "";

        String[] items = commaSeparatedList.split(",");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < Math.min(items.length, limit); i++) {
            if (i > 0) result.append(", ");
            result.append(items[i].trim());
        }

        return result.toString();
    }

    public final void loadBackdropImage(String originalUrl) {

        String cleanUrl = cleanImageUrl(originalUrl);

        // The transition is started before the network load, so the enter animation never waits
        // for the image.
        startPostponedTransitionOnce();

        // A missing or invalid URL shows the bundled default image instead of leaving the header
        // blank.
        if (TextUtils.isEmpty(cleanUrl)) {
            backdropView.setVisibility(View.VISIBLE);
            backdropView.setImageResource(R.drawable.default_image);
            return;
        }

        // The error drawable covers load failures. dontAnimate stops Glide's own fade from running
        // on top of the activity transition, and CenterCrop runs before PosterTransformation.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.default_image)
                .dontAnimate()
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new PosterTransformation()
                ));

        backdropView.setVisibility(View.VISIBLE);

        Glide.with(this)
                .load(cleanUrl)
                .apply(options)
                .listener(new PosterLoadListener(this, 0))
                .into(backdropView);
    }

    /**
     * Unlike loadBackdropImage, this method does not start the postponed transition itself. It
     * also renames the shared element and puts a gradient behind the header.
     */
    public final void loadPosterImage(String originalUrl, String transitionName) {
        String posterUrl = cleanImageUrl(originalUrl);
        backdropView.setVisibility(View.VISIBLE);
        backdropView.setTransitionName(transitionName);

        View headerContainer = findViewById(R.id.headerContainer);
        headerContainer.setBackgroundResource(R.drawable.poster_background_gradient);

        // A transparent placeholder and error image mean that nothing visible appears until the
        // poster actually loads.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.color.transparent)
                .error(android.R.color.transparent)
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new PosterTransformation()
                ));

        Glide.with(this)
                .load(posterUrl)
                .apply(options)
                .listener(new PosterLoadListener(this, 2))
                .into(backdropView);
    }

    public final void setupSeasonAdapter() {
        // Without episodes no adapter is created. The screen then keeps only the database-based
        // Start/Resume button.
        if (episodesMap == null || episodesMap.isEmpty()) {
            Log.w("SerieDetailsActivity", "setupSeasonAdapter - episodesMap est null ou vide. Impossible de configurer l'adapter.");
            if (episodesMap == null) { // Très inhabituel si on arrive ici, mais par sécurité
                episodesMap = new HashMap();
            }
            if (episodeProgressMap == null) {
                episodeProgressMap = new ConcurrentHashMap<>();
            }
            return;
        }

        Log.d("SerieDetailsActivity", "setupSeasonAdapter - Configuration avec " + episodesMap.size() + " saisons et " + episodeProgressMap.size() + " progressions.");

        if (episodeProgressMap.isEmpty()) {
            Log.w("SerieDetailsActivity", "setupSeasonAdapter - Attention: episodeProgressMap est vide lors de la configuration de l'adapter!");
        } else {
            // Log un exemple pour vérifier le contenu de la progression
            Map.Entry<String, EpisodeProgressEntity> firstProgressEntry = episodeProgressMap.entrySet().iterator().next();
            Log.d("SerieDetailsActivity", "setupSeasonAdapter - Exemple de progression: EpID=" +
                    firstProgressEntry.getKey() + " Prog=" + firstProgressEntry.getValue().getProgress() +
                    " Vu=" + firstProgressEntry.getValue().isWatched());
        }

        Map convertedEpisodesMap = this.episodesMap;
        HashMap seasonEpisodesMap = new HashMap();
        for (Map.Entry<Integer, List<EpisodeEntity>> entry : (Set<Map.Entry<Integer, List<EpisodeEntity>>>) convertedEpisodesMap.entrySet()) {
            List<SerieEntity> seriesList = new ArrayList<>();
            for (EpisodeEntity ep : entry.getValue()) {
                SerieEntity s = new SerieEntity();
                s.id = Integer.parseInt(ep.id);
                try {
                    s.parentSerieId = Integer.parseInt(ep.getSerieId());
                } catch (NumberFormatException ignored) {
                }
                s.name = ep.getTitle();
                s.season = ep.seasonNumber;
                s.episodeNum = ep.episodeNumber;
                s.episodePlot = ep.plot;
                s.episodeRating = ep.rating;
                s.containerExtension = ep.getContainerExtension();
                s.durationSecs = ep.durationSeconds;
                seriesList.add(s);
            }
            seasonEpisodesMap.put(entry.getKey(), seriesList);
        }
        String seriesCover = (serie != null) ? serie.cover : "";
        // The adapter gets a snapshot of the progress map, so later changes must be pushed with
        // updateProgressMap, as onActivityResult does.
        HashMap<String, EpisodeProgressEntity> progressMapCopy = new HashMap<>(this.episodeProgressMap);
        Log.d("SerieDetailsActivity",
                "setupSeasonAdapter - Création SeasonAdapter avec une COPIE de ProgressMap (taille: " + progressMapCopy.size() + ")");

        seasonAdapter = new SeasonAdapter(
                this,
                this.episodesMap,
                seriesCover,
                progressMapCopy
        );

        seasonAdapter.setOnSeasonSelectedListener(new SerieDetailsCallback(this));
        seasonAdapter.setOnEpisodeClickListener(this);

        // The adapter keeps its own reference to the RecyclerView. onActivityResult's expand logic
        // checks that reference for null before scrolling or refreshing.
        seasonAdapter.recyclerView = seasonRecyclerView;
        seasonAdapter.recyclerView.setAdapter(seasonAdapter);
    }

    /**
     * Reverses exactly the fade-out that onCreate applies when tmdbAvailable is true: alpha goes
     * back to 1 and the summary becomes focusable and clickable again.
     */
    public final void showAllViews() {
        // Remet toutes les vues d'informations à l'alpha final
        setViewAlpha(summaryView, 1f);
        // Ré-activer l'interaction quand tout est prêt
        if (summaryView != null) {
            summaryView.setClickable(true);
            summaryView.setFocusable(true);
            summaryView.setFocusableInTouchMode(true);
        }

        // The release date's parent row is faded as a whole, so every view sharing that row
        // appears together.
        View infoLine = releaseDateView != null ? (View) releaseDateView.getParent() : null;
        setViewAlpha(infoLine, 1f);

        setViewAlpha(ratingBar, 1f);
        setViewAlpha(ratingValueView, 1f);

        setViewAlpha(genreView, 1f);
        setViewAlpha(castView, 1f);
        setViewAlpha(directorView, 1f);
    }

    public final void onEpisodeClick(EpisodeEntity episode) {
        Log.d("SerieDetailsActivity", "onEpisodeClick - IDs au moment du clic: User=" + userId + ", Playlist=" + playlistId);
        // Playback needs valid session ids; without them the user sees a session error and nothing
        // is launched.
        if (userId == -1 || playlistId == -1) {
            Log.e("SerieDetailsActivity", "onEpisodeClick: User/Playlist ID invalide.");
            Toast.makeText(this, getString(R.string.toast_erreur_de_session), Toast.LENGTH_SHORT).show();
            return;
        }

        // Fige le défilement du résumé avant de lancer le lecteur
        if (summaryView != null) {
            summaryView.saveScrollPosition();
        }

        final String episodeIdLocal = episode.id;
        // The value is the container extension, not a URL. An empty extension falls back to "mp4".
        final String url = episode.getContainerExtension().isEmpty() ? "mp4" : episode.getContainerExtension();

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("episodeId", episodeIdLocal);
        intent.putExtra("serieId", serieId);
        intent.putExtra("episodeTitle", episode.getTitle());
        intent.putExtra("container_extension", url);
        // For example, series "Dark", season 1, episode 3 gives the label "Dark - S1E3".
        intent.putExtra("filmName", serie.title + " - S" + episode.seasonNumber + "E" + episode.episodeNumber);

        EpisodeProgressEntity entityProgress = episodeProgressMap.get(episodeIdLocal);

        // Initialisation de la position de départ
        long start_position = 0;
        boolean shouldResume = false;

        // Resume is used only for partial progress. For example, progress 120000 on an unwatched
        // episode starts at 120000 with should_resume true, while a watched episode restarts from
        // 0.
        if (entityProgress != null && entityProgress.getProgress() > 0 && !entityProgress.isWatched()) {

            start_position = entityProgress.getProgress();
            shouldResume = true;
        }

        intent.putExtra("start_position", start_position);
        intent.putExtra("should_resume", shouldResume);
        intent.putExtra("direct_episode_click", true); // Signale le lancement direct

        intent.putExtra("userId", userId);
        intent.putExtra("playlistId", playlistId);

        String serverUrl = getIntent().getStringExtra("serverUrl");
        String username = getIntent().getStringExtra("username");
        String password = getIntent().getStringExtra("password");
        if (serverUrl != null) intent.putExtra("serverUrl", serverUrl);
        if (username != null) intent.putExtra("username", username);
        if (password != null) intent.putExtra("password", password);

        // Set before launching, so the Start/Resume button takes focus again when the player
        // returns.
        returningFromPlayer = true;
        // onActivityResult matches this request code to handle the player's progress result.
        startActivityForResult(intent, 1001);
    }

    public final void setupStartResumeButton() {
        Button getResume1 = findViewById(R.id.btnStartResume);
        if (getResume1 == null) {
            Log.e("SerieDetailsActivity", "setupStartResumeButton - Erreur critique: Bouton R.id.btnStartResume non trouvé!");
            return;
        }

        Log.d("SerieDetailsActivity", "setupStartResumeButton - Démarrage méthode. User=" + userId
                + ", Playlist=" + this.playlistId);

        // With session ids and loaded episodes, the button and both maps are handed to a task on
        // the single-thread executor. With no episodes yet, the database-only path is used
        // instead.
        if (this.serie != null && this.userId != -1 && this.playlistId != -1) {
            if (this.episodesMap != null && !this.episodesMap.isEmpty()) {
                // The current references are captured. applyLoadedEpisodes assigns a new
                // episodesMap object, but episodeProgressMap is the same object, so the task can
                // see progress written after it was queued.
                final Map currentEpisodesMap = this.episodesMap;
                final ConcurrentHashMap currentProgressMap = this.episodeProgressMap;

                Log.d("SerieDetailsActivity", "setupStartResumeButton - Lancement recherche pour SerieID=" + this.serie.id);

                executor.execute(new i_2(17, this, currentProgressMap, currentEpisodesMap, getResume1));
                return;
            }

            Log.w("SerieDetailsActivity", "setupStartResumeButton: EpisodesMap vide -> tentative rapide via DB.");
            setupStartResumeButtonFast();
            return;
        }

        boolean hasSerieInfo = this.serie != null;
        boolean isUserIdSet = this.userId != -1;
        boolean isPlaylistIdSet = this.playlistId != -1;
        boolean isEpisodesMapReady = this.episodesMap != null && !this.episodesMap.isEmpty();

        Log.w("SerieDetailsActivity", "setupStartResumeButton: Abandon car préconditions non remplies. " +
                "SerieInfo? " + hasSerieInfo + ", UserOK? " + isUserIdSet + ", PlaylistOK? " + isPlaylistIdSet + ", EpisodesMap? " + isEpisodesMapReady);

        // When the preconditions fail, the button shows a loading label with no listeners, so a
        // stale episode cannot be launched from it.
        getResume1.setText(getString(R.string.btn_chargement));
        getResume1.setEnabled(false);
        getResume1.setOnClickListener(null);
        getResume1.setOnLongClickListener(null);
    }

    /**
     * Database-only variant used while episodesMap is still empty. It needs the series, valid ids
     * and the database, and otherwise returns silently; the button keeps its current state.
     */
    public final void setupStartResumeButtonFast() {
        Button btnStartResume = findViewById(R.id.btnStartResume);
        if (btnStartResume == null) {
            Log.e("SerieDetailsActivity", "setupStartResumeButtonFast - Erreur critique: Bouton R.id.btnStartResume non trouvé!");
            return;
        }
        if (serie == null || userId == -1 || playlistId == -1 || database == null) {
            return; // préconditions minimales
        }

        // Once episodes are in memory, setupStartResumeButton owns the button, so this path steps
        // aside.
        if (episodesMap != null && !episodesMap.isEmpty()) {
            return; // géré par setupStartResumeButton
        }

        final int serieIdPourLog = serie.id;
        executor.execute(new o_2(this, serieIdPourLog, btnStartResume, 14));
    }

    public final void updateStartResumeButtonUi(Button specificButton, EpisodeEntity targetEpisode, boolean isResume) {
        Log.d("SerieDetailsActivity", "updateStartResumeButtonUi - Mise à jour bouton.");

        // Focus is read before the text and enabled state change, because disabling the button
        // could drop its focus.
        boolean hadFocus = specificButton.hasFocus();

        if (targetEpisode != null) {
            // Season 1, episode 5 gives "S01E05". Numbers over 99 keep all their digits, for
            // example "S01E105".
            final String targetFormatted = String.format("S%02dE%02d", targetEpisode.seasonNumber, targetEpisode.episodeNumber);
            if (isResume) {
                Log.d("SerieDetailsActivity", "updateStartResumeButtonUi - Bouton mis à REPRENDRE - " + targetFormatted);
                specificButton.setText(getString(R.string.btn_reprendre_format, targetFormatted));
            } else {
                Log.d("SerieDetailsActivity", "updateStartResumeButtonUi - Bouton mis à COMMENCER - " + targetFormatted);
                specificButton.setText(getString(R.string.btn_commencer_format, targetFormatted));
            }

            specificButton.setEnabled(true);
            specificButton.setOnClickListener(new DispatchClickListener(this, targetEpisode, 11));

            // Long click pour 'Marquer comme vu'
            specificButton.setOnLongClickListener(new ItemLongClickListener(this, targetEpisode, 5));
        } else {
            Log.d("SerieDetailsActivity", "updateStartResumeButtonUi - Bouton mis à AUCUN ÉPISODE (désactivé).");
            specificButton.setText(getString(R.string.btn_aucun_episode));
            specificButton.setEnabled(false);
            specificButton.setOnClickListener(null);
            specificButton.setOnLongClickListener(null);
        }

        // Le bouton prend le focus s'il l'avait, au retour du lecteur, au premier affichage ou si aucune vue n'a le focus
        if (specificButton.isEnabled()
                && (hadFocus || returningFromPlayer || startButtonFocusPending || getCurrentFocus() == null)) {
            returningFromPlayer = false;
            startButtonFocusPending = false;
            specificButton.requestFocus();
        } else if (!specificButton.isEnabled() && (hadFocus || returningFromPlayer || startButtonFocusPending)) {
            startButtonFocusPending = true;
        }
    }

    /**
     * Retour du VideoPlayerActivity : applique la progression reçue, ouvre la saison de l'épisode
     * et recalcule le bouton "Commencer/Reprendre".
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Scroll handling runs for any result of request 1001, including a cancelled playback.
        if (requestCode == 1001 && summaryView != null) {
            if (summaryScrolling) {
                summaryView.saveScrollPosition();
            } else {
                // Reset immédiat du scroll
                summaryView.scrollTo(0, 0);
                summaryView.updateScrollingState();
            }
        }

        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            String episodeId = data.getStringExtra("episodeId");
            long progress = data.getLongExtra("progress", 0);
            long duration = data.getLongExtra("duration", 0);
            boolean isWatched = data.getBooleanExtra("isWatched", false);
            // Both values are only logged; the season is found below by searching for the episode
            // id instead.
            int lastSeason = data.getIntExtra("lastWatchedSeason", -1);
            int lastEpisode = data.getIntExtra("lastWatchedEpisodeNum", -1);

            Log.d("SerieDetailsActivity", "onActivityResult - Reçu de VideoPlayer: EpID=" + episodeId + ", Prog=" + progress
                    + ", Dur=" + duration + ", Vu=" + isWatched);
            Log.d("SerieDetailsActivity", "onActivityResult - Rappel des IDs de session actifs: User=" + userId
                    + ", Playlist=" + playlistId);

            Log.d("SerieDetailsActivity", String.format("Retour du lecteur vidéo : episodeId=%s, progress=%d, duration=%d, isWatched=%b, lastSeason=%d, lastEp=%d",
                    episodeId, progress, duration, isWatched, lastSeason, lastEpisode));

            if (episodeId != null) {
                // The in-memory map is updated first, so both the adapter push and the button
                // recomputation below see the new progress.
                updateEpisodeProgressMap(isWatched, episodeId, progress, duration);

                if (seasonAdapter != null) {
                    seasonAdapter.updateProgressMap(this.episodeProgressMap);

                    int foundSeason = -1;
                    if (episodesMap != null) {
                        // The labeled break stops both loops at the first season containing the
                        // id.
                        search:
                        for (Map.Entry<Integer, List<EpisodeEntity>> entry : (Set<Map.Entry<Integer, List<EpisodeEntity>>>) episodesMap.entrySet()) {
                            for (EpisodeEntity ep : entry.getValue()) {
                                if (ep.id.equals(episodeId)) {
                                    foundSeason = entry.getKey();
                                    break search;
                                }
                            }
                        }
                    }

                    Log.d("SerieDetailsActivity", "onActivityResult - Saison trouvée pour l'épisode: " + foundSeason);
                    if (foundSeason != -1) {
                        SeasonAdapter adapter = this.seasonAdapter;
                        // When the season changes, the old and new season rows are both redrawn so
                        // the highlight moves.
                        if (foundSeason != adapter.selectedSeason) {
                            int previousSelected = adapter.selectedSeason;
                            int prevPos = adapter.findSeasonPosition(previousSelected);
                            adapter.selectedSeason = foundSeason;
                            if (prevPos != RecyclerView.NO_POSITION) adapter.notifyItemChanged(prevPos);
                            int newPos = adapter.findSeasonPosition(foundSeason);
                            if (newPos != RecyclerView.NO_POSITION) adapter.notifyItemChanged(newPos);
                        }
                        // Déplie la saison trouvée
                        SeasonAdapter expandAdapter = this.seasonAdapter;
                        // Marks the found season as expanded. Its episode list is refreshed only
                        // when the season has a row in the list and has episodes in the adapter.
                        expandAdapter.seasonProgress.put(foundSeason, Boolean.TRUE);
                        if (expandAdapter.recyclerView == null) {
                            Log.e("SeasonAdapter", "RecyclerView est null dans expandSeason");
                        } else {
                            int seasonPos = expandAdapter.findSeasonPosition(foundSeason);
                            if (seasonPos != RecyclerView.NO_POSITION) {
                                expandAdapter.notifyItemChanged(seasonPos);
                                List seasonEpisodes = (List) expandAdapter.seasons.get(foundSeason);
                                if (seasonEpisodes != null && !seasonEpisodes.isEmpty()) {
                                    expandAdapter.updateEpisodes(foundSeason, seasonEpisodes);
                                }
                            }
                        }
                        // The 150 ms delay lets the refreshed episode rows lay out before the task
                        // that receives the episode id runs.
                        mainHandler.postDelayed(new UiTaskRunner(this, episodeId, 17), 150L);
                    }
                }

                Log.d("SerieDetailsActivity", "onActivityResult - Appel à setupStartResumeButton après mise à jour");
                setupStartResumeButton();
            }
        }
    }

    /**
     * Retries while attempt is 5 or less, with delays of (attempt + 1) × 100 ms, that is 100 ms
     * for attempt 0 up to 600 ms for attempt 5. The no-argument Handler binds to the calling
     * thread's Looper, so this must run on the main thread.
     */
    public final void focusEpisodeWithRetry(final RecyclerView episodesRecyclerView, final int position, final int attempt) {
        if (attempt > 5) {
            return; // Stoppe l'exécution si trop de tentatives.
        }

        // Étape 1 : Trouver la vue de l'épisode dans le RecyclerView.
        View targetView = episodesRecyclerView.getLayoutManager().findViewByPosition(position);

        if (targetView != null) {
            // Étape 2 : Si l'épisode est trouvé, on lui demande de prendre le focus.
            targetView.requestFocus();
        } else {
            // Étape 3 : La vue n'est pas encore créée ; nouvelle tentative un peu plus tard.
            new Handler().postDelayed(new FocusRetryRunnable(this, episodesRecyclerView, position, attempt), (attempt + 1) * 100);
        }
    }

    /**
     * Only the in-memory map changes here; nothing is written to the database. A missing map
     * returns without doing anything.
     */
    public final void updateEpisodeProgressMap(boolean isWatched, String episodeId, long progress, long duration) {

        if (episodeProgressMap == null) return;

        EpisodeProgressEntity episodeProgress = episodeProgressMap.get(episodeId);
        // A first result for an episode gets a new entity tagged with the current user, playlist
        // and series.
        if (episodeProgress == null) {
            // Crée une nouvelle entrée si elle n'existe pas
            episodeProgress = new EpisodeProgressEntity();
            episodeProgress.userId = userId;
            episodeProgress.playlistId = playlistId;
            episodeProgress.episodeId = episodeId;
            episodeProgress.serieId = String.valueOf(serieId);
            episodeProgress.progress = progress;
            episodeProgress.duration = duration;
            episodeProgress.isWatched = isWatched;
            Log.d("SerieDetailsActivity", "updateEpisodeProgressMap: Nouvelle entrée créée pour episodeId=" + episodeId);
        } else {
            // Met à jour l'entrée existante
            episodeProgress.setProgress(progress);
            episodeProgress.setDuration(duration);
            episodeProgress.setWatched(isWatched);
            episodeProgress.setLastWatchedDate(System.currentTimeMillis());
            Log.d("SerieDetailsActivity", "updateEpisodeProgressMap: Entrée existante mise à jour pour episodeId=" + episodeId);
        }

        // Needed for a newly created entry. For an existing one it re-stores the same object.
        episodeProgressMap.put(episodeId, episodeProgress);
    }

    /**
     * Text and star icon come from the same flag, so they always agree; without a favorite button
     * nothing happens.
     */
    public final void updateFavoriteButton(boolean isFavorite) {
        if (favoriteButton != null) {
            favoriteButton.setText(getString(isFavorite ?
                    R.string.btn_retirer_des_favoris : R.string.btn_ajouter_aux_favoris));
            favoriteButton.setIconResource(isFavorite ?
                    R.drawable.ic_star_filled : R.drawable.ic_star_empty);
        }
    }

    public final void displaySerieInfo() {
        Log.d("SerieDetailsActivity", "displaySerieInfo - Affichage infos textuelles pour: " + (serie != null ? serie.title : "null"));

        nameView.setText(serie.title);
        nameView.setSelected(true);

        // --- Synopsis ---
        String txtSummary = !TextUtils.isEmpty(summaryText) ? summaryText : serie.plot;
        if (!TextUtils.isEmpty(txtSummary)) {
            summaryView.setText(txtSummary);
        } else {
            summaryView.setText(getString(R.string.btn_resume_indisponible));
        }

        // --- Rating ---
        String txtRating = !TextUtils.isEmpty(ratingText) ? ratingText : serie.rating;
        if (!TextUtils.isEmpty(txtRating)) {
            try {
                // The 0–10 rating is halved for the five-star bar; for example "8.4" shows 4.2
                // stars and an "8.4" label. A value of 0 or less, or one that cannot be parsed,
                // hides both views.
                float numericRating = Float.parseFloat(txtRating);
                if (numericRating <= 0f) {
                    ratingBar.setVisibility(View.GONE);
                    ratingValueView.setVisibility(View.GONE);
                } else {
                    ratingBar.setRating(numericRating / 2f);
                    ratingValueView.setText(String.format(Locale.getDefault(), getString(R.string.text_note_format), numericRating));
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingValueView.setVisibility(View.VISIBLE);
                }
            } catch (NumberFormatException e) {
                ratingBar.setVisibility(View.GONE);
                ratingValueView.setVisibility(View.GONE);
            }
        } else {
            ratingBar.setVisibility(View.GONE);
            ratingValueView.setVisibility(View.GONE);
        }

        String txtDate = !TextUtils.isEmpty(releaseDateText) ? releaseDateText : serie.releaseDate;
        // A literal "null" string from the backend is treated as missing, just like an empty
        // value.
        if (!TextUtils.isEmpty(txtDate) && !"null".equalsIgnoreCase(txtDate)) {
            String formattedDate = formatAndDisplayDate(txtDate);
            releaseDateView.setText(formattedDate);
            releaseDateView.setVisibility(View.VISIBLE);
        } else {
            releaseDateView.setVisibility(View.GONE);
        }

        // Genres
        String genre = serie.genre;
        if (genre != null && !genre.isEmpty()) {
            genreView.setText(String.format(getString(R.string.text_genres_format), genre));
            genreView.setVisibility(View.VISIBLE);
        } else {
            genreView.setVisibility(View.GONE);
        }

        // Casting
        String cast = serie.cast;
        if (cast != null && !cast.isEmpty()) {
            String[] castArray = cast.split(",");
            StringBuilder formattedCast = new StringBuilder();
            // Only when there are more than three names are the first three kept; otherwise the
            // raw string is shown unchanged.
            if (castArray.length > 3) {
                formattedCast.append(castArray[0].trim()).append(", ").append(castArray[1].trim()).append(", ").append(castArray[2].trim());
            } else {
                formattedCast.append(cast);
            }
            castView.setText(String.format(getString(R.string.text_casting_format), formattedCast.toString()));
            castView.setVisibility(View.VISIBLE);
        } else {
            castView.setVisibility(View.GONE);
        }

        // Réalisateur
        String director = serie.director;
        if (director != null && !director.isEmpty()) {
            directorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_director, 0, 0, 0);
            directorView.setCompoundDrawablePadding(16);
            String directorFormatted = joinLimitedList(2, director); // max 2 réalisateurs
            directorView.setText(directorFormatted);
            directorView.setVisibility(View.VISIBLE);
        } else {
            directorView.setVisibility(View.GONE);
        }

        String genresValue = !TextUtils.isEmpty(genresText) ? genresText : serie.genre;
        if (genresValue != null && !genresValue.isEmpty() && !genresValue.equalsIgnoreCase("null") && !genresValue.equals("[]")) {
            genreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_genre, 0, 0, 0);
            genreView.setCompoundDrawablePadding(16);

            String genresFormatted = joinLimitedList(3, genresValue); // max 3 genres
            genreView.setText(genresFormatted);
            genreView.setVisibility(View.VISIBLE);
        } else {
            genreView.setVisibility(View.GONE);
        }

        String castValue = !TextUtils.isEmpty(castText) ? castText : serie.cast;
        if (castValue != null && !castValue.isEmpty() && !castValue.equalsIgnoreCase("null") && !castValue.equals("[]")) {
            castView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_people, 0, 0, 0);
            castView.setCompoundDrawablePadding(16);
            String castFormatted = joinLimitedList(3, castValue); // max 3 acteurs
            castView.setText(castFormatted);
            castView.setVisibility(View.VISIBLE);
        } else {
            castView.setVisibility(View.GONE);
        }

        String directorValue = !TextUtils.isEmpty(directorText) ? directorText : serie.director;
        if (directorValue != null && !directorValue.isEmpty() && !directorValue.equalsIgnoreCase("null") && !directorValue.equals("[]")) {
            directorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_director, 0, 0, 0);
            directorView.setCompoundDrawablePadding(16);
            String directorFormatted = joinLimitedList(2, directorValue); // max 2 réalisateurs
            directorView.setText(directorFormatted);
            directorView.setVisibility(View.VISIBLE);
        } else {
            directorView.setVisibility(View.GONE);
        }
    }

    /**
     * For example, "2021-03-15" becomes "15/03/2021". A value already written as dd/MM/yyyy is
     * parsed and reformatted in the same pattern, and anything else is returned as given.
     */
    private String formatAndDisplayDate(String apiDate) {
        if (apiDate == null || apiDate.isEmpty()) return "";
        Log.v("SerieDetailsActivity", "formatAndDisplayDate - Tentative formatage pour: '" + apiDate + "'");
        String formattedDate = "";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = inputFormat.parse(apiDate);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            formattedDate = outputFormat.format(date);
        } catch (ParseException e) {
            try {
                SimpleDateFormat alternativeFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date date = alternativeFormat.parse(apiDate);
                formattedDate = alternativeFormat.format(date);
            } catch (ParseException ignored) {
                formattedDate = apiDate;
            }
        }
        Log.v("SerieDetailsActivity", "formatAndDisplayDate - Résultat: '" + formattedDate + "'");
        return formattedDate;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // TRANSITION: transition d'entrée différée
        postponeEnterTransition();
        postDelayHandler.postDelayed(new SerieDetailsTask(this, 0), 0L);
        // TRANSITION SHARED: Activity transitions
        getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setEnterTransition(new Fade().setDuration(300));
        getWindow().setExitTransition(new Fade().setDuration(300));
        super.onCreate(savedInstanceState);
        System.currentTimeMillis();
        Log.d("SerieDetailsActivity", "[PERF Serie] onCreate START");

        setContentView(R.layout.serie_details_screen);

        SessionManager2 sessionManager2 = SessionManager2.getInstance(this);
        Intent intent = getIntent();

        // --- RÉCUPÉRATION DES IDS ---
        // On lit et on assigne directement aux variables de classe (userId et playlistId)
        userId = intent.getLongExtra("userId", -1);
        playlistId = intent.getLongExtra("playlistId", -1);

        // S'il est toujours invalide, on essaie de récupérer depuis la session
        if (userId == -1) {
            userId = sessionManager2.getUserId();
        }
        if (playlistId == -1) {
            playlistId = sessionManager2.getPlaylistId();
        }

        Log.d("SerieDetailsActivity", "onCreate - IDs finaux utilisés: User=" + userId + ", Playlist=" + playlistId);

        if (userId == -1 || playlistId == -1) {
            Toast.makeText(this, getString(R.string.toast_erreur_de_session), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        database = AppDatabase.getInstance(getApplicationContext());
        TmdbApi.init(this);
        // Affiche l'écran de chargement
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        loadingView = LayoutInflater.from(this).inflate(R.layout.loading_screen, root, false);
        root.addView(loadingView);

        // Série transmise par l'Intent
        serie = getIntent().getParcelableExtra("selected_serie");

        if (serie == null) {
            // Si l'objet est manquant, une erreur critique s'est produite.
            Toast.makeText(this, getString(R.string.str0ad2), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Log.d("SerieDetailsActivity", "onCreate - Données SerieInfo reçues: Réalisateur="
                + (serie.director != null ? "'" + serie.director + "'" : "null")
                + ", Acteurs=" + (serie.cast != null ? "'" + serie.cast + "'" : "null"));

        this.serieId = serie.id;

        backdropView = findViewById(R.id.ivBackdrop);
        logoView = findViewById(R.id.ivSerieTitleLogo);
        nameView = findViewById(R.id.tvSerieName);
        summaryView = findViewById(R.id.tvSerieSummary);
        releaseDateView = findViewById(R.id.tvReleaseDate);
        ratingBar = findViewById(R.id.tvRating);
        ratingValueView = findViewById(R.id.tvRatingValue);
        genreView = findViewById(R.id.tvSerieGenre);
        castView = findViewById(R.id.tvCast);
        directorView = findViewById(R.id.tvDirector);
        favoriteButton = findViewById(R.id.btnFavorite);
        watchTrailerButton = findViewById(R.id.btnWatchTrailer);

        // ScrollView principal
        detailsScrollView = findViewById(R.id.serieDetailsScrollView);

        seasonRecyclerView = findViewById(R.id.rvSeasonEpisodes);
        episodesRecyclerView = findViewById(R.id.rvEpisodes);

        if (seasonRecyclerView != null) {
            seasonRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }

        // The global focus listener is only registered when both views it involves exist;
        // onDestroy removes it if set.
        if (episodesRecyclerView != null && detailsScrollView != null) {
            // Créer l'instance de notre listener personnalisé
            focusListener = new GlobalFocusListener(this, 3);
            // On enregistre ce listener sur toute la window
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("episode_progress_updated"));

        if (summaryView != null) {
            summaryView.setFocusable(true);
            summaryView.setFocusableInTouchMode(true);
            summaryView.setClickable(true);
            summaryView.setOnClickListener(new ActionClickListener(this, 0));
        }

        LinearLayout btnContainer = findViewById(R.id.btnContainer);

        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(new ActionClickListener(this, 1));
        }

        // With a series present, the trailer button is shown and the button row's weight sum
        // becomes 3 to fit the extra button.
        if (watchTrailerButton != null && serie != null) {
            watchTrailerButton.setVisibility(View.VISIBLE);
            watchTrailerButton.setOnClickListener(new ActionClickListener(this, 2));

            if (btnContainer != null) {
                btnContainer.setWeightSum(3);
            }
        }

        // Affichage initial immédiat avec les données de l'Intent

        Log.d("SerieDetailsActivity", "[PERF Serie] Affichage initial UI START (avec données Intent)");

        // Nom de transition pour l'image
        String transitionName = "poster_serie_" + serieId;
        if (backdropView != null) {
            backdropView.setTransitionName(transitionName);
        }

        // Affichage immédiat du nom
        if (serie.title != null) {
            nameView.setText(serie.title);
            nameView.setSelected(true); // Active le défilement du texte
        }
        // tmdbId depuis l'Intent, sinon depuis le cache des séries
        tmdbId = extractTmdbIdFromIntent(getIntent());
        if (TextUtils.isEmpty(tmdbId)) {
            tmdbId = extractTmdbIdFromCache(serieId);
        }
        tmdbAvailable = TmdbApi.isAvailable() && !TextUtils.isEmpty(tmdbId);

        // Affichage initial des informations (Rating, Résumé, Cast, etc.)
        long startDisplaySerieInfo = System.currentTimeMillis();
        displaySerieInfo();

        // TMDB: les infos restent masquées jusqu'à la fin du chargement TMDB
        if (tmdbAvailable) {
            setViewAlpha(summaryView, 0f);
            if (summaryView != null) {
                summaryView.setClickable(false);
                summaryView.setFocusable(false);
                summaryView.setFocusableInTouchMode(false);
            }

            View infoLine = (releaseDateView != null) ? (View) releaseDateView.getParent() : null;
            setViewAlpha(infoLine, 0f);
            setViewAlpha(ratingBar, 0f);
            setViewAlpha(ratingValueView, 0f);

            setViewAlpha(genreView, 0f);
            setViewAlpha(castView, 0f);
            setViewAlpha(directorView, 0f);
        }
        long endDisplaySerieInfo = System.currentTimeMillis();
        Log.d("SerieDetailsActivity", "[PERF Serie] displaySerieInfo (données Intent): " + (endDisplaySerieInfo - startDisplaySerieInfo) + " ms");

        // Nettoyage des URL d'images
        String rawPosterUrl = serie.cover;
        String rawBackdropUrl = serie.backdropPath;

        String cleanPoster = cleanImageUrl(rawPosterUrl);
        String cleanBackdrop = cleanImageUrl(rawBackdropUrl);

        this.backdropUrl = cleanBackdrop;

        Log.d("SerieDetailsActivity", "URLs après nettoyage - Backdrop: " + cleanBackdrop + ", Poster: " + cleanPoster);

        // Chargement de l'image (priorité au backdrop TMDb)
        boolean tmdbHasOriginal = !TextUtils.isEmpty(cleanBackdrop) && cleanBackdrop.contains("image.tmdb.org/t/p/");
        if (tmdbAvailable && !tmdbHasOriginal) {
            if (!TextUtils.isEmpty(cleanPoster)) {
                loadPosterImage(cleanPoster, transitionName);
            } else {

                startPostponedTransitionOnce();
            }
        } else if (!TextUtils.isEmpty(cleanBackdrop) && !"[]".equals(cleanBackdrop)) {
            loadBackdropImage(cleanBackdrop);
        } else if (!TextUtils.isEmpty(cleanPoster)) {
            loadPosterImage(cleanPoster, transitionName);
        } else {
            ImageView bv = backdropView;
            if (bv != null) {
                bv.setVisibility(View.GONE);
                startPostponedTransitionOnce();
            }
        }
        // On retire l'écran de chargement
        if (!loadingOverlayRemoved && loadingView != null) {
            ViewGroup parent = (ViewGroup) loadingView.getParent();
            if (parent != null) parent.removeView(loadingView);
            loadingOverlayRemoved = true;
            loadingView = null;
        }
        Log.d("SerieDetailsActivity", "[PERF Serie] Affichage initial UI terminé.");

        // Bouton Commencer/Reprendre via la base locale
        setupStartResumeButtonFast();

        // TMDB enrichment (logo, backdrop, textes) - async, non bloquant
        loadTmdbImages();

        // Chargement asynchrone des épisodes et de la progression
        Log.d("SerieDetailsActivity", "[PERF Serie] Lancement loadEpisodesAndProgressAsync avec UserID=" + userId + " PlaylistID=" + playlistId);
        loadEpisodesAndProgressAsync();

        // Enregistrement du receveur de progression
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("episode_progress_updated"));

        // Est-ce que c'est un favori ?
        if (serie != null) {
            // The favorite state is read asynchronously; the consumer receives the answer for this
            // series id.
            FavoriteRepository.getInstance(this).isFavorite(serie.id, new SerieDetailsConsumer(this, 0));
        }

    }

    public final void openTrailer(String urlYoutube) {
        Log.d("SerieDetailsActivity", "Tentative de lecture de la bande-annonce pour la série. URL: " + urlYoutube);
        long startTime = System.currentTimeMillis();
        String youtubeVideoId = null;

        if (urlYoutube != null && !urlYoutube.isEmpty()) {
            try {
                // Sans motif reconnu, la valeur est utilisée telle quelle comme ID
                String sub = urlYoutube;
                // A watch URL with "v=abc123&t=5" yields "abc123", and a short youtu.be link
                // yields the part after the slash. Any other text is used as the id unchanged.
                if (urlYoutube.contains("v=")) {
                    sub = urlYoutube.split("v=")[1];
                    int ampersandPosition = sub.indexOf('&');
                    if (ampersandPosition != -1) sub = sub.substring(0, ampersandPosition);
                } else if (urlYoutube.contains("youtu.be/")) {
                    sub = urlYoutube.split("youtu.be/")[1];
                }
                Log.d("SerieDetailsActivity", "[TIMER] extractYouTubeId SUCCESS: " + (System.currentTimeMillis() - startTime) + "ms");
                youtubeVideoId = sub;
            } catch (Exception e) {
                Log.d("SerieDetailsActivity", "[TIMER] extractYouTubeId FAILED: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }

        // The same flags go on every launch: the trailer opens as a new task with no history
        // entry.
        final int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        try {
            // The app intent is tried only if a handler resolves for it; otherwise the browser
            // watch page is opened. Without an id, a search by series name, then by title, is
            // used.
            if (youtubeVideoId != null && !youtubeVideoId.isEmpty()) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeVideoId));
                appIntent.setPackage("com.google.android.youtube");
                appIntent.addFlags(flags);
                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId));
                    browserIntent.addFlags(flags);
                    startActivity(browserIntent);
                }
            } else {
                String searchTitle = "";
                if (serie != null) {
                    if (serie.name != null && !serie.name.isEmpty()) searchTitle = serie.name;
                    else if (serie.title != null && !serie.title.isEmpty()) searchTitle = serie.title;
                }
                if (!searchTitle.isEmpty()) {
                    Log.d("SerieDetailsActivity", "Aucun ID de trailer, recherche de '" + searchTitle + " trailer' sur YouTube.");
                    Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
                    searchIntent.setPackage("com.google.android.youtube");
                    String trailerText = getString(R.string.search_trailer);
                    searchIntent.putExtra("query", searchTitle + " " + trailerText);
                    searchIntent.addFlags(flags);
                    if (searchIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(searchIntent);
                    } else {
                        String query = Uri.encode(searchTitle + " " + trailerText);
                        Intent webSearchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + query));
                        webSearchIntent.addFlags(flags);
                        startActivity(webSearchIntent);
                    }
                } else {
                    Log.w("SerieDetailsActivity", "Impossible de lancer la recherche de bande-annonce car le nom de la série est manquant.");
                }
            }
        } catch (ActivityNotFoundException ex) {
            Log.e("SerieDetailsActivity", "Impossible de lancer YouTube.", ex);
            Toast.makeText(this, getString(R.string.toast_youtube_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (summaryView != null) {
            if (summaryScrolling) {
                summaryView.saveScrollPosition();
            } else {
                // Force le retour en haut visuellement
                summaryView.scrollTo(0, 0);
                summaryView.updateScrollingState();
            }
        }

        Log.d("SerieDetailsActivity", "onResume - Appel à refreshStartResumeButton");

        // Recomputed on every resume, so progress that changed while the screen was hidden is
        // reflected on the button.
        refreshStartResumeButton();

        if (episodesMap == null) {
            loadEpisodesAndProgressAsync();
            LocalBroadcastManager.getInstance(this);
        }
    }

    /**
     * Picks the in-memory path when episodes are loaded and the database-only path otherwise.
     */
    private void refreshStartResumeButton() {
        if (episodesMap != null && !episodesMap.isEmpty()) {
            setupStartResumeButton();
        } else {
            setupStartResumeButtonFast();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (summaryView != null) {
            summaryView.saveScrollPosition();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (serie != null) {
            // Existing observers are removed first, so repeated onStart calls do not stack several
            // observers on the same LiveData.
            FavoriteRepository.getInstance(this).serieFavoriteState.removeObservers(this);
            FavoriteRepository.getInstance(this).serieFavoriteState.observe(this, new LiveDataObserver(this, 6));
        }

    }

    /**
     * Fetches TMDB data for one season that exists in episodesMap. It needs a tmdbId, resolving it
     * from the Intent or the cache if the field is empty.
     */
    public final void loadTmdbSeasonData(int seasonNum) {
        if (serie == null || isFinishing() || isDestroyed()) return;
        if (!TmdbApi.isAvailable()) return;
        if (episodesMap == null || episodesMap.isEmpty()) return;
        if (!episodesMap.containsKey(seasonNum)) return;

        if (TextUtils.isEmpty(tmdbId)) {
            tmdbId = extractTmdbIdFromIntent(getIntent());
        }
        if (TextUtils.isEmpty(tmdbId)) {
            tmdbId = extractTmdbIdFromCache(serieId);
        }
        if (TextUtils.isEmpty(tmdbId)) return;

        // Saison déjà chargée ?
        ApiResponse existing = (ApiResponse) seasonLoadStates.get(seasonNum);
        if (existing != null && !existing.episodes.isEmpty()) return;
        // Éviter les appels en double
        if (seasonsLoading.contains(seasonNum)) return;
        seasonsLoading.add(seasonNum);

        final String lang = Locale.getDefault().toLanguageTag();
        // Runs on the two-thread fetchExecutor, separate from the series executor. The completion
        // handler is given the season number whether the request succeeds or fails.
        CompletableFuture
                .supplyAsync(new TmdbSeasonSupplier(this, seasonNum, lang), fetchExecutor)
                .thenAccept(new SerieDetailsConsumer(this, 1))
                .exceptionally(new LoadErrorHandler(this, seasonNum, 0))
                .whenComplete(new LoadCompletionHandler(this, seasonNum));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // On désenregistre le Receiver pour éviter les fuites de mémoire.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);

        if (focusListener != null) {
            final ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnGlobalFocusChangeListener(focusListener);
            }
            focusListener = null;
        }

        // TRANSITION: Clean pending callbacks/executors
        postDelayHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts in-flight season fetches, while shutdown lets tasks already
        // queued on the series executor finish.
        if (fetchExecutor != null) fetchExecutor.shutdownNow();
        executor.shutdown();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only a held Back key, with a repeat count of at least 1, opens the exit dialog; a single
        // press goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 1) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
            TextView tvExitTitle = dialogView.findViewById(R.id.tvExitTitle);
            TextView tvExitMessage = dialogView.findViewById(R.id.tvExitMessage);
            Button btnCancel = dialogView.findViewById(R.id.btnCancel);
            Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setView(dialogView);
            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            if (btnCancel != null) {
                btnCancel.setOnClickListener(new DismissClickListener(dialog, 7));
            }
            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(new DispatchClickListener(this, dialog, 13));
            }

            dialog.show();
            // Focus goes to Confirm so a remote control can act on the dialog at once.
            if (btnConfirm != null) btnConfirm.requestFocus();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Données TMDB par saison et saisons en cours de chargement
    public final HashMap seasonLoadStates = new HashMap();
    public final HashSet seasonsLoading = new HashSet();

    /**
     * Scrolls the list to position and focuses that row once it is laid out (androidx.activity.o_2
     * kind 13, after the episode list is refreshed); attempt counts the retries, at most three.
     */
    public final void scrollAndFocus(RecyclerView recycler, int position, int attempt) {
        if (recycler == null || position < 0) return;
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }
        // If the row is not bound yet, the list scrolls to it and checks again after the next
        // layout pass.
        recycler.scrollToPosition(position);
        if (attempt < 3) recycler.post(() -> scrollAndFocus(recycler, position, attempt + 1));
    }

    // Pool de 2 threads pour le chargement des saisons TMDB
    public final ExecutorService fetchExecutor = Executors.newFixedThreadPool(2);

    public int lastSelectedSeason = -1;

}
