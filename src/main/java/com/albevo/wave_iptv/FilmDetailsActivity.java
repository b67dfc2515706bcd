/*
 * Shows the details screen for one film from an IPTV playlist: it reads the film and its ids from
 * the launching Intent, draws the poster, backdrop and text fields, and then refines them with
 * data from TMDB or from the provider's VOD API. onCreate drives the flow. It binds the views,
 * merges the parceled FilmEntity through applyFilmEntity, and either shows the provider fields at
 * once or hides them until a TMDB result arrives. Background work runs on a four-thread executor,
 * and helper callbacks built with this activity and an integer selector read and write its public
 * fields. Images load through Glide in one of two layouts: a poster over a blurred background, or
 * a full-width TMDB backdrop with no poster.
 */
package com.albevo.wave_iptv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.button.MaterialButton;
import com.oscar.flix.R;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

import app.customgroups.ButtonFocusRunnable;
import app.customgroups.DismissClickListener;
import app.customgroups.MultiClickListener;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;

import app.net.ApiCredentials;
import app.net.TmdbApi;

import app.ui.ErrorHandlerFunction;
import app.ui.FilmActionRunnable;
import ui.FilmDetailsClickListener;
import ui.FilmDetailsCompletion;
import ui.FilmDetailsConsumer;
import ui.FilmDetailsErrorHandler;
import app.ui.FilmDetailsLoader;
import app.ui.FilmDetailsTask;
import app.ui.FlagPair;
import ui.ImageLoadListener;
import app.ui.MediaDetailsLoader;
import app.ui.ResultMapper;
import app.ui.UiTask;

import app.util.BitmapCache;
import util.PosterTransformation;
import app.util.AppUtils;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


/**
 * The many public fields are shared state that the helper task, listener and consumer classes read
 * and write through the activity reference they are constructed with.
 */
public class FilmDetailsActivity extends BaseActivity {

    private static final String TAG = "FilmDetailsActivity";

    /**
     * Film parceled in the Intent as selected_film. When it is null, onCreate finishes the screen,
     * and most methods here return early.
     */
    public FilmEntity film;
    /**
     * -1 marks a missing id. onCreate finishes when either stays -1, and onResume and
     * onActivityResult skip progress work in that case.
     */
    public long userId = -1L, playlistId = -1L;
    public AppDatabase database;
    /**
     * Provider credentials. getIdApi builds them lazily from Intent extras and caches them here,
     * and loadFilmFromServer also stores the instance it is given.
     */
    public ApiCredentials idApi;

    public View loadingView;

    public ImageView posterImage, backgroundImage;
    public ImageView titleLogoImage;
    public View posterCard, gradientOverlay;
    public TextView titleView;
    public ViewGroup filmInfoContainer;
    public TextView releaseDateView, genresView, directorView, castView, durationView;
    public RatingBar ratingBar;
    public AutoScrollTextView summaryView;
    public MaterialButton favoriteButton, trailerButton, watchButton;

    /**
     * When true, onResume keeps the summary's scroll position instead of resetting it to the top.
     */
    public boolean summaryScrolling = false;
    /**
     * Current favourite state. It drives updateFavoriteButton and is returned to the caller by
     * setResultWithFilm.
     */
    public boolean favorite = false;

    public Handler mainHandler;
    /**
     * Placeholder for poster loads. It holds the cached thumbnail when one was found, otherwise
     * whatever the poster view already showed, and it is cleared when there is no poster URL.
     */
    public Drawable fallbackDrawable;

    /**
     * backdropUrl is the URL chosen by applyFilmEntity. backdropUrlExtra and logoUrl come from the
     * Intent, and logoUrl also serves as a poster and backdrop fallback.
     */
    public String backdropUrl, backdropUrlExtra, logoUrl;
    public String posterUrl;
    /**
     * Trailer reference copied from the film's trailerUrl on each applyFilmEntity call.
     */
    public String sourceId;
    /**
     * TMDB values win over the provider's values whenever they are not blank; applyFilmEntity
     * performs that choice.
     */
    public String tmdbId, tmdbSummary, tmdbBackdropUrl, tmdbLogoUrl;
    public String tmdbRating, tmdbReleaseDate, tmdbGenres, tmdbDirector, tmdbCast, tmdbDuration;
    /**
     * Merged values that are actually displayed, recomputed by every applyFilmEntity call.
     */
    public String summary, rating, releaseDate, genres, director, cast, duration;
    public String filmTitle, filmSubtitle;

    public ExecutorService executor;
    /**
     * Set before a provider request starts; loadFilmFromServer and fetchMissingDetails return
     * early while it is true. It is volatile so that writes made on other threads become visible.
     */
    public volatile boolean fetchInProgress = false;
    /**
     * True only when TmdbApi is available and the Intent carried a TMDB id. It decides in onCreate
     * whether the provider details are hidden until TMDB answers.
     */
    public boolean hasTmdbId = false;
    /**
     * Set when the TMDB request is issued; while it is true, fetchTmdbDetails starts no further
     * request.
     */
    public volatile boolean tmdbRequested = false;
    /**
     * Id of the last TMDB request issued; a later call with the same id returns without a request.
     */
    public String loadedTmdbId;
    /**
     * Limits the provider fallback for a film without a TMDB id to a single attempt per activity.
     */
    public boolean tmdbFallbackRequested = false;

    /**
     * Captured once in onCreate from the inflated layout and -1 until then, so that
     * setPosterLayoutMode can restore them after collapsing the poster.
     */
    public int posterWidth = -1;
    public int infoMarginStart = -1;

    /**
     * Selectors passed to FilmDetailsTask on the executor: the first from the no-TMDB-id fallback
     * in fetchTmdbDetails, the second from fetchMissingDetails.
     */
    private static final int COL_TMDB_FALLBACK = 11;
    private static final int COL_LOAD_TMDB = 12;

    /**
     * Main-thread handler that holds the task posted at the start of onCreate.
     * startEnterTransitionOnce and onDestroy clear all of its callbacks.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes startPostponedEnterTransition run once only, however many loading paths reach
     * startEnterTransitionOnce.
     */
    public boolean enterTransitionStarted = false;
    /**
     * Set in onCreate while the provider details stay hidden for TMDB. pendingDisplay lets a TMDB
     * failure show them (FilmDetailsTask 6); pendingTmdbRefresh makes the TMDB result redraw them.
     */
    public boolean pendingDisplay = false, pendingTmdbRefresh = false;

