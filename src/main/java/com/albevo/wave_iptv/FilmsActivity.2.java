package com.albevo.wave_iptv;

import a0.LogMessageBuilder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.d0;
import androidx.media3.exoplayer.analytics.b0_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.d_2;
import androidx.recyclerview.widget.u_2;

import b3.FilmsHolderCallback;

import com.bumptech.glide.p_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.customgroups.FocusChangeListener;
import app.ui.ActionClickListener;
import app.ui.ChannelFavState;
import app.ui.CounterTask;
import app.ui.DelayedActionRunnable;
import app.ui.DelayedRunnable;
import app.ui.DrawableTransitionTarget;
import app.ui.EntityList;
import app.ui.FilmActionRunnable;
import app.ui.FilmsAdapter;
import app.ui.FilmsAnimationListener;
import app.ui.FilmsInteraction;
import app.ui.FilmsLoadCallback;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsWidthAnimator;
import app.ui.GroupLoadTask;
import app.ui.GroupLoader;
import app.ui.GroupQueryTask;
import app.ui.GroupResultCallback;
import app.ui.InitialLoadTask;
import app.ui.KeyListener2;
import app.ui.PagedListState;
import app.ui.PositionListener;
import app.ui.RefreshRunnable;
import app.ui.SerieDetailsRunnable;
import app.ui.TypeTask;

import ga.FilmCardBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import jc.EpgMarker;
import la.SessionManager2;

import m5.ImageRequestOptions;

import q5.MainExecutor;

import rc.SubscribeOp;

import vc.WorkerSchedulers;

import x4.ImageOptions;

