package com.albevo.wave_iptv;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.k2;
import androidx.media3.exoplayer.analytics.b0_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.p1_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;

import e5.q_2;
import app.ui.ChannelFavState;
import app.ui.ChannelGridAdapter;
import app.ui.ChannelHistoryManager;
import ui.ContentCallback;
import app.ui.DelayedActionRunnable;
import app.ui.EntityList;
import ui.FilmsHost;
import app.ui.FilmsReceiver;
import app.ui.FilmsScreenCallback;
import app.ui.GroupLoadTask;
import ui.GroupLoader;
import ui.LoadTask;
import ui.LoadingListener;
import app.ui.PagedListState;
import app.ui.PositionListener;
import ui.PostRunnable;

import cards.FilmCardBinder;

import app.net.ApiCredentials;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import epg.EpgMarker;
import session.SessionManager2;

import v4.b_2;

import x4.j;

@SuppressWarnings("all")
public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, FilmsHost, FilmsScreenCallback, PositionListener {

    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public String activeGroup;
    public SearchView searchView;
    public ValueAnimator fadeAnimator;
    public DrawerLayout drawerLayout;
    public RecyclerView groupsRecycler;
    public GroupLoader groupLoader;
    public View leftPanel;
    public String currentType;
    public String contentType;
    public ApiCredentials apiCredentials;
    public ImageButton btnSort;
    public ExecutorService executor;
    public View filterButton;
    public Handler mainHandler2;
    public ImageButton btnViewMode;
    public AppDatabase database;
    public LoadingListener loadingListener;
    public ChannelGridAdapter groupsAdapter;
    public k2 rowPresenter;
    public GroupDao groupDao;
    public GroupVisibilityDao groupVisibilityDao;
    public PopupWindow groupPickerPopup;
    public AlertDialog exitDialog;
    public UpdateViewModel updateViewModel;
    public ChannelHistoryManager groupStateHolder;
    public FilmCardBinder cardBinder;
    public BroadcastReceiver groupOrderReceiver;
    public BroadcastReceiver groupNameReceiver;
    public h_2 pageScrollListener;
    public int detailWidth;
    public View headerView;
    public int detailsPanelWidth;
    public int paddingLeft;
    public SessionManager2 sessionManager;
    public int paddingRight;
    public UserDao userDao;
    public EntityList adapter;
    public boolean detailsVisible;
    public ShapeableImageView posterImage;
    public RecyclerView recyclerView;
    public TextView profileNameText;
    public String currentCategory;
    public View detailPanel;
    public LinearLayout filterBar;
    public String subtitle;
    public View overlayView;
    public View favorisIndicator;
    public TextView categoryPositionText;
    public TextView[] menuLabels;
    public AnimatorSet menuAnimator;
    public int drawerWidthPx;
    public int collapsedMenuWidth;
    public PagedListState pagedState;
    public ImageView mainFilmImage;
    public float dimAlpha;
    public TextView titleView;
    public TextView directorText;
    public TextView castText;
    public TextView durationView;
    public TextView genreView;
    public TextView filmSummaryText;
    public TextView emptyDetailText;
    public h_2 pageHost;
    public View manageGroupsButton;
    public TextView emptyMessageText;
    public GridLayoutManager gridLayoutManager;
    public RecyclerView favoritesRecycler;
    public TextView noteValueText;
    public TextView activePlaylistLabel;
    public View emptyStateView;
    public RatingBar ratingBar;
    public View loadingView;
    public AnimatorSet detailsAnimator;
    public TextView customGroupsLabel;
    public TextView ratingText;
    public GroupLoadTask groupLoadTask;
    public WeakReference focusedViewRef;
    public View menuToggleView;
    public ChannelFavState favState;
    public String currentTitle;
    public final HashMap cache;
    public boolean showWatchedBadge;
    public final Handler hideHandler;
    public View drawerReturnFocusView;
    public long currentGroupId;
    public boolean loadInProgress;
    public boolean groupLocked;
    public final ArrayList allItems;
    public boolean favoritesPending;
    public long baselineId;
    public long lastRequestTime;
    public final Set loadingKeys;
    public final AtomicLong requestCounter;
    public final DelayedActionRunnable delayedAction;
    public int selectedIndex;
    public boolean gridMode;
    public final Handler loadHandler;
    public final Handler delayHandler;
    public final ArrayList pendingItems;
    public boolean initialLoad;
    public int pageIndex;
    public boolean countsLoading;
    public boolean paddingApplied;
    public int lastFocusedRow;
    public int pendingScrollPosition;
    public boolean scrollPending;
    public boolean animationsEnabled;
    public boolean programsAnimating;
    public int columnCount;
    public boolean programsFullyVisible;
    public int lastFocusedIndex;
    public long lastCompletedTime;
    public int firstVisiblePosition;
    public int loadedItemCount;
    public int lastVisiblePosition;
    public boolean allGroupEnabled;
    public boolean favoritesMode;
    public String favoritesFilter;
    public String pendingMessage;
    public final EpgMarker subscriptions;
    public final ConcurrentHashMap groupCounts;
    public final ExecutorService singleExecutor;
    public final ArrayList queuedItems;
    public boolean filtersActive;
    public boolean pendingHandledOnCreate;
    public boolean historyMode;
    public boolean isAnimatingOut;
    public boolean focusRequested;
    public boolean hasContentType;
    public boolean mustSelectFirstItem;
    public volatile boolean isPaused;
    public final p1_2 adapterObserver;
    public boolean menuExpanded;
    public int retryCount;
    public String lastFocusKey;
    public final Handler uiHandler;
    public final AtomicLong lastTransitionTime;
    public volatile boolean countsPreloaded;
    public boolean isTransitioning;
    public boolean clipToPadding;
    public View lastFocusedView;
    public final Handler focusHandler;
    public boolean isNetworkConnected;
    public long lastKeyTime;
    public final FilmsReceiver groupsUpdatedReceiver;
    public final FilmsReceiver groupVisibilityReceiver;
    public final FilmsReceiver contentWatchedReceiver;
    public final EpgMarker compositeDisposable;

    public FilmsActivity() {
        new ArrayList<>();
        cache = new HashMap<>();
        showWatchedBadge = false;
        hideHandler = new Handler(Looper.getMainLooper());
        drawerReturnFocusView = null;
        // -1 means no group is selected; the all group is -1000.
        currentGroupId = -1L;
        loadInProgress = false;
        groupLocked = false;
        allItems = new ArrayList<>();
        favoritesPending = false;
        baselineId = -1L;
        lastRequestTime = 0L;
        loadingKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
        requestCounter = new AtomicLong();
        delayedAction = new DelayedActionRunnable((Object) this, 11);
        selectedIndex = 0;
        gridMode = false;
        // Handler() without a looper binds to the looper of the thread that constructs the
        // activity.
        loadHandler = new Handler();
        delayHandler = new Handler();
        pendingItems = new ArrayList<>();
        initialLoad = true;
        pageIndex = 0;
        countsLoading = false;
        paddingApplied = false;
        lastFocusedRow = 0;
        pendingScrollPosition = 0;
        scrollPending = false;
        animationsEnabled = false;
        programsAnimating = false;
        columnCount = 0;
        programsFullyVisible = false;
        lastFocusedIndex = -1;
        lastCompletedTime = 0L;
        firstVisiblePosition = 0;
        loadedItemCount = 0;
        lastVisiblePosition = -1;
        allGroupEnabled = false;
        favoritesMode = false;
        // favoritesFilter and pendingMessage start at "all", which selects the generic favorites
        // and history labels in updatePositionText.
        favoritesFilter = "all";
        pendingMessage = "all";
        subscriptions = new EpgMarker(0);
        groupCounts = new ConcurrentHashMap<>();
        // A single thread, so tasks submitted here run one at a time in submission order.
        singleExecutor = Executors.newSingleThreadExecutor();
        queuedItems = new ArrayList<>();
        filtersActive = false;
        pendingHandledOnCreate = false;
        historyMode = false;
        isAnimatingOut = false;
        focusRequested = true;
        hasContentType = true;
        mustSelectFirstItem = false;
        isPaused = false;
        adapterObserver = new p1_2(this, 2);
        menuExpanded = false;
        retryCount = 0;
        new Handler(Looper.getMainLooper());
        lastFocusKey = "";
        uiHandler = new Handler(Looper.getMainLooper());
        lastTransitionTime = new AtomicLong(0L);
        countsPreloaded = false;
        new Handler(Looper.getMainLooper());
        isTransitioning = false;
        clipToPadding = false;
        lastFocusedView = null;
        focusHandler = new Handler(Looper.getMainLooper());
        isNetworkConnected = true;
        lastKeyTime = 0L;
        groupsUpdatedReceiver = new FilmsReceiver(this, 5);
        groupVisibilityReceiver = new FilmsReceiver(this, 6);
        contentWatchedReceiver = new FilmsReceiver(this, 0);
        compositeDisposable = new EpgMarker(0);
    }

    /**
     * The prefixes keep a film and a series with the same id apart. Any other type gives null.
     */
    public static String buildCacheKey(Object item) {
        if (item instanceof FilmEntity) {
            return "film_" + ((FilmEntity) item).id;
        } else if (item instanceof SerieEntity) {
            return "serie_" + ((SerieEntity) item).id;
        }
        return null;
    }

    /** Returns the group ids whose item count differs between the two maps. */
    public static HashSet changedGroupIds(HashMap oldCounts, ConcurrentHashMap newCounts) {
        // An id present in only one map is compared against a count of 0, so a group going from
        // absent to 0 is not reported. A null newCounts treats every new count as 0; oldCounts
        // must not be null. Example: old {1:3, 2:0} and new {1:4, 3:0} give {1}.
        HashSet changed = new HashSet<>();
        HashSet ids = new HashSet<>();
        ids.addAll(oldCounts.keySet());
        if (newCounts != null) {
            ids.addAll(newCounts.keySet());
        }
        for (Long id : (HashSet<Long>) ids) {
            // Null keys are skipped. The ConcurrentHashMap cannot hold them, but the HashMap can.
            if (id == null) {
                continue;
            }
            int newCount = 0;
            int oldCount = (Integer) oldCounts.getOrDefault(id, 0);
            if (newCounts != null) {
                newCount = (Integer) newCounts.getOrDefault(id, 0);
            }
            if (oldCount != newCount) {
                changed.add(id);
            }
        }
        return changed;
    }

    /**
     * Null maps to films. LIVE maps to chaines here but to live in normalizeTypeKey, and only
     * normalizeTypeKey accepts SERIES. Other values are lowercased in the default locale.
     */
    public static String normalizeType(String raw) {
        if (raw == null) return "films";
        if ("VOD".equalsIgnoreCase(raw)) return "films";
        if ("SERIE".equalsIgnoreCase(raw)) return "series";
        if ("LIVE".equalsIgnoreCase(raw)) return "chaines";
        return raw.toLowerCase();
    }

    public static String normalizeTypeKey(String raw) {
        if ("VOD".equalsIgnoreCase(raw)) return "films";
        if ("SERIE".equalsIgnoreCase(raw) || "SERIES".equalsIgnoreCase(raw))
            return "series";
        if ("LIVE".equalsIgnoreCase(raw)) return "live";
        // Other values are lowercased with Locale.US, so keys do not vary with the device
        // language.
        return raw == null ? "films" : raw.toLowerCase(Locale.US);
    }

    /**
     * Runs r up to 5 times and retries only on SQLiteDatabaseLockedException; any other exception
     * propagates at once. The calling thread sleeps 50, 100, 200 and 400 ms between attempts, 750
     * ms at most, so the 1000 ms cap is never reached. r may run more than once and must tolerate
     * a partial earlier run.
     */
    public static void runWithRetry(Runnable r) {
        long backoff = 50;
        for (int i = 1; i <= 5; i++) {
            try {
                r.run();
                return;
            } catch (SQLiteDatabaseLockedException e) {
                // The fifth failure is rethrown rather than swallowed.
                if (i == 5) throw e;
                b0_2.n(i, "Database locked (attempt ", "/5)", "FilmsActivity");
                SystemClock.sleep(backoff);
                backoff = Math.min(backoff * 2, 1000);
            }
        }
    }

    /** Copies up to {@code limit} items starting at {@code offset}; a limit of 0 or less takes the rest. */
    public static ArrayList slicePage(ArrayList list, int limit, int offset) {
        // Example: 10 items with limit 4 and offset 8 give items 8 and 9. An offset at or past the
        // end yields an empty list, and a negative offset makes subList throw.
        if (!list.isEmpty() && offset < list.size()) {
            int size = list.size();
            int end = limit > 0 ? Math.min(list.size(), limit + offset) : size;
            // The subList view is copied, so the result does not follow later changes to list.
            return new ArrayList<>(list.subList(offset, end));
        }
        return new ArrayList<>();
    }

    /**
     * Null, empty or unparsable ratings become 0.
     */
    public static float safeParseRating(String rating) {
        if (rating == null || rating.isEmpty()) return 0;
        try {
            return Float.parseFloat(rating);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Walks seasons in ascending order and returns the first unwatched episode after the start
     * point. startEpisodeId is matched against season numbers and startSeasonIndex against each
     * episode's seasonNumber field. seasonId is passed to the DAO as the series key.
     */
    public static EpisodeEntity findResumeEpisode(AppDatabase db,
                                                  long userId,
                                                  long playlistId,
                                                  int seasonId,
                                                  int startEpisodeId,
                                                  int startSeasonIndex) {
        ArrayList<Integer> seasons = db.episodeDao().getSeasonNumbers(String.valueOf(seasonId));
        Collections.sort(seasons);

        // With both start values at 0 the scan begins at the very first episode. Otherwise nothing
        // is returned until the exact start episode has been passed.
        boolean started = (startEpisodeId == 0 && startSeasonIndex == 0);

        for (Integer season : seasons) {
            // Seasons numbered below startEpisodeId are never scanned, not even to find the start
            // point.
            if (season < startEpisodeId) continue;

            ArrayList<EpisodeEntity> eps = db.episodeDao().getEpisodesForSeason(season, String.valueOf(seasonId));
            Collections.sort(eps, Comparator.comparingInt(e -> e.seasonNumber));

            for (EpisodeEntity ep : eps) {
                // The start episode itself is skipped, because the loop continues right after
                // setting started. The earliest candidate is therefore the episode after it.
                if (!started) {
                    if (season == startEpisodeId && ep.seasonNumber == startSeasonIndex) {
                        started = true;
                    }
                    continue;
                }

                // Watched state is looked up by the episode's seriesId. An episode with no
                // progress row counts as unwatched.
                EpisodeProgressEntity p = db.episodeProgressDao().getProgress(userId, playlistId, ep.seriesId);
                if (p != null && p.isWatched()) {
                    continue;
                }
                return ep;
            }
        }

        // Nothing left after the start point: fall back to the first episode of the first season
        if (!seasons.isEmpty()) {
            // This fallback ignores watched state. It is also reached when the start episode is
            // never found.
            ArrayList<EpisodeEntity> firstSeason = db.episodeDao().getEpisodesForSeason(seasons.get(0), String.valueOf(seasonId));
            if (!firstSeason.isEmpty()) {
                Collections.sort(firstSeason, Comparator.comparingInt(e -> e.seasonNumber));
                return firstSeason.get(0);
            }
        }
        // Null only when the series has no seasons or its first season has no episodes.
        return null;
    }

    /** Request options for loading poster images. */
    public static m5.h_2 defaultImageOptions() {
        m5.a_2 options = (m5.h_2) ((m5.h_2) new m5.h_2().f(R.drawable.default_image)).d(j.b);
        b_2 format = b_2.PREFER_RGB_565;
        options = (m5.h_2) ((m5.h_2) options.t(q_2.f, format).t(i5.h_2.a, format)).v(false);
        options = (m5.h_2) ((m5.h_2) options.t(c5.a_2.b, 30000)).m(Integer.MIN_VALUE, Integer.MIN_VALUE);
        return (m5.h_2) options.t(i5.h_2.b, Boolean.TRUE);
    }

    /**
     * Returns the id of the first view, in argument order, that is visible and focusable. Nulls
     * are skipped, and NO_ID is returned when none match.
     */
    public static int firstFocusableId(View... views) {
        for (View v : views)
            if (v != null && v.getVisibility() == View.VISIBLE && v.isFocusable()) return v.getId();
        return View.NO_ID;
    }

    public static boolean hasContentForGroup(AppDatabase db,
                                             GroupEntity g,
                                             long userId,
                                             long playlistId,
                                             String contentType) {
        if (g == null) return false;
        long gid = g.getId();
        // The all group always counts as having content.
        if (gid == -1000L) return true;
        try {
            if ("VOD".equalsIgnoreCase(contentType)) {
                if (g.isCustom()) {
                    int cnt = db.customGroupEntryDao().countEntries(gid, userId, playlistId, "VOD");
                    return cnt > 0;

                } else {

                    long cnt = db.filmDao().countByGroup(userId, playlistId, gid);

                    return cnt > 0;
                }
            }
            if ("SERIE".equalsIgnoreCase(contentType)) {
                if (g.isCustom()) {
                    int cnt = db.customGroupEntryDao().countEntries(gid, userId, playlistId, "SERIE");

                    return cnt > 0;
                } else {
                    int cnt = db.serieDao().countByGroup(userId, playlistId, gid);

                    return cnt > 0;
                }
            }
        } catch (Exception e) {
            Log.w("FilmsActivity", "hasContentForGroup: unable to determine count for groupId=" + gid, e);
        }
        // Reports true on a query failure and for content types other than VOD and SERIE. Only a
        // null group or a zero count gives false.
        return true;
    }

    /** Total number of items in the current group, or in the shown list for favorites and history. */
    public static int countItemsForCurrentGroup(FilmsActivity activity) {
        // Queries the database on the calling thread. Returns 0 without a session user or
        // playlist, when type or category is null, or for types other than films and series.
        AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
        long userId = SessionManager2.getInstance(activity).getUserId();
        long playlistId = SessionManager2.getInstance(activity).getPlaylistId();
        int count = 0;
        if (userId != -1L && playlistId != -1L) {
            if (!activity.favoritesMode && !activity.historyMode) {
                if (activity.currentType != null && activity.currentCategory != null) {
                    if (isAllGroup(activity.currentGroupId)) {
                        if (activity.currentType.equals("films")) {
                            count = db.filmDao().countAll(userId, playlistId);
                        } else if (activity.currentType.equals("series")) {
                            count = db.serieDao().countAll(userId, playlistId);
                        }
                    } else {
                        GroupEntity group = db.groupDao().getById(activity.currentGroupId);
                        if (activity.currentType.equals("films")) {
                            // Custom groups are counted by loading their entities. Entries whose
                            // item is missing or belongs to another user or playlist are left out,
                            // matching what loadCustomFilms and loadCustomSeries return.
                            count = group != null && group.isCustom()
                                    ? loadCustomFilms(db, activity.currentGroupId, userId, playlistId).size()
                                    : db.filmDao().countByGroup(userId, playlistId, activity.currentGroupId);
                        } else if (activity.currentType.equals("series")) {
                            count = group != null && group.isCustom()
                                    ? loadCustomSeries(db, activity.currentGroupId, userId, playlistId).size()
                                    : db.serieDao().countByGroup(userId, playlistId, activity.currentGroupId);
                        }
                    }
                }
            } else {
                // Favorites and history are counted from the shown list, falling back to
                // pendingItems before the adapter exists.
                EntityList list = activity.adapter;
                count = list != null ? list.items.size() : activity.pendingItems.size();
            }
        }
        return count;
    }

    public static void applyMenuLayout(FilmsActivity activity) {
        View staticMenu = activity.findViewById(R.id.static_menu);
        if (staticMenu == null) return;

        boolean focused = activity.isMenuFocused();
        ViewGroup.LayoutParams lp = staticMenu.getLayoutParams();

        if (focused) {
            lp.width = activity.drawerWidthPx;
            staticMenu.setLayoutParams(lp);
            activity.showMenuTexts();
            View drawer = activity.drawerLayout;
            if (drawer != null) {
                drawer.setTranslationX(activity.getStaticMenuWidth() + activity.dimAlpha);
            }
        } else {
            lp.width = activity.collapsedMenuWidth;
            staticMenu.setLayoutParams(lp);
            activity.hideMenuTexts();
            View drawer = activity.drawerLayout;
            if (drawer != null) {
                drawer.setTranslationX(activity.getStaticMenuWidth());
            }
        }
    }

    /** Sets the alpha of every TextView inside the given view tree, optionally animated. */
    public static void setTextAlpha(View view, float alpha, long duration, boolean animate) {
        if (view == null) {
            return;
        }
        // Buttons and other TextView subclasses are included. Other views are left as they are,
        // but their children are visited.
        if (view instanceof TextView) {
            // Any running fade is cancelled first so it cannot overwrite the new alpha.
            view.animate().cancel();
            if (animate) {
                view.animate().alpha(alpha).setDuration(duration).setInterpolator(new LinearInterpolator()).start();
            } else {
                view.setAlpha(alpha);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextAlpha(group.getChildAt(i), alpha, duration, animate);
            }
        }
    }

    /**
     * -1000 is the id of the all group.
     */
    public static boolean isAllGroup(long groupId) {
        return groupId == -1000L;
    }

    public static ArrayList loadCustomFilms(AppDatabase db, long groupId, long userId, long playlistId) {
        ArrayList entries = db.customGroupEntryDao().getEntriesForGroup(groupId);
        if (entries.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList films = new ArrayList<>(entries.size());
        for (CustomGroupEntryEntity entry : (ArrayList<CustomGroupEntryEntity>) entries) {
            // Entries of another user or playlist are skipped. Only VOD entries are resolved, in
            // entry order.
            if (entry == null || entry.playlistId != playlistId || entry.userId != userId) {
                continue;
            }
            String contentType = entry.contentType;
            if (contentType != null && contentType.equalsIgnoreCase("VOD")) {
                // contentId is narrowed to int for the lookup.
                FilmEntity film = db.filmDao().findById((int) entry.contentId, userId, playlistId);
                if (film != null) {
                    films.add(film);
                    continue;
                }
                // A film that no longer exists is logged and dropped, so the result can be shorter
                // than the entry list.
                Log.w("FadeMove", "loadCustomFilms: film " + entry.contentId + " introuvable pour le groupe " + groupId);
            }
        }
        return films;
    }

    /** Compares two group lists by id, displayed name and order. */
    public static boolean sameGroups(ArrayList first, ArrayList second) {
        if (first == second) {
            return true;
        }
        // A null first list with a non-null second gives false.
        if (first != null) {
            if (first.size() != second.size()) {
                return false;
            }
            // Lists are compared position by position, so a reorder counts as a change.
            for (int i = 0; i < first.size(); i++) {
                GroupEntity a = (GroupEntity) first.get(i);
                GroupEntity b = (GroupEntity) second.get(i);
                if (a != b) {
                    if (a == null || b == null) {
                        return false;
                    }
                    if (a.getId() != b.getId()) {
                        return false;
                    }
                    // Names compare as displayed: the custom name, or the original name when there
                    // is none.
                    if (!Objects.equals(a.getCustomName() != null ? a.getCustomName() : a.getOriginalName(),
                            b.getCustomName() != null ? b.getCustomName() : b.getOriginalName())) {
                        return false;
                    }
                    if (a.getOrder() != b.getOrder()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public static ArrayList loadCustomSeries(AppDatabase db, long groupId, long userId, long playlistId) {
        ArrayList entries = db.customGroupEntryDao().getEntriesForGroup(groupId);
        if (entries.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList series = new ArrayList<>(entries.size());
        for (CustomGroupEntryEntity entry : (ArrayList<CustomGroupEntryEntity>) entries) {
            // Same rules as loadCustomFilms, applied to SERIE entries.
            if (entry == null || entry.playlistId != playlistId || entry.userId != userId) {
                continue;
            }
            String contentType = entry.contentType;
            if (contentType != null && contentType.equalsIgnoreCase("SERIE")) {
                SerieEntity serie = db.serieDao().findById((int) entry.contentId, userId, playlistId);
                if (serie != null) {
                    series.add(serie);
                    continue;
                }
                Log.w("FadeMove",
                        "loadCustomSeries: s\u00e9rie " + entry.contentId + " introuvable pour le groupe " + groupId);
            }
        }
        return series;
    }

    public final void loadContentForType(String type, long eventId, boolean fromUser,
                                         ContentCallback cb) {

        String tag = normalizeTypeKey(type);
        // Every type other than series, live included, reads the films cache bucket.
        String tag2 = !"series".equalsIgnoreCase(tag) ? "films" : "series";

        List cachedData = (List) cache.get(tag2);
        if (cachedData != null && !cachedData.isEmpty()) {
            // While paused, a copy of the cached list is posted to the main handler instead of
            // going to the executor. The running path hands the cached list itself to the task.
            if (isPaused) {
                ArrayList dataCopy = new ArrayList<>(cachedData);
                mainHandler2.post(new PostRunnable(this, dataCopy, tag, fromUser, eventId, cb, 1));
            } else {
                executor.execute(new LoadTask(this, cachedData, tag, fromUser, eventId, cb));
            }
            return;
        }
        // A missing or empty cache entry leads to a fresh load that gets both the type key and the
        // cache bucket.
        executor.execute(new LoadTask(this, tag, tag2, fromUser, eventId, cb));
    }

    public final void updatePositionText(int position) {
        if (categoryPositionText == null) return;

        // The text is left unchanged while a load is running, so it never shows the count of a
        // half-filled list.
        if (loadInProgress) return;

        int totalCountPhysical = (adapter != null)
                ? adapter.items.size()
                : pendingItems.size();

        // A positive pendingScrollPosition replaces the loaded count as the total. With 10 items
        // loaded and pendingScrollPosition 50, position 3 shows "4/50".
        int totalForText = pendingScrollPosition > 0
                ? pendingScrollPosition
                : totalCountPhysical;

        String prefix = currentCategory != null
                ? currentCategory.toUpperCase(Locale.getDefault())
                : getString(R.string.vod_group_all).toUpperCase(Locale.getDefault());

        if (favoritesMode) {
            switch (favoritesFilter) {
                case "films":
                    prefix = getString(R.string.category_indicator_favorites_movies);
                    break;
                case "series":
                    prefix = getString(R.string.category_indicator_favorites_series);
                    break;
                default:
                    prefix = getString(R.string.category_indicator_favorites);
                    break;
            }
        }

        // History is checked after favorites, so its prefix wins if both modes are set.
        if (historyMode) {
            switch (pendingMessage) {
                case "films":
                    prefix = getString(R.string.category_indicator_history_movies);
                    break;
                case "series":
                    prefix = getString(R.string.category_indicator_history_series);
                    break;
                default:
                    prefix = getString(R.string.category_indicator_history);
                    break;
            }
        }

        // The index is clamped to the loaded items and shown 1-based. Position 12 of 10 items
        // shows 10/10, and an empty list shows 0/0.
        int safeIdx = (totalCountPhysical == 0)
                ? 0
                : Math.max(0, Math.min(position, totalCountPhysical - 1));
        int displayIndex = (totalForText == 0)
                ? 0
                : Math.min(safeIdx + 1, totalForText);

        final String newText = String.format(
                Locale.getDefault(),
                "%s (%d/%d)",
                prefix,
                displayIndex,
                totalForText
        );

        final float alphaTarget = 1f;

        categoryPositionText.setText(newText);
        categoryPositionText.setAlpha(alphaTarget);
        categoryPositionText.invalidate();

    }

    public final String buildGroupKey(long groupId, String originalName, String contentType) {
        String normalizedType = normalizeTypeKey(contentType);
        if (originalName != null) {
            // Favorites get one key for every content type, while history keys carry the type.
            if ("Favoris".equalsIgnoreCase(originalName)) {
                return "special:favoris";
            }
            // Matched against the localized history title, so the result depends on the current
            // locale.
            if (getString(R.string.text_historique_de_lecture).equalsIgnoreCase(originalName)) {
                return b0_2.k("special:history:", normalizedType);
            }
        }
        // Example: group 42 of type VOD gives films#42.
        return normalizedType + "#" + groupId;
    }

}