    /** After a TMDB failure: the provider details are shown in the poster layout. */
    public final void onDetailsDisplayed() {
        // Clearing this flag keeps a late TMDB result from redrawing details that are already on
        // screen.
        pendingTmdbRefresh = false;
        // Without a TMDB backdrop, the backdrop layout that onCreate set has nothing to show. It
        // is reverted to the poster layout with the faded background.
        if (TextUtils.isEmpty(tmdbBackdropUrl)) {
            setPosterLayoutMode(true);
            setBackdropDimmed(false);
        }
    }

    /**
     * Returns null when server, user or password is null or empty, or when the ApiCredentials
     * constructor throws, so callers only need a null check.
     */
    public static ApiCredentials createIdApi(String server, String user, String pass) {
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) return null;
        try {
            return new ApiCredentials(server, user, pass);
        } catch (Exception ex) {
            Log.w(TAG, "createIdApi: impossible d'instancier IdAPI", ex);
            return null;
        }
    }

    /**
     * Search order: string extras tmdb_id, tmdbId and tmdb; then those keys as strings and then as
     * ints in the nested data bundle; then int extras; then long extras. Numeric extras do not
     * come back from the string lookups, which is why the numeric passes exist. Example: with only
     * an int extra tmdb_id = 550, the result is "550".
     */
    public static String getTmdbId(Intent intent) {
        if (intent == null) return null;

        String id = intent.getStringExtra("tmdb_id");
        if (TextUtils.isEmpty(id)) id = intent.getStringExtra("tmdbId");
        if (TextUtils.isEmpty(id)) id = intent.getStringExtra("tmdb");

        if (TextUtils.isEmpty(id)) {
            Bundle data = intent.getBundleExtra("data");
            if (data != null) {
                id = data.getString("tmdb_id");
                if (TextUtils.isEmpty(id)) id = data.getString("tmdbId");
                if (TextUtils.isEmpty(id)) id = data.getString("tmdb");
                if (TextUtils.isEmpty(id)) {
                    // Zero or negative numbers count as absent, so a key stored as 0 falls through
                    // to the next key.
                    int tmdbInt = data.getInt("tmdb_id", 0);
                    if (tmdbInt <= 0) tmdbInt = data.getInt("tmdbId", 0);
                    if (tmdbInt <= 0) tmdbInt = data.getInt("tmdb", 0);
                    if (tmdbInt > 0) id = String.valueOf(tmdbInt);
                }
            }
        }

        if (TextUtils.isEmpty(id)) {
            int tmdbInt = intent.getIntExtra("tmdb_id", 0);
            if (tmdbInt <= 0) tmdbInt = intent.getIntExtra("tmdbId", 0);
            if (tmdbInt <= 0) tmdbInt = intent.getIntExtra("tmdb", 0);
            if (tmdbInt > 0) id = String.valueOf(tmdbInt);
        }

        if (TextUtils.isEmpty(id)) {
            long tmdbLong = intent.getLongExtra("tmdb_id", 0L);
            if (tmdbLong <= 0L) tmdbLong = intent.getLongExtra("tmdbId", 0L);
            if (tmdbLong <= 0L) tmdbLong = intent.getLongExtra("tmdb", 0L);
            if (tmdbLong > 0L) id = String.valueOf(tmdbLong);
        }

        // An id made only of whitespace is trimmed to empty and reported as null.
        if (TextUtils.isEmpty(id)) return null;
        id = id.trim();
        return id.isEmpty() ? null : id;
    }

    // Formate une durée en minutes au format hh:mm:00
    public static String formatMinutes(int minutes) {
        // Negative minutes are clamped to 0, and hours are not capped. Examples: 135 gives
        // 02:15:00, -5 gives 00:00:00 and 6000 gives 100:00:00.
        int total = Math.max(0, minutes);
        return String.format(Locale.US, "%02d:%02d:00", total / 60, total % 60);
    }

    /**
     * true shows the poster card at its captured width and the info block at its captured start
     * margin. false hides the poster, squeezes it to 1 px and sets the info margin to 0, so the
     * text spans the backdrop.
     */
    public final void setPosterLayoutMode(boolean showPoster) {
        if (posterCard != null) {
            posterCard.setVisibility(showPoster ? View.VISIBLE : View.INVISIBLE);

            ViewGroup.LayoutParams lp = posterCard.getLayoutParams();
            if (lp != null) {
                if (showPoster) {
                    // Only a positive captured width is restored, so a captured match_parent or
                    // wrap_content value leaves the current width untouched.
                    if (posterWidth > 0) lp.width = posterWidth;
                } else {
                    // Largeur minimale quand l'affiche est masquée
                    lp.width = 1;
                }
                // Reassigning the params requests the layout pass that applies the new width.
                posterCard.setLayoutParams(lp);
            }
        }

        if (filmInfoContainer != null) {
            ViewGroup.LayoutParams lp = filmInfoContainer.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                if (showPoster) {
                    // A start margin of 0 is a valid captured value, which is why the check is >=
                    // 0 here while the width check is > 0.
                    if (infoMarginStart >= 0) mlp.setMarginStart(infoMarginStart);
                } else {
                    mlp.setMarginStart(0);
                }
                filmInfoContainer.setLayoutParams(mlp);
            }
        }
    }

    /**
     * true shows the background image at full opacity under the dark gradient, which is used for a
     * TMDB backdrop. false fades it to 60% under the lighter gradient, which is used behind the
     * poster.
     */
    public final void setBackdropDimmed(boolean active) {
        if (backgroundImage != null) backgroundImage.setAlpha(active ? 1.0f : 0.6f);
        if (gradientOverlay != null)
            gradientOverlay.setBackgroundResource(active ? R.drawable.dark_gradient_overlay
                    : R.drawable.gradient_background_overlay);
    }

    // Applique les données de FilmEntity et indique si l'affiche ou le fond ont changé
    public final FlagPair applyFilmEntity(FilmEntity filmData) {
        // The previous URLs are kept so that the returned FlagPair tells callers whether the
        // poster or the backdrop needs reloading.
        String previousPosterUrl = posterUrl;
        String previousBackdropUrl = backdropUrl;

        // A provider or Intent backdrop that already points at the TMDB image path is adopted as
        // the TMDB backdrop. It then wins the selection below and leads loadBackdrop to the
        // full-width layout.
        if (TextUtils.isEmpty(tmdbBackdropUrl)) {
            String tmdbCandidate = !TextUtils.isEmpty(filmData.backdropUrl) ? filmData.backdropUrl : backdropUrlExtra;
            if (!TextUtils.isEmpty(tmdbCandidate) && tmdbCandidate.contains("image.tmdb.org/t/p/")) {
                tmdbBackdropUrl = tmdbCandidate;
            }
        }

        filmTitle = filmData.title;
        filmSubtitle = filmData.originalName;
        // Each field takes the non-blank TMDB value, otherwise the provider's value, which may
        // itself be null or blank.
        summary = !isBlankText(tmdbSummary) ? tmdbSummary : filmData.plot;
        rating = !isBlankText(tmdbRating) ? tmdbRating : filmData.rating;
        genres = !isBlankText(tmdbGenres) ? tmdbGenres : filmData.genre;
        releaseDate = !isBlankText(tmdbReleaseDate) ? tmdbReleaseDate : filmData.releaseDate;
        director = !isBlankText(tmdbDirector) ? tmdbDirector : filmData.director;
        cast = !isBlankText(tmdbCast) ? tmdbCast : filmData.cast;
        duration = !isBlankText(tmdbDuration) ? tmdbDuration : filmData.duration;
        sourceId = filmData.trailerUrl;

        if (titleView != null) {
            titleView.setText(filmTitle);
            titleView.setSelected(true);
        }

        // The poster falls back to the Intent logo URL. With neither, posterUrl becomes null and
        // loadPosterBackground clears the poster view.
        posterUrl = !isBlankText(filmData.posterUrl) ? filmData.posterUrl : (!isBlankText(logoUrl) ? logoUrl : null);

        // Backdrop priority: TMDB backdrop, provider backdrop, Intent backdrop, poster, then logo.
        // Example: with no backdrops, a blank poster and logo L, the backdrop becomes L.
        if (!isBlankText(tmdbBackdropUrl)) {
            backdropUrl = tmdbBackdropUrl;
        } else if (!isBlankText(filmData.backdropUrl)) {
            backdropUrl = filmData.backdropUrl;
        } else if (!isBlankText(backdropUrlExtra)) {
            backdropUrl = backdropUrlExtra;
        } else {
            String fallback = !isBlankText(filmData.posterUrl) ? filmData.posterUrl :
                    (!isBlankText(logoUrl) ? logoUrl : null);
            // fallback already equals the logo when the poster is blank. This branch therefore
            // only matters when both are blank, and backdropUrl then takes logoUrl as it is, null
            // or blank.
            backdropUrl = !isBlankText(fallback) ? fallback : logoUrl;
        }

        // TextUtils.equals treats two nulls as equal, so a film that never had a poster reports no
        // change.
        boolean posterChanged = !TextUtils.equals(previousPosterUrl, posterUrl);
        boolean backdropChanged = !TextUtils.equals(previousBackdropUrl, backdropUrl);

        return new FlagPair(posterChanged, backdropChanged);
    }

    /**
     * Null, empty and whitespace-only strings all count as blank. The TextUtils.isEmpty checks
     * elsewhere in this class treat whitespace as content.
     */
    public static boolean isBlankText(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Shows exactly one of the logo image and the text title, and does nothing unless both views
     * exist.
     */
    public static void setLogoOrTitleVisible(FilmDetailsActivity activity, boolean showLogo) {
        if (activity.titleLogoImage == null || activity.titleView == null) return;

        // Animer le changement de layout
        if (activity.filmInfoContainer != null) {
            // beginDelayedTransition must run before the visibility changes below so that they
            // animate together over 220 ms.
            TransitionSet ts = new AutoTransition();
            ts.setDuration(220);
            ts.setOrdering(TransitionSet.ORDERING_TOGETHER);
            TransitionManager.beginDelayedTransition(activity.filmInfoContainer, ts);
        }

        if (showLogo) {
            activity.titleLogoImage.setVisibility(View.VISIBLE);
            activity.titleView.setVisibility(View.GONE);
        } else {
            activity.titleLogoImage.setVisibility(View.GONE);
            activity.titleView.setVisibility(View.VISIBLE);
            // Alpha is forced back to 1 so that the title is fully visible whatever alpha it had
            // before.
            activity.titleView.setAlpha(1f);
        }
    }

    /**
     * Constant 0, used as a loop and substring start and as the selector argument for
     * FilmDetailsLoader and MediaDetailsLoader.
     */
    public static final int ZERO_INDEX = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The enter transition waits until something is ready to show; startEnterTransitionOnce
        // releases it.
        postponeEnterTransition();

        // This posted task cannot run before onCreate returns, and every path through onCreate
        // that reaches startEnterTransitionOnce clears uiHandler. In practice it runs only when
        // onCreate finishes early, for example on invalid Intent data.
        uiHandler.postDelayed(new FilmDetailsTask(this, 3), 0L);

        // The window feature has to be requested before super.onCreate and setContentView install
        // the content, because requestFeature throws once content exists.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setEnterTransition(new Fade().setDuration(300));
        getWindow().setExitTransition(new Fade().setDuration(300));

        super.onCreate(savedInstanceState);
        long tStart = System.currentTimeMillis();
        Log.d(TAG, "[PERF] onCreate START");

        setContentView(R.layout.film_details_screen);

        // Initialiser l'écran de chargement
        ViewGroup root = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The loading overlay is inflated with the content root for its layout params and added on
        // top of the screen. It is removed as soon as the initial UI is filled in.
        loadingView = inflater.inflate(R.layout.loading_screen, root, false);
        root.addView(loadingView);

        View[] views = new View[3];
        // UiTask 12 runs on the main thread after onCreate returns and receives an empty
        // three-slot array.
        new Handler(Looper.getMainLooper()).post(new UiTask(this, views, 12));

        // Shared pool of four threads for database, TMDB, progress and display helper tasks;
        // onDestroy shuts it down.
        executor = Executors.newFixedThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());
        database = AppDatabase.getInstance(this);
        // TmdbApi is initialised here because TmdbApi.isAvailable is read further down.
        TmdbApi.init(this);

        // Initialisation des vues
        posterImage = findViewById(R.id.ivFilmPoster);
        backgroundImage = findViewById(R.id.ivBackgroundPoster);
        titleLogoImage = findViewById(R.id.ivFilmTitleLogo);
        posterCard = findViewById(R.id.posterCard);
        gradientOverlay = findViewById(R.id.gradientOverlay);
        titleView = findViewById(R.id.tvFilmTitle);
        filmInfoContainer = findViewById(R.id.filmInfoContainer);
        releaseDateView = findViewById(R.id.tvReleaseDate);
        ratingBar = findViewById(R.id.tvFilmNote);
        genresView = findViewById(R.id.tvGenres);
        directorView = findViewById(R.id.tvDirector);
        castView = findViewById(R.id.tvCast);
        summaryView = findViewById(R.id.tvSummary);
        durationView = findViewById(R.id.tvFilmDuration);
        favoriteButton = findViewById(R.id.btnFavorite);
        trailerButton = findViewById(R.id.btnWatchTrailer);
        watchButton = findViewById(R.id.btnWatchMovie);

        // The screen starts with the text title, and only setLogoOrTitleVisible swaps in the logo.
        if (titleLogoImage != null) {
            titleLogoImage.setVisibility(View.GONE);
            titleLogoImage.setImageDrawable(null);
        }
        if (titleView != null) titleView.setVisibility(View.VISIBLE);

        // Captured once, before any layout mode change, so that setPosterLayoutMode can restore
        // the values later.
        if (posterCard != null && posterWidth < 0) {
            ViewGroup.LayoutParams lp = posterCard.getLayoutParams();
            if (lp != null) posterWidth = lp.width;
        }
        if (filmInfoContainer != null && infoMarginStart < 0) {
            ViewGroup.LayoutParams lp = filmInfoContainer.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                infoMarginStart = ((ViewGroup.MarginLayoutParams) lp).getMarginStart();
            }
        }

        setPosterLayoutMode(true);
        setBackdropDimmed(false);

        // Configuration du scroll text
        if (summaryView != null) {
            summaryView.setFocusable(true);
            summaryView.setFocusableInTouchMode(true);
            summaryView.setClickable(true);
            // The selectors 0 to 3 give FilmDetailsClickListener separate summary, watch, trailer
            // and favourite handlers.
            summaryView.setOnClickListener(new FilmDetailsClickListener(this, 0));
        }

        watchButton.setOnClickListener(new FilmDetailsClickListener(this, 1));
        trailerButton.setOnClickListener(new FilmDetailsClickListener(this, 2));
        favoriteButton.setOnClickListener(new FilmDetailsClickListener(this, 3));

        // Gestion du focus
        if (watchButton != null) {
            // Posted so that the focus work runs after onCreate has finished.
            watchButton.post(new ButtonFocusRunnable(watchButton, 1));
        }

        // Récupérer les données depuis l'Intent
        Intent data = getIntent();
        if (data != null) {
            Log.d(TAG, "[DEBUG Intent Reçu] Action: " + data.getAction());
            Log.d(TAG, "[DEBUG Intent Reçu] filmId: " + data.getIntExtra("filmId", -999));
            Log.d(TAG, "[DEBUG Intent Reçu] userId: " + data.getLongExtra("userId", -999L));
            Log.d(TAG, "[DEBUG Intent Reçu] playlistId: " + data.getLongExtra("playlistId", -999L));
            Log.d(TAG, "[DEBUG Intent Reçu] has selected_film? " + data.hasExtra("selected_film"));
        } else {
            Log.e(TAG, "[DEBUG Intent Reçu] INTENT EST NULL!");
        }

        if (data != null) {
            // filmId, userId and playlistId are all required. Their -1 defaults mark a missing
            // extra, which ends the screen with a toast.
            int filmId = data.getIntExtra("filmId", -1);
            userId = data.getLongExtra("userId", -1L);
            playlistId = data.getLongExtra("playlistId", -1L);
            Log.d(TAG, "[DEBUG Post-Récup] filmId: " + filmId + ", activeUserId: " + userId + ", activePlaylistId: " + playlistId);

            if (filmId == -1 || userId == -1L || playlistId == -1L) {
                Log.e(TAG, "Données invalides reçues via Intent (filmId, userId ou playlistId manquant)");
                Toast.makeText(this, getString(R.string.toast_error_loading_details_invalid_data), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            film = data.getParcelableExtra("selected_film");
            backdropUrlExtra = data.getStringExtra("backdropUrl");
            logoUrl = data.getStringExtra("logoUrl");
            tmdbId = getTmdbId(data);
            // hasTmdbId also requires TmdbApi to be available, so a TMDB id without a usable API
            // leads to the provider-only path.
            hasTmdbId = TmdbApi.isAvailable() && !TextUtils.isEmpty(tmdbId);
            if (film == null) {
                Toast.makeText(this, getString(R.string.toast_error_loading_movie_details), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Récupérer une miniature déjà chargée depuis le cache global
            BitmapCache bitmapCache = BitmapCache.instance;
            // The thumbnail cached under the film id, as a string key, is removed from the shared
            // cache, so it is used once. The map itself serves as the lock.
            int cacheKey = film.id;
            Bitmap cachedBmp;
            synchronized (bitmapCache.bitmaps) {
                cachedBmp = (Bitmap) bitmapCache.bitmaps.remove(String.valueOf(cacheKey));
            }
            // A recycled bitmap cannot be drawn, so it is treated as missing.
            if (cachedBmp != null && cachedBmp.isRecycled()) {
                cachedBmp = null;
            }
            Drawable initialDrawable = null;
            if (cachedBmp != null) {
                fallbackDrawable = new BitmapDrawable(getResources(), cachedBmp);
                initialDrawable = fallbackDrawable;
                posterImage.setImageDrawable(initialDrawable);
                // With a TMDB id, the background stays empty to wait for the TMDB backdrop instead
                // of showing the thumbnail.
                if (!hasTmdbId && backgroundImage != null && backgroundImage.getDrawable() == null) {
                    backgroundImage.setImageDrawable(initialDrawable);
                }
                // A cached thumbnail gives the screen something to show, so the postponed
                // transition starts immediately.
                startEnterTransitionOnce();
            } else {
                fallbackDrawable = posterImage.getDrawable();
            }

            Log.d(TAG, "onCreate - Données FilmEntity reçues: " +
                    "Genres=" + (film.genre != null ? "'" + film.genre + "'" : "null") +
                    ", Date=" + (film.releaseDate != null ? "'" + film.releaseDate + "'" : "null") +
                    ", Réal=" + (film.director != null ? "'" + film.director + "'" : "null") +
                    ", Durée=" + (film.duration != null ? "'" + film.duration + "'" : "null") +
                    ", Acteurs=" + (film.cast != null ? "'" + film.cast + "'" : "null"));

            final int filmIdLog = film.id;
            Log.d(TAG, "[PERF] Affichage initial UI START (avec données Intent)");

            // The FlagPair is ignored on this first call, since nothing has been loaded yet.
            applyFilmEntity(film);
            if (hasTmdbId) {
                // With a TMDB id, the provider's text fields are hidden and the backdrop layout is
                // chosen until TMDB data or a TMDB failure arrives.
                View releaseContainer1 = findViewById(R.id.releaseDateContainer);
                if (releaseContainer1 != null) releaseContainer1.setVisibility(View.GONE);
                View genresContainer = findViewById(R.id.genresContainer);
                if (genresContainer != null) genresContainer.setVisibility(View.GONE);
                View ratingContainer = findViewById(R.id.ratingContainer);
                if (ratingContainer != null) ratingContainer.setVisibility(View.GONE);
                View directorContainer = findViewById(R.id.directorContainer);
                if (directorContainer != null) directorContainer.setVisibility(View.GONE);
                View castContainer = findViewById(R.id.castContainer);
                if (castContainer != null) castContainer.setVisibility(View.GONE);
                if (summaryView != null) summaryView.setVisibility(View.GONE);
                setPosterLayoutMode(false);
                setBackdropDimmed(true);
                pendingDisplay = true;
                pendingTmdbRefresh = true;
            } else {
                displayFilmDetails(); // Affiche les données reçues via Intent
            }

            // True only when applyFilmEntity already chose a TMDB backdrop, for example a provider
            // backdrop on the TMDB image path.
            boolean hasKnownTmdbBackdrop = !TextUtils.isEmpty(backdropUrl) &&
                    !TextUtils.isEmpty(tmdbBackdropUrl) &&
                    TextUtils.equals(backdropUrl, tmdbBackdropUrl);
            // Avec un tmdbId, le fond du fournisseur n'est chargé que s'il s'agit déjà du backdrop TMDB
            if (hasTmdbId && !hasKnownTmdbBackdrop) {
                // On attend TMDB
                Log.d(TAG, "[PERF] Skip provider backdrop waiting for TMDB");
            } else if (!TextUtils.isEmpty(backdropUrl)) {
                loadBackdrop(backdropUrl);
            }
            // Reached on every valid path, so the transition is never left postponed.
            startEnterTransitionOnce();

            // Charger une version "crisp" en background dans l'ImageView poster
            loadPosterBackground(initialDrawable != null ? initialDrawable : posterImage.getDrawable(), true);
            // The overlay goes away once the initial content is on screen, without waiting for the
            // network loads.
            if (loadingView != null) {
                ViewGroup parent = (ViewGroup) loadingView.getParent();
                if (parent != null) parent.removeView(loadingView);
                loadingView = null;
            }
            Log.d(TAG, "[PERF] Affichage initial UI terminé.");

            // Provider details are fetched only when no TMDB id is known. fetchTmdbDetails runs in
            // both cases and makes its own early exits.
            if (!hasTmdbId) {
                fetchMissingDetails();
            }
            fetchTmdbDetails();

            // Lancer la tâche en arrière-plan pour mettre à jour progression et favori
            Log.d(TAG, "[PERF] Lancement tâche background (Progression/Favoris) START");
            // Progress and favourite state load on the executor and are applied on the main
            // thread. The error handler catches a failure in either stage.
            CompletableFuture.supplyAsync(new FilmDetailsLoader(this, filmIdLog, ZERO_INDEX), executor)
                    .thenAcceptAsync(new FilmDetailsConsumer(this, 3), ContextCompat.getMainExecutor(this))
                    .exceptionally(new FilmDetailsErrorHandler(this, 2, null));

            long tEnd = System.currentTimeMillis();
            Log.d(TAG, "[PERF] onCreate END: " + (tEnd - tStart) + " ms");

        } else {
            Toast.makeText(this, getString(R.string.toast_error_loading_details_null_intent), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 is handled, and only with a film and valid ids;
        // FilmActionRunnable 2 then runs on the executor.
        if (requestCode == 1001) {
            if (film != null && userId != -1L && playlistId != -1L) {
                int filmId = film.id;
                CompletableFuture.runAsync(new FilmActionRunnable(this, filmId, 2), executor);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Film state is refreshed in the background on every resume, under the same validity
        // checks as onCreate.
        if (film != null && userId != -1L && playlistId != -1L) {
            int filmId = film.id;
            java.util.concurrent.CompletableFuture.runAsync(
                    new FilmActionRunnable(this, filmId, 0),
                    executor
            );
        }

        if (summaryView != null) {
            // A scrolling summary keeps its position. Otherwise it returns to the top, and
            // FilmDetailsTask 5 is posted to the summary view.
            if (summaryScrolling) {
                summaryView.saveScrollPosition();
            } else {
                summaryView.scrollTo(0, 0);
                summaryView.post(new FilmDetailsTask(this, 5));
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // nettoyer toutes les callbacks UI
        uiHandler.removeCallbacksAndMessages(null);
        // shutdown lets queued tasks finish but refuses new ones; a submission after this point
        // throws RejectedExecutionException.
        if (executor != null) {
            executor.shutdown();
        }
    }

    // Appui long sur BACK : confirmation de sortie
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 1 or more means BACK is being held. That opens the exit confirmation,
        // while a single press falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 1) {
            // Affichage de la boîte de dialogue avec design personnalisé
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
            TextView tvExitTitle = dialogView.findViewById(R.id.tvExitTitle);
            TextView tvExitMessage = dialogView.findViewById(R.id.tvExitMessage);
            Button btnCancel = dialogView.findViewById(R.id.btnCancel);
            Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

            // Crée le dialogue
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();

            // Boutons
            if (btnCancel != null) {
                // Cancel only closes the dialog; confirm gets both the activity and the dialog.
                btnCancel.setOnClickListener(new DismissClickListener(dialog, 2));
            }
            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(new MultiClickListener(this, dialog, 15));
            }

            dialog.show();

            // Focus sur le bouton de confirmation
            if (btnConfirm != null) {
                // Focus starts on the confirm button, so a D-pad select confirms straight away.
                btnConfirm.requestFocus();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void loadFilmFromServer(ApiCredentials api) {
        if (film == null) {
            return;
        }
        // Only one provider request runs at a time; the flag is set before the request is made.
        if (fetchInProgress) {
            return;
        }

        fetchInProgress = true;
        // Stored so that getIdApi returns these credentials on later calls.
        idApi = api;

        // FilmDetailsConsumer 1 applies the VOD info, ResultMapper 3 recovers any failure into a
        // normal result, and FilmDetailsCompletion 1 runs last in either case.
        api.getVodInfo(film.id)
                .thenAccept(new FilmDetailsConsumer(this, 1))
                .exceptionally(new ResultMapper(3))
                .whenComplete(new FilmDetailsCompletion(this, 1));
    }

    public final void fetchMissingDetails() {
        if (film == null) return;
        // Any blank text field, a non-positive durationSeconds, or a missing trailer or poster
        // marks the film incomplete. A complete film triggers no request.
        boolean movieIncomplete =
                isBlankText(film.plot) || isBlankText(film.director)
                        || isBlankText(film.cast) || isBlankText(film.genre)
                        || isBlankText(film.duration) || isBlankText(film.releaseDate)
                        || film.durationSeconds <= 0 || isBlankText(film.trailerUrl)
                        || isBlankText(film.posterUrl);
        if (!movieIncomplete) return;
        if (fetchInProgress) return;

        // The provider API is preferred. Without credentials, FilmDetailsTask runs on the
        // executor, but only when a database and a playlist id exist.
        ApiCredentials api = getIdApi();
        if (api != null) {
            loadFilmFromServer(api);
            return;
        }

        if (database != null && playlistId != -1L) {
            executor.execute(new FilmDetailsTask(this, COL_LOAD_TMDB));
        }
    }

    public final void fetchTmdbDetails() {
        // Éviter le crash si film est null ou activity détruite
        if (film == null || isFinishing() || isDestroyed()) return;

        // Nothing is fetched from TMDB when the API is unavailable, so the provider data stays as
        // displayed.
        if (!TmdbApi.isAvailable()) return;

        // Applies the same TMDB-path adoption as applyFilmEntity, but only from the film's own
        // backdrop.
        if (TextUtils.isEmpty(tmdbBackdropUrl)) {
            String tmdbCandidate = film.backdropUrl;
            if (!TextUtils.isEmpty(tmdbCandidate) && tmdbCandidate.contains("image.tmdb.org/t/p/")) {
                tmdbBackdropUrl = tmdbCandidate;
            }
        }

        // A logo is needed only when a logo view exists. Details are needed when any single TMDB
        // field is still empty. If nothing is needed, no request is made.
        boolean needLogo = (titleLogoImage != null) && TextUtils.isEmpty(tmdbLogoUrl);
        boolean needBackdrop = TextUtils.isEmpty(tmdbBackdropUrl);
        boolean needDetails = TextUtils.isEmpty(tmdbRating)
                || TextUtils.isEmpty(tmdbSummary)
                || TextUtils.isEmpty(tmdbReleaseDate)
                || TextUtils.isEmpty(tmdbGenres)
                || TextUtils.isEmpty(tmdbDirector)
                || TextUtils.isEmpty(tmdbCast)
                || TextUtils.isEmpty(tmdbDuration);
        if (!needLogo && !needBackdrop && !needDetails) return;

        // Récupération prudente du tmdbId (sans forcer une recherche si aucune source)
        if (TextUtils.isEmpty(tmdbId)) {
            if (film != null && film.tmdbId != null && film.tmdbId > 0) {
                tmdbId = String.valueOf(film.tmdbId);
            }
        }
        if (TextUtils.isEmpty(tmdbId)) {
            tmdbId = getTmdbId(getIntent());
        }

        // Pas de tmdbId : repli sur l'API du fournisseur
        if (TextUtils.isEmpty(tmdbId)) {
            // Without a TMDB id, only missing images justify a fallback, and it is tried once.
            if ((needBackdrop || needLogo) && !tmdbFallbackRequested) {
                tmdbFallbackRequested = true;
                ApiCredentials api = getIdApi();
                if (api != null) {
                    loadFilmFromServer(api);
                    return;
                }
                // Without credentials, the database path runs. If neither path is possible nothing
                // happens, and the flag stays set.
                if (database != null && playlistId != -1L) {
                    executor.execute(new FilmDetailsTask(this, COL_TMDB_FALLBACK));
                }
            }
            return;
        }

        // The last request already used this id, so there is nothing new to fetch.
        if (TextUtils.equals(loadedTmdbId, tmdbId)) return;
        final String requestId = tmdbId; // évite les soucis si tmdbId change avant le retour réseau

        // loadedTmdbId is set together with tmdbRequested, before the network call, so concurrent
        // calls see both.
        if (!tmdbRequested) {
            tmdbRequested = true;
            loadedTmdbId = requestId;

            // The Accept-Language value lists the device language first, then English. An English
            // device sends English only. Example: a French device yields a value starting with
            // fr,en.
            String appLang = Locale.getDefault().getLanguage();
            String envLang = Locale.getDefault().getLanguage();
            String acceptLanguage = (!TextUtils.isEmpty(envLang) && !"en".equalsIgnoreCase(envLang))
                    ? (envLang + ",en,null")
                    : "en,null";

            String localeTag = Locale.getDefault().toLanguageTag();

            // MediaDetailsLoader runs on the executor with the captured id. FilmDetailsConsumer 0
            // runs on the completing thread, or on the caller if the load is already done.
            // ErrorHandlerFunction 0 receives the same id, and FilmDetailsCompletion 0 runs last.
            CompletableFuture
                    .supplyAsync(new MediaDetailsLoader(ZERO_INDEX, requestId, appLang, acceptLanguage, localeTag), executor)
                    .thenAccept(new FilmDetailsConsumer(this, 0))
                    .exceptionally(new ErrorHandlerFunction(this, 0, requestId))
                    .whenComplete(new FilmDetailsCompletion(this, 0));
        }
    }

    public final void setResultWithFilm() {
        // Each call replaces the previous result, so the caller always receives the latest
        // favourite and watched state.
        if (film == null) return;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("filmId", film.id);
        resultIntent.putExtra("isFavorite", favorite);    // état actuel des favoris
        resultIntent.putExtra("isWatched", film.watched); // état actuel du watched
        setResult(RESULT_OK, resultIntent);
    }

    public final void updateFavoriteButton() {
        // Text and star icon both follow favorite, so they are refreshed together.
        favoriteButton.setText(getString(favorite ? R.string.btn_retirer_des_favoris : R.string.btn_ajouter_aux_favoris));
        favoriteButton.setIconResource(favorite ? R.drawable.ic_star_filled : R.drawable.ic_star_empty);
    }

    public final void updateProgressButton(FilmProgressEntity progressEntity) {
        try {
            if (watchButton != null) {
                int percent;
                // Percent is saved progress over the entry's duration. A zero or missing progress
                // gives 0.
                if (progressEntity != null && progressEntity.getProgress() > 0L) {
                    long progress = progressEntity.getProgress();
                    long total = progressEntity.getDuration();
                    if (total > 0L) {
                        // Long arithmetic, so large millisecond values do not overflow. Example:
                        // 1,800,000 of 7,200,000 gives 25.
                        percent = (int) (progress * 100L / total);
                    } else if (film != null && film.duration != null && !film.duration.isEmpty()) {
                        // Durée de la fiche au format hh:mm[:ss]
                        try {
                            // The fallback total comes from the film's duration text in
                            // milliseconds. Example: 01:30 gives 5,400,000, so a progress of
                            // 2,700,000 gives 50. A single part or a non-number throws and falls
                            // back to 10.
                            String[] parts = film.duration.split(":");
                            long totalMs = Long.parseLong(parts[0]) * 3600000L + Long.parseLong(parts[1]) * 60000L
                                    + (parts.length > 2 ? Long.parseLong(parts[2]) * 1000L : 0L);
                            if (totalMs > 0L) {
                                percent = (int) (progress * 100L / totalMs);
                            } else {
                                // 10 marks a started film whose total is unknown, so it shows as a
                                // resume whenever the threshold is above 10.
                                percent = 10;
                            }
                        } catch (Exception e) {
                            percent = 10;
                        }
                    } else {
                        percent = 10;
                    }
                } else {
                    percent = 0;
                }
                int watchedThreshold = AppUtils.getWatchedMoviesThreshold(this);
                // Resume with the percent is shown only strictly between 0 and the watched
                // threshold; 0 and values at or above the threshold show plain watch.
                String label = percent > 0 && percent < watchedThreshold
                        ? getString(R.string.resume) + " (" + percent + "%)"
                        : getString(R.string.watch);
                watchButton.setText(label);
                boolean watched;
                // The watched flag comes from the progress entry when there is one, otherwise the
                // film's value is kept. A change is reported to the caller through
                // setResultWithFilm.
                if (progressEntity != null) {
                    watched = progressEntity.isWatched();
                } else {
                    watched = film != null && film.watched;
                }
                if (film != null) {
                    boolean previous = film.watched;
                    film.watched = watched;
                    if (previous != watched) {
                        setResultWithFilm();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves the plain watch label.
            if (watchButton != null) {
                watchButton.setText(R.string.watch);
            }
        }
    }

    public final void playTrailer(String url) {
        Log.d(TAG, "Tentative de lecture de la bande-annonce. URL: " + url);
        long tStartYouTube = System.currentTimeMillis();
        String videoId = null;

        if (url != null && !url.isEmpty()) {
            try {
                // The id is the text after v= up to the next &, or the text after youtu.be/, or
                // else the whole string. Example: a URL ending in watch?v=abc&t=5 gives abc.
                if (url.contains("v=")) {
                    videoId = url.split("v=")[1];
                    int ampersandPosition = videoId.indexOf('&');
                    if (ampersandPosition != -1) {
                        videoId = videoId.substring(ZERO_INDEX, ampersandPosition);
                    }
                } else if (url.contains("youtu.be/")) {
                    videoId = url.split("youtu.be/")[1];
                } else {
                    videoId = url;
                }
                Log.d(TAG, "[TIMER] extractYouTubeId SUCCESS: " + (System.currentTimeMillis() - tStartYouTube) + "ms");
            } catch (Exception e) {
                // split(...)[1] throws when nothing follows the marker. The id is then dropped,
                // and the title search below is used instead.
                videoId = null;
                Log.d(TAG, "[TIMER] extractYouTubeId FAILED: " + (System.currentTimeMillis() - tStartYouTube) + "ms");
            }
        }

        // NEW_TASK with CLEAR_TASK opens the target in a fresh task, and NO_HISTORY keeps it off
        // the back stack once the user leaves it.
        int launchFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        try {
            if (videoId != null && !videoId.isEmpty()) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                appIntent.setPackage("com.google.android.youtube");
                appIntent.addFlags(launchFlags);

                // resolveActivity checks that the YouTube app can handle the intent. Otherwise the
                // web watch page opens in whatever handles the URL.
                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                } else {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                    webIntent.addFlags(launchFlags);
                    startActivity(webIntent);
                }
            } else {
                // Without an id, the title plus the localized trailer word is searched in the app
                // or, failing that, on the web results page with a URL-encoded query.
                Log.d(TAG, "Aucun ID de trailer, recherche de '" + filmTitle + " trailer' sur YouTube.");
                Intent appIntent = new Intent(Intent.ACTION_SEARCH);
                appIntent.setPackage("com.google.android.youtube");
                String searchTerm = getString(R.string.search_trailer);
                appIntent.putExtra("query", filmTitle + " " + searchTerm);
                appIntent.addFlags(launchFlags);

                if (appIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(appIntent);
                } else {
                    String queryString = filmTitle + " " + searchTerm;
                    String urlEncodedQuery = Uri.encode(queryString);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + urlEncodedQuery));
                    webIntent.addFlags(launchFlags);
                    startActivity(webIntent);
                }
            }
        } catch (ActivityNotFoundException e) {
            // Reached when not even the web fallback has a handler.
            Log.e(TAG, "Impossible de lancer YouTube.", e);
            Toast.makeText(this, getString(R.string.toast_youtube_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public final void displayFilmDetails() {
        long tDisplayDetailsStart = System.currentTimeMillis();

        View releaseDateContainer = findViewById(R.id.releaseDateContainer);
        // The release container holds both duration and release date, so it is shown when either
        // one is present. Only isEmpty is checked, so a whitespace-only value counts as present.
        if ((duration != null && !duration.isEmpty()) || (releaseDate != null && !releaseDate.isEmpty())) {
            releaseDateContainer.setVisibility(View.VISIBLE);
            if (duration != null && !duration.isEmpty()) {
                Log.d(TAG, "displayFilmDetails - Affichage Durée: '" + duration + "' -> Visibilité: VISIBLE");
                durationView.setText(duration);
                durationView.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "displayFilmDetails - Affichage Durée: Données manquantes -> Visibilité: GONE");
                durationView.setVisibility(View.GONE);
            }
            if (releaseDate != null && !releaseDate.isEmpty()) {
                // The release date is handed to FilmDetailsTask 1 on the executor instead of being
                // set here.
                CompletableFuture.runAsync(new FilmDetailsTask(this, 1), executor);
            } else {
                releaseDateView.setVisibility(View.GONE);
            }
        } else {
            releaseDateContainer.setVisibility(View.GONE);
        }

        View genresContainer = findViewById(R.id.genresContainer);
        if (genres != null && !genres.isEmpty()) {
            Log.d(TAG, "displayFilmDetails - Affichage Genres: '" + genres + "' -> Visibilité: VISIBLE");
            genresView.setText(genres);
            genresContainer.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "displayFilmDetails - Affichage Genres: Données manquantes -> Visibilité: GONE");
            genresContainer.setVisibility(View.GONE);
        }

        View ratingContainerView = findViewById(R.id.ratingContainer);
        if (rating != null && !rating.isEmpty()) {
            // The rating goes to UiTask 13 on the executor together with its container view.
            CompletableFuture.runAsync(new UiTask(this, ratingContainerView, 13), executor);
        } else {
            ratingContainerView.setVisibility(View.GONE);
        }

        View directorContainer = findViewById(R.id.directorContainer);
        if (director != null && !director.isEmpty()) {
            Log.d(TAG, "displayFilmDetails - Affichage Réalisateur: '" + director + "' -> Visibilité: VISIBLE");
            directorView.setText(director);
            directorContainer.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "displayFilmDetails - Affichage Réalisateur: Données manquantes -> Visibilité: GONE");
            directorContainer.setVisibility(View.GONE);
        }

        View castContainer = findViewById(R.id.castContainer);
        if (cast != null && !cast.isEmpty()) {
            // Trois premiers acteurs au maximum
            String[] actors = cast.split(",");
            StringBuilder castLine = new StringBuilder();
            for (int i = ZERO_INDEX; i < Math.min(3, actors.length); i++) {
                if (i > ZERO_INDEX) castLine.append(", ");
                castLine.append(actors[i].trim());
            }
            Log.d(TAG, "displayFilmDetails - Affichage Casting: '" + castLine.toString() + "' -> Visibilité: VISIBLE");
            castView.setText(castLine.toString());
            castContainer.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "displayFilmDetails - Affichage Casting: Données manquantes -> Visibilité: GONE");
            castContainer.setVisibility(View.GONE);
        }

        if (summary != null && !summary.isEmpty()) {
            // The summary is handed to FilmDetailsTask 2 on the executor.
            CompletableFuture.runAsync(new FilmDetailsTask(this, 2), executor);
        } else {
            if (summaryView != null) summaryView.setVisibility(View.GONE);
        }

        long tDisplayDetailsEnd = System.currentTimeMillis();
        Log.d(TAG, "[PERF] displayFilmDetails (partie textuelle): " + (tDisplayDetailsEnd - tDisplayDetailsStart) + " ms");
    }

    public final void startEnterTransitionOnce() {
        if (!enterTransitionStarted) {
            enterTransitionStarted = true;
            startPostponedEnterTransition();
            // Clearing uiHandler drops the task posted at the start of onCreate, along with any
            // other pending uiHandler work.
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    public final void loadPosterBackground(Drawable placeholder, boolean load) {
        // A load argument of false makes the whole call a no-op.
        if (!load) return;
        // With no poster URL there is no image to wait for, so the view is cleared and the
        // transition starts now.
        if (TextUtils.isEmpty(posterUrl)) {
            posterImage.setImageResource(android.R.color.transparent);
            fallbackDrawable = null;
            startEnterTransitionOnce();
            return;
        }
        // Placeholder order: the argument, then fallbackDrawable, then a transparent
        // ColorDrawable(0).
        if (placeholder == null) placeholder = fallbackDrawable;
        String url = posterUrl;
        DiskCacheStrategy diskStrategy = DiskCacheStrategy.ALL;
        RequestOptions posterOptions = new RequestOptions().diskCacheStrategy(diskStrategy)
                .transform(new MultiTransformation<>(new CenterCrop(), new PosterTransformation()))
                .placeholder(placeholder == null ? new ColorDrawable(0) : placeholder)
                .error(android.R.color.transparent)
                .priority(Priority.HIGH);
        // Miniature prioritaire affichée en attendant l'image finale
        RequestBuilder<Drawable> thumbnail = Glide.with(this).load(url)
                .apply(new RequestOptions().dontAnimate().diskCacheStrategy(diskStrategy).centerCrop().priority(Priority.IMMEDIATE));
        // The thumbnail request loads the same URL at IMMEDIATE priority, center-cropped only and
        // without the poster transformation. It shows until the transformed HIGH-priority image
        // replaces it, and ImageLoadListener 2 watches the main request.
        Glide.with(this).load(url).apply(posterOptions).thumbnail(thumbnail).listener(new ImageLoadListener(this, 2)).into(posterImage);
    }

    public final void loadBackdrop(String url) {
        if (TextUtils.isEmpty(url) || backgroundImage == null) return;

        // Si l'URL correspond strictement à un backdrop TMDB, on l'applique au fond
        boolean isTmdbBackdrop = !TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(tmdbBackdropUrl)
                && TextUtils.equals(url, tmdbBackdropUrl);

        // An exact match with the TMDB backdrop means a landscape image, which gets the
        // full-opacity layout without a poster. Any other URL is shown blurred behind the poster.
        if (isTmdbBackdrop) {
            setPosterLayoutMode(false);
            setBackdropDimmed(true);

            Glide.with(this)
                    .load(url)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().priority(Priority.HIGH))
                    .into(backgroundImage);
        } else {
            loadPosterImage(url);
        }
    }

    public final void loadPosterImage(String url) {
        setPosterLayoutMode(true);
        setBackdropDimmed(false);

        // The layout switch above happens even for an empty URL, which then loads nothing.
        if (url != null && !url.isEmpty()) {
            RequestBuilder<Drawable> request = Glide.with(this)
                    .load(url);

            // BlurTransformation is used with its default settings.
            request = request.transform(new BlurTransformation());

            request.into(backgroundImage);
        }
    }

    public final ApiCredentials getIdApi() {
        // Returns the cached credentials, otherwise builds them from the serverUrl, username and
        // password extras. A failed build is not cached, so each call tries again.
        if (idApi != null) return idApi;
        Intent intent = getIntent();
        if (intent == null) return null;
        String serverUrl = intent.getStringExtra("serverUrl");
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");
        ApiCredentials candidate = createIdApi(serverUrl, username, password);
        if (candidate != null) {
            idApi = candidate;
            return idApi;
        }
        return null;
    }
}