public class FilmsActivity extends BaseActivity implements
        View.OnFocusChangeListener, FilmsInteraction, FilmsScreenCallback, PositionListener {

    public String currentTitle;
    public SearchView searchView;
    public ValueAnimator fadeAnimator;
    public DrawerLayout drawerLayout;
    public RecyclerView groupRecyclerView;
    public GroupLoadTask pendingHideRunnable;
    public View detailPanel;
    public String contentType;
    public String currentGroupKey;
    public ImageButton btnSort;
    public ExecutorService executor;
    public View viewModeContainer;
    public Handler mainHandler;
    public ImageButton viewModeButton;
    public AppDatabase database;
    public GroupLoader groupLoader;
    public ChannelFavState categoryAdapter;
    public PagedListState currentGroup;
    public FilmCardBinder historyAdapter;
    public h_2 scrollListener;
    public SessionManager2 countsStore;
    public UserDao userDao;
    public EntityList adapter;
    public boolean isVodBlocked;
    public ShapeableImageView posterImage;
    public RecyclerView recyclerView;
    public String activeGroup;
    public View favorisIndicator;
    public String subtitle;
    public TextView categoryPositionText;
    public DelayedRunnable loadingListener;
    public int focusedIndex;
    public ImageView mainFilmImage;
    public float dimAlpha;
    public TextView titleView;
    public TextView filmSummaryText;
    public TextView emptyMessageText;
    public TextView genreView;
    public TextView durationView;
    public TextView directorView;
    public TextView directorText;
    public View leftPanel;
    public TextView castText;
    public TextView noteValueText;
    public TextView contentTypeValue;
    public RatingBar ratingBar;
    public TextView activePlaylistLabel;
    public WeakReference focusedViewRef;
    public String lastFocusKey;
    public boolean gridMode;
    public View drawerReturnFocusView;
    public long currentGroupId;
    public boolean groupLocked;
    public final ArrayList allItems;
    public boolean groupModeDirty;
    public long lastSelectionTime;
    public final AtomicLong requestCounter;
    public int selectedIndex2;
    public final Handler delayHandler;
    public int collapsedMenuWidth;
    public int expandedMenuWidth;
    public boolean paddingResetOnce;
    public boolean favoritesMode;
    public String pendingMessage;
    public String currentCategory;
    public final ArrayList displayedGroups;
    public boolean historyMode;
    public boolean forceInitialStaticMenuFocus;
    public boolean suppressRecyclerViewFocusOnce;
    public boolean animationsEnabled;
    public int detailWidth;
    public String favoritesFilter;
    public final Handler hideHandler;
    public final AtomicLong lastTransitionTime;
    public volatile boolean isTransitioning;
    public boolean disableStaticMenuAnimation;
    public final Handler uiHandler;
    public final EpgMarker subscriptions;

    /**
     * Loads the screen's starting content. Both session ids must be set; -1 for either means no
     * profile is selected, so the list is hidden and nothing is loaded.
     */
    public final void loadInitialContent() {
        long playlistId = countsStore.getPlaylistId();
        long userId = countsStore.getUserId();
        if (playlistId == -1L || userId == -1L) {
            if (emptyMessageText != null) {
                emptyMessageText.setText(getString(R.string.btn_session_invalide_veuillez_selectionner_un_profil));
                emptyMessageText.setVisibility(View.VISIBLE);
            }
            if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            return;
        }

        // An explicit "initialContentType" extra on the intent takes precedence over the type
        // saved as "lastContentType".
        Intent callingIntent = getIntent();
        String targetTypeApp = null;
        if (callingIntent != null && callingIntent.hasExtra("initialContentType")) {
            targetTypeApp = callingIntent.getStringExtra("initialContentType");
        }

        SharedPreferences sharedPref = getSharedPreferences("WaveIPTVPrefs", Context.MODE_PRIVATE);
        if (targetTypeApp == null) {
            targetTypeApp = readPreference(sharedPref, "lastContentType");
        }

        // The group is read from the type-specific key first ("lastGroup_films" or
        // "lastGroup_series"), then from the generic "lastGroup". Any other type goes straight to
        // the generic key.
        String targetGroupOriginalName = null;
        if (targetTypeApp != null) {
            if ("films".equalsIgnoreCase(targetTypeApp)) {
                targetGroupOriginalName = readPreference(sharedPref, "lastGroup_films");
            } else if ("series".equalsIgnoreCase(targetTypeApp)) {
                targetGroupOriginalName = readPreference(sharedPref, "lastGroup_series");
            }
            if (targetGroupOriginalName == null) {
                targetGroupOriginalName = readPreference(sharedPref, "lastGroup");
            }
        } else {
            targetGroupOriginalName = readPreference(sharedPref, "lastGroup");
        }

        b0_2.w(LogMessageBuilder.start("loadInitialContent: startup targetTypeApp=", targetTypeApp,
                        ", targetGroupOriginalName=", targetGroupOriginalName, ", hasIntentType="),
                callingIntent != null && callingIntent.hasExtra("initialContentType"), "FilmsActivity");

        // The background load needs both a type and a group name. Without a group, the first
        // visible group of the type is looked up instead, with "films" used when no type is known
        // either.
        if (targetGroupOriginalName != null && targetTypeApp != null) {
            executor.execute(new InitialLoadTask(this, targetTypeApp, userId, targetGroupOriginalName, playlistId));
        } else {
            String fallbackType = targetTypeApp != null ? targetTypeApp : "films";
            Log.d("FilmsActivity", "loadInitialContent: aucun groupe connu, recherche premier groupe visible pour type=" + fallbackType);
            runOnUiThread(new TypeTask(this, fallbackType, 3));
        }
    }

    /**
     * The clear button shows only when favorites mode has items, or history mode has items in the
     * history adapter or, failing that, in whatever adapter the list currently holds. Focus and
     * key listeners are set on every call, even when the button ends up hidden.
     */
    public final void updateClearButton() {
        View clearContainer = findViewById(R.id.clearButtonContainer);
        ImageButton clearButton = findViewById(R.id.btnClearAll);
        if (clearContainer == null || clearButton == null) return;

        boolean showButton = false;

        if (favoritesMode && adapter != null && adapter.items.size() > 0) {
            clearButton.setOnClickListener(new ActionClickListener(this, 8));
            clearButton.setContentDescription(getString(R.string.text_effacer_tous_les_favoris));
            showButton = true;
        } else if (historyMode) {
            if (historyAdapter != null && historyAdapter.getItemCount() > 0) {
                clearButton.setOnClickListener(new ActionClickListener(this, 9));
                clearButton.setContentDescription(getString(R.string.btn_effacer_tout_lhistorique));
                showButton = true;
            }
            if (!showButton && recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0) {
                clearButton.setOnClickListener(new ActionClickListener(this, 11));
                clearButton.setContentDescription(getString(R.string.btn_effacer_tout_lhistorique));
                showButton = true;
            }
        } else {
            showButton = false;
        }

        clearButton.setOnFocusChangeListener(new FocusChangeListener(this, clearButton, 3));
        clearButton.setOnKeyListener(new KeyListener2(this, 2));
        clearContainer.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the grouped view for films or series only. groupModeDirty is set before the query
     * starts, so further calls return early while it stays set.
     */
    public final void loadGroupedView() {
        if ( !hasValidPlaylist(currentGroupId) ) return;
        if (groupModeDirty) return;
        String type = contentType != null ? contentType : "films";
        if (!"films".equalsIgnoreCase(type) && !"series".equalsIgnoreCase(type)) return;

        SessionManager2 session = SessionManager2.getInstance(this);
        long playlistId = session.getPlaylistId();
        long userId = session.getUserId();
        if (playlistId == -1L || userId == -1L) {
            emptyMessageText.setVisibility(View.VISIBLE);
            emptyMessageText.setText(getString(R.string.grouped_view_error));
            return;
        }

        groupModeDirty = true;
        // Old rows and the selection are dropped before the query, so the loading message never
        // shows next to stale items.
        allItems.clear();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        currentGroup = null;
        selectedIndex2 = 0;

        emptyMessageText.setVisibility(View.VISIBLE);
        emptyMessageText.setText(getString(R.string.grouped_view_loading));
        // The request id, group id and group key are captured now, so both callbacks receive the
        // values as of this call, not whatever the fields hold when the result arrives.
        long reqId = requestCounter.get();
        long gId = currentGroupId;
        String gKey = currentGroupKey;

        // Requête en arrière-plan, résultat traité sur le thread principal
        GroupQueryTask query = new GroupQueryTask(this, type, 1, playlistId, userId);
        // The query runs on the background scheduler and its success or error callback is
        // delivered on the main scheduler. The subscription is kept in subscriptions.
        SubscribeOp source = new qc.CallableSource(query, 1).runOn(WorkerSchedulers.background);
        ic.UiScheduler mainScheduler = ic.UiSchedulers.main();
        oc.Subscription subscription = new SubscribeOp(source, mainScheduler, 0)
                .subscribe(
                        new GroupResultCallback(this, reqId, gId, gKey, 0),
                        new GroupResultCallback(this, reqId, gId, gKey, 1)
                );
        subscriptions.add(subscription);
    }

    /**
     * Starts no image request once the activity is finishing or destroyed. The current drawable is
     * captured first and passed to the target along with the new image. film must not be null.
     */
    public final void loadFilmPoster(FilmEntity film, ImageView target) {
        if (isFinishing() || isDestroyed() || target == null) return;
        if (film.posterUrl != null && !film.posterUrl.isEmpty()) {
            Drawable old = target.getDrawable();
            p_2 req = com.bumptech.glide.c_2.b(this).e(this)
                    .l(film.posterUrl)
                    .a(getRequestOptions().withCacheStrategy(ImageOptions.CACHE_STRATEGY)
                            .withPriority(com.bumptech.glide.k_2.HIGH));
            req.J(new DrawableTransitionTarget(old, target, 0), null, req, MainExecutor.INSTANCE);
        } else {
            target.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Only films and series open details. Any other item only updates currentTitle.
     */
    public final void selectItem(Object item) {
        currentTitle = extractTitle(item);
        if (item instanceof FilmEntity) {
            pulseDetailsThen(new FilmActionRunnable(this, (FilmEntity) item, 1));
        } else if (item instanceof SerieEntity) {
            pulseDetailsThen(new SerieDetailsRunnable(this, (SerieEntity) item, 1));
        }
    }

    /**
     * Builds the virtual "all" group with a fixed id of -1000. contentType must not be null. The
     * category id is lower-cased with Locale.US, so "SERIES" gives "virtual_all_series" whatever
     * the device locale.
     */
    public final GroupEntity createAllGroup(long playListId, long userId, String contentType) {
        GroupEntity allGroup = new GroupEntity();
        allGroup.setId(-1000L);
        allGroup.setPlaylistId(playListId);
        allGroup.userId = userId;
        allGroup.setType(contentType);

        // Ordre très négatif pour que ce groupe passe en premier
        allGroup.setOrder(Integer.MIN_VALUE + 1); // -2147483647

        allGroup.setVisible(true);
        allGroup.setCategoryId("virtual_all_" + contentType.toLowerCase(Locale.US));
        String allLabel = getString(R.string.vod_group_all);        // "Tous" traduit
        allGroup.setOriginalName(allLabel);
        allGroup.setCustomName(allLabel);
        allGroup.setAddedOn(new Date());

        return allGroup;
    }

    public final void loadSeriePoster(SerieEntity serie, ImageView target) {
        if (isFinishing() || isDestroyed() || target == null) return;
        if (serie.coverUrl != null && !serie.coverUrl.isEmpty()) {
            Drawable old = target.getDrawable();
            p_2 req = com.bumptech.glide.c_2.b(this).e(this)
                    .l(serie.coverUrl)
                    .a(getRequestOptions().withCacheStrategy(ImageOptions.CACHE_STRATEGY)
                            .withPriority(com.bumptech.glide.k_2.HIGH));
            req.J(new DrawableTransitionTarget(old, target, 1), null, req, MainExecutor.INSTANCE);
        } else {
            target.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Rebuilds the group list. newGroups may be null (treated as empty), but countMap must not be
     * null because it is read when the groups are unchanged.
     */
    public final void updateGroupList(HashMap countMap, List newGroups) {
        if (groupRecyclerView == null) {
            return;
        }

        ArrayList<GroupEntity> groups;
        if (newGroups == null) {
            groups = new ArrayList<>();
        } else {
            // The copy keeps later changes to the caller's list from reaching displayedGroups or
            // the adapter.
            groups = new ArrayList<>(newGroups); // snapshot
        }

        String typeLabel = "series".equalsIgnoreCase(contentType) ? "SERIE" : "VOD";
        FilmsAdapter adapter = groupRecyclerView.getAdapter() instanceof FilmsAdapter
                ? (FilmsAdapter) groupRecyclerView.getAdapter()
                : null;

        // Lists can only count as the same once an adapter exists. The first call always installs
        // a new adapter.
        boolean sameGroups = adapter != null && sameGroups(this.displayedGroups, groups);

        if (!sameGroups) {
            this.displayedGroups.clear();
            this.displayedGroups.addAll(groups);
        }

        if (adapter != null) {
            adapter.typeLabel = typeLabel; // toujours à jour

            if (!sameGroups) {
                ArrayList<GroupEntity> safeList = new ArrayList<>(groups);
                if (adapter.groups != safeList) {
                    boolean same = adapter.groups != null && adapter.groups.size() == safeList.size();

                    // Same length is not enough: each pair must match on id, order and display
                    // name, where the custom name wins over the original name. Reordered groups
                    // therefore count as a change.
                    if (same) {
                        for (int i = 0; i < adapter.groups.size(); i++) {
                            GroupEntity o = (GroupEntity) adapter.groups.get(i);
                            GroupEntity n = safeList.get(i);
                            if (o == n) continue;
                            if (o == null || n == null
                                    || o.getId() != n.getId()
                                    || o.getOrder() != n.getOrder()) { // comparer aussi l'ordre
                                same = false;
                                break;
                            }
                            String so = o.getCustomName() != null ? o.getCustomName() : o.getOriginalName();
                            String sn = n.getCustomName() != null ? n.getCustomName() : n.getOriginalName();
                            if (!Objects.equals(so, sn)) {
                                same = false;
                                break;
                            }
                        }
                    }

                    // The new list is installed in the adapter before the computed differences are
                    // dispatched, so the notified positions bind against the new data.
                    if (!same) {
                        u_2 dr = d_2.e(
                                new d0(adapter.groups, safeList) // ancienne liste puis nouvelle
                        );
                        adapter.groups = safeList;
                        dr.b(adapter);
                    }
                }
            }

        } else {

            adapter = new FilmsAdapter(FilmsActivity.this, groups, new FilmsLoadCallback(this, 6), typeLabel);
            groupRecyclerView.setAdapter(adapter);

            this.displayedGroups.clear();
            this.displayedGroups.addAll(groups);
        }

        // Unchanged groups skip the reselection below. Counts are refreshed only when some were
        // supplied.
        if (sameGroups) {
            if (!countMap.isEmpty()) {
                refreshAdapters();
            }
            return;
        }

        // The selection is posted so it runs after the adapter change is laid out. With these
        // bounds the index is always 0, the first group; for 5 groups, min(0, 4) = 0 and max(0, 0)
        // = 0.
        if (!groups.isEmpty()) {
            int safeIndex = Math.max(0, Math.min(0, groups.size() - 1));
            groupRecyclerView.post(new DelayedActionRunnable(this, safeIndex, 5));
        }
    }

    /**
     * The rating is hidden rather than zeroed, so an empty panel shows no stars.
     */
    public final void clearDetails() {
        currentTitle = null;
        titleView.setText("");
        filmSummaryText.setText("");
        durationView.setText("");
        genreView.setText("");
        directorView.setText("");
        directorText.setText("");
        castText.setText("");
        ratingBar.setVisibility(View.GONE);
        noteValueText.setVisibility(View.GONE);
        mainFilmImage.setImageResource(R.drawable.default_image);
    }

    /**
     * When the executor or handler field is null, a new single-thread executor or a main-looper
     * handler is used for this call.
     */
    public final void loadInBackground(long playListId) {
        Executor safeExecutor = (executor != null) ? executor : Executors.newSingleThreadExecutor();
        Handler safeHandler = (mainHandler != null) ? mainHandler : new Handler(Looper.getMainLooper());
        safeExecutor.execute(new androidx.media3.exoplayer.video.k_2(FilmsActivity.this, playListId, safeHandler, 2));
    }

    public final void showFilmDetails(FilmEntity film) {
        if (film == null) return;
        currentTitle = extractTitle(film);
        pulseDetailsThen(
                new FilmActionRunnable(this, film, 2)
        );
    }

    /**
     * Same collapse as runAfterCollapse but with no follow-up action. isTransitioning is cleared
     * even when animations are off.
     */
    public final void hideDetailPanel() {
        isTransitioning = false;
        if (!animationsEnabled) {
            return;
        }

        if (groupLoader != null) {
            uiHandler.removeCallbacks(groupLoader);
            groupLoader = null;
        }

        if (pendingHideRunnable != null) {
            hideHandler.removeCallbacks(pendingHideRunnable);
            pendingHideRunnable = null;
        }

        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }

        clearDetailState();

        fadeAnimator = ValueAnimator.ofInt(detailWidth, 0);
        fadeAnimator.setDuration(200);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(new FilmsWidthAnimator(this, 0));
        fadeAnimator.addListener(new FilmsAnimationListener(this, 1));
        fadeAnimator.start();
    }

    /**
     * The mode flags, group name and type are set before the key is built, because
     * buildGroupIdentifier reads them. The history key uses the id -2.
     */
    public final void showHistory() {
        historyMode = true;
        favoritesMode = false;
        activeGroup = "Historique de lecture";
        contentType = "historique";
        currentGroupKey = buildGroupIdentifier(-2L, activeGroup, contentType);
        if (groupLocked) {
            exitGroupMode();
        }
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();

        if (currentAdapter != historyAdapter && currentAdapter != adapter) {
            Log.d("FadeMove", "Adaptateur actuel dans RecyclerView: " +
                    (currentAdapter != null ? currentAdapter.getClass().getSimpleName() : "null"));
        }
        // Only the adapter currently attached is refreshed on the UI thread. The background
        // refresh below runs either way.
        if (currentAdapter instanceof EntityList && currentAdapter == adapter) {

            runOnUiThread(new RefreshRunnable(this, 2));
        } else if (currentAdapter instanceof FilmCardBinder && currentAdapter == historyAdapter) {
            runOnUiThread(new RefreshRunnable(this, 3));
        }

        executor.execute(new RefreshRunnable(this, 4));
    }

    /**
     * While animating in group mode, poster loads are delayed by 600 ms. Each call removes the
     * previous pending load, so during fast scrolling only the last film within 600 ms is loaded.
     */
    public final void updatePoster(FilmEntity film, boolean animating) {
        if (film.posterUrl != null && !film.posterUrl.isEmpty()) {
            if (animating && groupLocked) {
                FilmActionRunnable loader = new FilmActionRunnable(this, film, 3);
                if (loadingListener != null) delayHandler.removeCallbacks(loadingListener);
                loadingListener = new DelayedRunnable(loader, 0);
                delayHandler.postDelayed(loadingListener, 600);
            } else {
                loadFilmPoster(film, mainFilmImage);
            }
        } else {
            mainFilmImage.setImageResource(R.drawable.default_image);
        }
    }

    /**
     * The action always runs. It runs at once when animations are off or there is no left panel;
     * otherwise it is handed to the collapse animation's listener.
     */
    public final void runAfterCollapse(Runnable action) {
        isTransitioning = false;
        if (!animationsEnabled) {
            action.run();
            return;
        }

        // The pending hide and any running animator are cancelled before the leftPanel check, so
        // even the direct path stops a collapse already in progress.
        if (pendingHideRunnable != null) {
            hideHandler.removeCallbacks(pendingHideRunnable);
            pendingHideRunnable = null;
        }
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }

        if (leftPanel == null) {
            action.run();
            return;
        }

        if (groupLoader != null) {
            uiHandler.removeCallbacks(groupLoader);
            groupLoader = null;
        }

        clearDetailState();
        disableStaticMenuAnimation = true;

        // Collapses the detail width to 0 over 200 ms. Starting a new animator only after
        // cancelling the old one keeps two animators from driving the same width.
        fadeAnimator = ValueAnimator.ofInt(detailWidth, 0);
        fadeAnimator.setDuration(200);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(new FilmsWidthAnimator(this, 2));
        fadeAnimator.addListener(new FilmsHolderCallback(this, action, 2));
        fadeAnimator.start();
    }

    /**
     * getResourceEntryName throws for ids without a resource name, including View.NO_ID. Such
     * views are logged as the hex id, so -1 becomes "unknown-ffffffff".
     */
    public final void logFocusState(String step) {
        View focused = getCurrentFocus();
        String focusStr;

        if (focused == null) {
            focusStr = "null";
        } else {
            try {
                // Récupère le nom de l'ID si possible
                focusStr = getResources().getResourceEntryName(focused.getId());
            } catch (Resources.NotFoundException e) {
                // Si pas de nom explicite, fallback sur l'ID hexadécimal
                focusStr = "unknown-" + Integer.toHexString(focused.getId());
            }
        }

        b0_2.w(LogMessageBuilder.start("[FOCUS] ", step, " | current=", focusStr, ", forceInitialStaticMenuFocus=")
                        .append(forceInitialStaticMenuFocus)
                        .append(", suppressRecyclerViewFocusOnce=").append(suppressRecyclerViewFocusOnce)
                        .append(", disableStaticMenuAnimation="),
                disableStaticMenuAnimation, "FilmsActivity");
    }

    /**
     * Shown only in group mode. When totalCount is 0 or less, the loaded item count is used.
     * position is zero-based and shown one-based, clamped to the total: position 9 with 5 items
     * shows 5/5, and an empty group shows 0/0.
     */
    public final void updateGroupCounter(PagedListState group, int position) {
        if (groupLocked && categoryPositionText != null) {
            if (group == null) {
                categoryPositionText.setText("");
                return;
            }

            int total = group.totalCount;
            if (total <= 0) {
                total = group.items.size();
            }
            int safePosition = total == 0 ? 0 : Math.min(position + 1, total);

            String formatted = String.format(
                    Locale.getDefault(),
                    "%s • %s (%d/%d)",
                    getString(R.string.vod_group_all),
                    group.name,
                    safePosition,
                    total
            );
            categoryPositionText.setText(formatted);
        }
    }

    /**
     * An unset user (-1) clears the label instead of starting a count.
     */
    public final void updateCount() {
        if (activePlaylistLabel == null || countsStore == null) return;

        long userId = countsStore.getUserId();

        if (userId == -1) {
            activePlaylistLabel.setText("");
            return;
        }
        executor.execute(new CounterTask(this, userId, 2));
    }

    /**
     * By default, right from the search view goes to btnSort. When the view-mode button is
     * available, the search view and its text field are pointed at it instead, while search_plate
     * and the forward targets stay on btnSort.
     */
    public final void configureToolbarFocus(boolean viewModeAvailable) {
        Log.d("FilmsActivity", "=== configureToolbarFocusTargets ===");
        Log.d("FilmsActivity", "viewModeAvailable: " + viewModeAvailable);
        Log.d("FilmsActivity", "nextRightTarget ID: 2131427578 (" +
                (viewModeAvailable ? "btnViewMode" : "btnSort") + ")");
        Log.d("FilmsActivity", "searchView != null: " + (searchView != null));
        Log.d("FilmsActivity", "btnViewMode != null: " + (viewModeButton != null));
        b0_2.w(new StringBuilder("btnSort != null: "), btnSort != null, "FilmsActivity");

        if (viewModeButton != null) {
            Log.d("FilmsActivity", "btnViewMode.isFocusable(): " + viewModeButton.isFocusable());
            Log.d("FilmsActivity", "btnViewMode.getVisibility(): " + viewModeButton.getVisibility());
            Log.d("FilmsActivity", "btnViewMode.isEnabled(): " + viewModeButton.isEnabled());
        }

        if (viewModeContainer != null) {
            Log.d("FilmsActivity", "viewModeContainer.getVisibility(): " + viewModeContainer.getVisibility());
            Log.d("FilmsActivity", "viewModeContainer.isFocusable(): " + viewModeContainer.isFocusable());
        }

        // SEARCHVIEW → dynamique selon si le bouton existe vraiment
        if (searchView != null) {
            // Par défaut vers btnSort
            searchView.setNextFocusRightId(R.id.btnSort);
            searchView.setNextFocusForwardId(R.id.btnSort);
            Log.d("FilmsActivity", "SearchView nextFocusRight set to: 2131427578");

            // Même chose pour le champ de saisie interne
            View searchEditText = searchView.findViewById(R.id.search_src_text);
            if (searchEditText != null) {
                searchEditText.setNextFocusRightId(R.id.btnSort);
                searchEditText.setNextFocusForwardId(R.id.btnSort);
                Log.d("FilmsActivity", "SearchText nextFocusRight set to: 2131427578");
            }

            View plateEditText = searchView.findViewById(R.id.search_plate);
            if (plateEditText != null) {
                plateEditText.setNextFocusRightId(R.id.btnSort);
                Log.d("FilmsActivity", "SearchPlate nextFocusRight set to: 2131427578");
            }

            // Force direct vers le vrai btnViewMode si disponible
            if (viewModeAvailable) {
                View realBtnViewMode = findViewById(R.id.btnViewMode);
                if (realBtnViewMode != null) {
                    searchView.setNextFocusRightId(realBtnViewMode.getId());
                    Log.d("FilmsActivity", "FORCE: SearchView nextFocusRight set directly to actual btnViewMode: " + realBtnViewMode.getId());

                    // Même chose pour le champ de saisie
                    View plateEdit = searchView.findViewById(R.id.search_src_text);
                    if (plateEdit != null) {
                        plateEdit.setNextFocusRightId(realBtnViewMode.getId());
                        Log.d("FilmsActivity", "FORCE: SearchEditText nextFocusRight set to: " + realBtnViewMode.getId());
                    }
                }
            }
        }

        // btnViewMode
        if (viewModeButton != null) {
            viewModeButton.setNextFocusLeftId(R.id.searchView);      // LEFT → searchView
            viewModeButton.setNextFocusRightId(R.id.btnSort);         // RIGHT → btnSort (bouton de tri)
            viewModeButton.setNextFocusDownId(R.id.rvFilmThumbnails); // DOWN → liste
            // UP points back at the button itself, so pressing up does not move focus out of the
            // toolbar.
            viewModeButton.setNextFocusUpId(R.id.btnViewMode);        // UP → reste sur btnViewMode
            Log.d("FilmsActivity", "btnViewMode navigation configured: LEFT->searchView, RIGHT->btnSort");
        }

        // btnSort → conditionnel
        if (btnSort != null) {
            // Left from sort mirrors the right links above: the view-mode button when available,
            // otherwise the search view.
            int leftTarget = viewModeAvailable ? R.id.btnViewMode : R.id.searchView;
            btnSort.setNextFocusLeftId(leftTarget);
            Log.d("FilmsActivity", "btnSort nextFocusLeft set to: " + leftTarget + " (" +
                    (viewModeAvailable ? "btnViewMode" : "searchView") + ")");
        }
    }

}
