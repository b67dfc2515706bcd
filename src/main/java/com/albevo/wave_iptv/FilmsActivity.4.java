package com.albevo.wave_iptv;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.k2;
import androidx.leanback.widget.n0_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.p1_2;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import app.ui.MenuAnimationEnd;
import app.ui.ChannelGridAdapter;
import app.ui.AppCache;
import app.ui.StickyHeaderDecoration;
import app.ui.ChannelHistoryManager;
import app.ui.ProfileTask;
import app.ui.PagedListState;
import app.ui.FilmsUpdateConsumer;
import app.ui.PositionListener;
import app.ui.ItemSelectListener;
import app.ui.FilmsScreenCallback;
import app.ui.EntityList;
import app.ui.CountsOrContentTask;
import app.ui.FilmsLoadCallback;
import app.ui.FilmsUiTask;
import app.ui.FilmsActionTask;
import app.ui.WatchedStateCallback;
import app.ui.DelayedActionRunnable;
import app.ui.FavoriteToggleRunnable;
import app.ui.ChannelFavState;
import app.ui.GroupLoadTask;
import app.ui.GroupLoader;
import app.ui.MenuAnimatorListener;
import app.ui.WidthUpdateListener;
import app.ui.FocusPositionTask;
import app.ui.CountsSupplier;

import app.epg.FilmCardBinder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import markers.EpgMarker;

import session.SessionManager;

import reactive.CallableSingle;

import sources.SingleSource;

import operators.SingleOperator;

import schedulers.BackgroundSchedulers;

import mainthread.UiScheduler;
import mainthread.UiSchedulers;

import functions.ZipFunction;

/**
 * Screen that lists content by category, with a collapsible static side menu and a list that
 * switches between a flat grid and a grouped mode.
 */
public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, ItemSelectListener, FilmsScreenCallback, PositionListener {
    public ValueAnimator fadeAnimator;
    public DrawerLayout drawerLayout;
    public String contentType;
    public ExecutorService executor;
    public ImageButton viewModeButton;
    public AppDatabase database;
    public GroupLoader groupLoader;
    public ChannelFavState categoryAdapter;
    public k2 filmAdapter;
    public GroupDao groupDao;
    public PagedListState currentGroup;
    public FilmCardBinder historyAdapter;
    public BroadcastReceiver groupOrderReceiver;
    public BroadcastReceiver groupNameReceiver;
    public h_2 scrollListener;
    public int paddingLeft;
    public View headerView;
    public int paddingTop;
    public int paddingRight;
    public SessionManager countsStore;
    public int paddingBottom;
    public EntityList adapter;
    public boolean clipToPadding;
    public RecyclerView recyclerView;
    public String currentCategory;
    public View overlayView;
    public LinearLayout leftPane;
    public String subtitle;
    public View detailsPanel;
    public TextView categoryPositionText;
    public TextView[] menuLabels;
    public AnimatorSet focusAnimator;
    public int drawerWidthPx;
    public int collapsedMenuWidth;
    public float dimAlpha;
    public TextView emptyMessageText;
    public h_2 pageScrollListener;
    public View leftPanel;
    public GridLayoutManager gridLayoutManager;
    public RecyclerView favoritesRecycler;
    public TextView emptyDetailText;
    public AnimatorSet crossFadeAnimator;
    public ChannelGridAdapter groupsAdapter;
    public String activeGroup;
    public final HashMap cache;
    public long currentGroupId;
    public boolean isGroupMode;
    public final ArrayList allItems;
    public boolean groupModeDirty;
    public long lastRequestTime;
    public long lastEventTime;
    public final AtomicLong requestCounter;
    public final ChannelHistoryManager historyManager;
    public int selectedTileIndex;
    public boolean paddingApplied;
    public final ArrayList pendingItems;
    public int pendingScrollPosition;
    public int focusedIndex;
    public boolean menuFocusRequested;
    public final EpgMarker compositeDisposable;
    public final ConcurrentHashMap favoriteCache;
    public final ExecutorService backgroundExecutor;
    public final ArrayList groupDataList;
    public boolean loadingInProgress;
    public boolean reloadRequested;
    public boolean historyMode;
    public boolean eolScrollArmed;
    public boolean focusRequested;
    public boolean scrollPending;
    public volatile boolean countsPreloaded;
    public final p1_2 adapterObserver;
    public int selectedIndex;
    public String lastFocusKey;
    public final AtomicLong lastTransitionTime;
    public volatile boolean isTransitioning;
    public boolean isAnimatingOut;
    public boolean menuExpanded;

    /**
     * Leaves group mode and restores the flat grid. It returns at once when group mode is already
     * off, so repeated calls are harmless.
     */
    public final void exitGroupMode() {
        if (!isGroupMode)
            return;
        isGroupMode = false;
        if (viewModeButton != null) {
            viewModeButton.setImageResource(com.oscar.flix.R.drawable.ic_view_group_mode);
        }

        allItems.clear();
        groupModeDirty = false;
        currentGroup = null;
        selectedTileIndex = 0;

        if (gridLayoutManager != null) {
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        // paddingApplied means the saved padding fields hold the values to restore. Clearing it
        // stops a later call from applying them again.
        if (paddingApplied && recyclerView != null) {
            recyclerView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            recyclerView.setClipToPadding(clipToPadding);
            paddingApplied = false;
        }

        // Walk backwards so that removing an index does not shift decorations not yet checked.
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
            if (recyclerView.getItemDecorationAt(i) instanceof StickyHeaderDecoration) {
                recyclerView.removeItemDecorationAt(i);
            }
        }

        // Reattach the flat adapter and its listeners after the layout manager is back.
        recyclerView.setAdapter(adapter);
        adapter.setOnFocusChangeListener(this);
        adapter.itemListener = this;
        adapter.screenCallback = this;

        if (scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        if (pageScrollListener != null) {
            recyclerView.addOnScrollListener(pageScrollListener);
        }

        // An empty pendingItems shows the "no content" message instead of the grid.
        if (!pendingItems.isEmpty()) {
            adapter.submitItems(pendingItems);
            selectPosition(0);
            emptyMessageText.setVisibility(View.GONE);
        } else {
            emptyMessageText.setVisibility(View.VISIBLE);
            emptyMessageText.setText(getString(com.oscar.flix.R.string.text_aucun_contenu_disponible));
        }

        if (categoryPositionText != null) {
            categoryPositionText.setVisibility(View.VISIBLE);
        }
        updateViewModeToggleVisibility();
    }

    /**
     * A missing user or profile id (-1) skips the toggle and posts FilmsActionTask 4 to the UI
     * thread instead.
     */
    public final void runWhenCountsReady(Object item, boolean isFavorite)
    {
        long uid = SessionManager.getInstance(this).getUserId();
        long pid = SessionManager.getInstance(this).getProfileId();
        if (uid == -1 || pid == -1) { runOnUiThread(new FilmsActionTask(this, 4)); return; }
        runInBackground(new FavoriteToggleRunnable(this, item, isFavorite, uid, pid));
    }
    /**
     * Expands the static menu and shifts the drawer by the static width plus dimAlpha. The width
     * comes from leftPanel, not from the view resized here.
     */
    public final void applyMenuWidth() {View menu = findViewById(com.oscar.flix.R.id.static_menu); if (menu == null) return; ViewGroup.LayoutParams lp = menu.getLayoutParams(); lp.width = drawerWidthPx; menu.setLayoutParams(lp); showMenuTexts(); if (drawerLayout != null) drawerLayout.setTranslationX(getStaticMenuWidth() + dimAlpha); menuExpanded = true;
    }
    /**
     * Cancels any running fade, then records the key and the start time in lastTransitionTime. The
     * same time goes to the end callback, so a newer transition overwrites the stored value.
     */
    public final void startTitleTransition(String key)
    {
        if (leftPanel == null) return;
        if (fadeAnimator != null && fadeAnimator.isRunning()) fadeAnimator.cancel();
        lastFocusKey = key; isTransitioning = true; long now = SystemClock.uptimeMillis(); lastTransitionTime.set(now);
        MenuAnimationEnd menuAnimationEnd = new MenuAnimationEnd(this, key, now); animateMenuVisibility(false, menuLabels, menuAnimationEnd);
    }

    /**
     * Only views currently attached to the list fade. Items bound later keep their alpha.
     */
    public final void fadeOutEmptyViews()
    {
        if (emptyDetailText != null) fadeView(emptyDetailText, 0f, 80L, true);
        if (favoritesRecycler != null) { for (int i = 0; i < favoritesRecycler.getChildCount(); i++) { View child = favoritesRecycler.getChildAt(i); fadeView(child, 0f, 80L, true); } }
    }
    /**
     * Silently does nothing when no profile or user is set.
     */
    public final void loadGroupAsync(String name) { long pid = countsStore.getProfileId(); long uid = countsStore.getUserId(); if (pid == -1 || uid == -1) return; executor.execute(new GroupLoadTask(this, pid, uid, name, 1)); }

    /**
     * Null arguments are ignored. Generic keys are always written. The type-specific key is
     * written only for "films" or "series", compared case-insensitively. Failures are logged, not
     * thrown.
     */
    public final void persistLastGroup(String groupName, String contentType) {
        if (groupName == null || contentType == null) {
            return;
        }

        String sanitizedType = normalizeContentType(contentType);

        try {
            SharedPreferences prefs = getSharedPreferences("WaveIPTVPrefs", android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            migratePreferenceKey(editor, "lastGroup", groupName);
            migratePreferenceKey(editor, "lastContentType", sanitizedType);
            if ("films".equalsIgnoreCase(sanitizedType)) {
                migratePreferenceKey(editor, "lastGroup_films", groupName);
            } else if ("series".equalsIgnoreCase(sanitizedType)) {
                migratePreferenceKey(editor, "lastGroup_series", groupName);
            }
            editor.apply();
            Log.d("FilmsActivity", "persistLastGroupSelection: saved group='" + groupName + "' type=" + sanitizedType);
        } catch (Exception e) {
            Log.w("FilmsActivity", "persistLastGroupSelection: unable to persist selection", e);
        }
    }
    /**
     * With no selected id, FilmsUiTask 21 is posted instead. A selected id that is not in the
     * adapter does nothing. The follow-up runnable is posted after the scroll request so it runs
     * on a later main-loop pass.
     */
    public final void scrollToSelectedItem() {if (favoritesRecycler != null && groupsAdapter != null){Long sel=groupsAdapter.selectedId;if (sel != null){int pos=groupsAdapter.positionOf(sel);if (pos >= 0){RecyclerView.LayoutManager lm=favoritesRecycler.getLayoutManager();if (lm instanceof StickyFocusLinearLayoutManager){StickyFocusLinearLayoutManager st=(StickyFocusLinearLayoutManager) lm;st.scrollToStickyPosition(favoritesRecycler, pos);} else favoritesRecycler.p0(pos);favoritesRecycler.post(new DelayedActionRunnable(this, pos, 3));}} else{favoritesRecycler.post(new FilmsUiTask(this, 21));}}}
    /**
     * Drawer offset is the static menu width plus dimAlpha when expanded, and the width alone when
     * collapsed. With a 200 px menu and dimAlpha 40, that is 240 when shown and 200 when hidden.
     * Without the panel or drawer, the end state is applied at once and the callback runs
     * synchronously.
     */
    public final void animateMenuVisibility(final boolean isVisible, final TextView[] textViews, final MenuAnimationEnd onAnimationEnd) { final float staticWidth = getStaticMenuWidth(); final float targetX = staticWidth + (isVisible ? dimAlpha : 0);
    if (detailsPanel == null) {
        detailsPanel = findViewById(com.oscar.flix.R.id.static_menu);
    }
    if (detailsPanel == null || drawerLayout == null) { if (isVisible) showMenuTexts(); else hideMenuTexts(); if (drawerLayout != null) drawerLayout.setTranslationX(targetX); if (onAnimationEnd != null) onAnimationEnd.run(); menuExpanded = isVisible; return; }
    // Cancel any running menu animation first so two sets never drive the same width and
    // translation.
    final TextView[] targets = textViews != null ? textViews : menuLabels; if (focusAnimator != null) { focusAnimator.cancel(); focusAnimator = null; }
    final int startWidth = detailsPanel.getLayoutParams() != null ? detailsPanel.getLayoutParams().width : detailsPanel.getWidth();
    // A width within 1 px and a translation within 0.5 px count as already there.
    final int targetWidth = isVisible ? drawerWidthPx : collapsedMenuWidth; final float startX = drawerLayout.getTranslationX();
    // Already at the target state: apply it directly without animating
    if (Math.abs(startWidth - targetWidth) < 1 && Math.abs(startX - targetX) < 0.5f) { if (isVisible) { showMenuTexts(); for (TextView tv : targets != null ? targets : new TextView[0]) if (tv != null) { tv.setAlpha(1f); tv.setVisibility(View.VISIBLE); } } else { hideMenuTexts(); } drawerLayout.setTranslationX(targetX); menuExpanded = isVisible; if (onAnimationEnd != null) onAnimationEnd.run(); return; }
    // menuExpanded takes the target value before the animation starts, so it reports the
    // destination state while the animation is running.
    menuExpanded = isVisible; final ValueAnimator widthAnimator = ValueAnimator.ofInt(startWidth, targetWidth); widthAnimator.setDuration(150L);
    widthAnimator.setInterpolator(isVisible ? new DecelerateInterpolator(1.5f) : new AccelerateInterpolator(1.5f)); final int[] currentWidth = { startWidth };
    // On collapse, width and translation wait 30 ms so the 80 ms label fade gets a head start.
    // Collapse therefore ends after 180 ms.
    widthAnimator.addUpdateListener(new WidthUpdateListener(detailsPanel, 0, currentWidth)); if (!isVisible) widthAnimator.setStartDelay(30L);
    final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(drawerLayout, "translationX", startX, targetX); translationAnimator.setDuration(150L);
    translationAnimator.setInterpolator(isVisible ? new DecelerateInterpolator(1.5f) : new AccelerateInterpolator(1.5f)); if (!isVisible) translationAnimator.setStartDelay(30L);
    final ArrayList<Animator> animatorList = new ArrayList<>(); animatorList.add(widthAnimator); animatorList.add(translationAnimator);
    // On expand, labels fade in over 100 ms after a 50 ms delay and finish with the 150 ms width
    // change. Labels that are already opaque are set directly and not animated.
    if (targets != null) { if (isVisible) { for (View view : targets) { if (view == null) continue; view.setVisibility(View.VISIBLE); if (view.getAlpha() < 1f) { ObjectAnimator labelAnimator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1f); labelAnimator.setDuration(100L); labelAnimator.setStartDelay(50L); labelAnimator.setInterpolator(new LinearInterpolator()); animatorList.add(labelAnimator); } else view.setAlpha(1f); } } else { for (View view : targets) { if (view == null) continue; ObjectAnimator labelAnimator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f); labelAnimator.setDuration(80L); labelAnimator.setInterpolator(new LinearInterpolator()); labelAnimator.addListener(new n0_2(view, 6)); animatorList.add(labelAnimator); } } }
    // Width, translation and label fades run as one set. The listener receives the direction and
    // the end callback.
    focusAnimator = new AnimatorSet(); focusAnimator.playTogether(animatorList); focusAnimator.addListener(new MenuAnimatorListener(this, isVisible, onAnimationEnd, 0)); focusAnimator.start(); }
    /**
     * If the adapter was swapped out, any pending scroll is dropped. An empty or not-ready adapter
     * sets scrollPending instead, so the restore can run later. Otherwise the clamped target is
     * applied after 200 ms.
     */
    public final void scheduleFocusRestore() {if (recyclerView == null) return;ensureListFocus();RecyclerView.Adapter adapterCurrent = recyclerView.getAdapter();if (adapterCurrent != adapter) {scrollPending = false;return;}final int size = adapter.items.size();if (size == 0) { scrollPending = true; return; }if (!adapter.isReady()) { scrollPending = true; return; }final int target = clampPosition(adapter.items.size());scrollPending = false;recyclerView.postDelayed(new DelayedActionRunnable(this, target, 1), 200L);}

    /**
     * countsPreloaded is set only after both count tasks return without throwing. An exception
     * leaves it false, so a later call tries again. A missing user or profile (-1) skips the
     * warm-up.
     */
    public final void preloadGroupCounts()
    {
        if (countsPreloaded) return;
        SessionManager store = SessionManager.getInstance(getApplicationContext());
        long userId = store.getUserId();
        long profileId = store.getProfileId();
        if (userId == -1 || profileId == -1) return;

        AppDatabase appDb = AppDatabase.getInstance(this);
        try {
            new CallableSingle(new CountsOrContentTask(3, userId, profileId, appDb), 1).blockingGet();
            new CallableSingle(new CountsOrContentTask(4, userId, profileId, appDb), 1).blockingGet();
            countsPreloaded = true;
        } catch (Exception e) {
            Log.w("FadeMove", "preloadMediaGroupCountsIfNeeded: failed to warm counts", e);
        }
    }

    public final void requestListFocus()
    {
        if (recyclerView == null || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) return;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) return;
        // Group-mode: focus the tile corresponding to currentGroup or first visible if none selected
        if (isGroupMode && categoryAdapter != null && !allItems.isEmpty()) {
            PagedListState target = currentGroup;
            if (!(layoutManager instanceof LinearLayoutManager)) {
                recyclerView.requestFocus();
                return;
            }
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            // When currentGroup is null or no longer in allItems, fall back to the tile at
            // firstVisible, or the first tile if that index is out of range. The inner index
            // restarts at 0.
            if (target == null || !allItems.contains(target)) {
                int first = llm.f1();
                target = (first >= 0 && first < allItems.size()) ? (PagedListState) allItems.get(first) : (PagedListState) allItems.get(0);
                selectedTileIndex = 0;
            }
            int maxItems = target.items.size();
            // Clamp the remembered inner index to the row, e.g. index 7 in a 5-item row becomes 4.
            int innerIndex = maxItems > 0 ? Math.max(0, Math.min(selectedTileIndex, maxItems - 1)) : 0;
            recyclerView.post(new FocusPositionTask(this, target.id, innerIndex, 0));
            return;
        }
        if (layoutManager instanceof GridLayoutManager)
        {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int pos;
            boolean alignToRow;
            if (menuFocusRequested)
            {
                // Clamp focusedIndex to the last item, e.g. 15 with 10 items becomes 9.
                pos = Math.min(focusedIndex, Math.max(0, recyclerView.getAdapter().getItemCount() - 1));
                menuFocusRequested = false;
                int firstVisible = gridLayoutManager.f1();
                int lastVisible = gridLayoutManager.g1();
                // Keep the remembered position if it is in the visible range, or if firstVisible
                // is -1. Otherwise start from firstVisible and align to its row.
                if (firstVisible == -1 || (pos >= firstVisible && pos <= lastVisible)) { alignToRow = false; }
                else { pos = firstVisible; alignToRow = true; }
            }
            else
            {
                pos = gridLayoutManager.c1();
                if (pos == -1) pos = gridLayoutManager.f1();
                alignToRow = true;
            }
            // A position of -1 falls back to the first item.
            if (pos == -1) pos = 0;
            // Snap to the first column of the row
            if (alignToRow)
            {
                int span = gridLayoutManager.F;
                // Move back to the row's first column, e.g. span 4 and position 10 give 8.
                if (span > 1 && pos > 0) pos -= pos % span;
                else pos = Math.max(0, pos);
            }
            focusItemAt(gridLayoutManager, pos);
        }
        else if (layoutManager instanceof LinearLayoutManager)
        {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int pos;
            if (menuFocusRequested)
            {
                pos = Math.min(focusedIndex, Math.max(0, recyclerView.getAdapter().getItemCount() - 1));
                menuFocusRequested = false;
                int firstVisible = linearLayoutManager.f1();
                int lastVisible = linearLayoutManager.g1();
                if (firstVisible != -1 && (pos < firstVisible || pos > lastVisible)) pos = firstVisible;
            }
            else
            {
                pos = linearLayoutManager.f1();
            }
            if (pos == -1) pos = 0;
            focusItemAt(linearLayoutManager, pos);
        }
        else recyclerView.requestFocus();
    }

    /**
     * Prefer the value under the key built by buildCacheKey, then the bare key. Returns null if
     * neither exists.
     */
    public final String readPreference(SharedPreferences prefs, String key) {
        String value = prefs.getString(buildCacheKey(key), null);
        if (value == null) {
            value = prefs.getString(key, null);
        }
        return value;
    }

    /**
     * Expand the menu before moving focus onto its icon when it is collapsed.
     */
    public final void focusContentView() {View menuIcon = findContentMenuIcon();if (menuIcon != null) {if (isGroupMode) {isAnimatingOut = false;focusRequested = false;}if (!menuExpanded) {applyMenuWidth();}menuIcon.requestFocus();}}

    /**
     * The order of checks matters. Favorites, then history, then the VOD group view, then a known
     * group id, and only then an asynchronous lookup by name. An empty category does nothing, and
     * a null contentType is treated as "films".
     */
    public final void loadFilmsContent() {if (TextUtils.isEmpty(currentCategory)) return;if ("Favoris".equals(currentCategory)) { runOnUiThread(new FilmsActionTask(this, 19));return; }if (getString(com.oscar.flix.R.string.text_historique_de_lecture).equals(currentCategory)) { runOnUiThread(new FilmsActionTask(this, 20));return; }if (isVodGroupVisible(contentType)) { runOnUiThread(new FilmsActionTask(this, 21));return; }long gid = currentGroupId;String group = currentCategory; String ct = (contentType == null) ? "films" : contentType;if (gid > 0 || isValidGroupId(gid)) { runOnUiThread(new ProfileTask(this, gid, group, ct, 1));return; }CompletableFuture.supplyAsync(new CountsSupplier(this, group, 0)).thenAccept(new WatchedStateCallback(this, group, ct, 0));}

    /**
     * Try the requested position, then firstVisible, and finally the list itself, so focus always
     * lands somewhere.
     */
    public final void focusItemAt(LinearLayoutManager layoutManager, int position)
    {
        View target = layoutManager.s(position);
        if (target != null)
        {
            target.requestFocus();
            return;
        }
        int firstVisible = layoutManager.f1();
        if (firstVisible != RecyclerView.NO_POSITION)
        {
            target = layoutManager.s(firstVisible);
            if (target != null)
            {
                target.requestFocus();
                return;
            }
        }
        recyclerView.requestFocus();
    }

    /**
     * With no adapter, user or profile, the cached per-group lists are cleared instead of
     * refreshed.
     */
    public final void refreshGroupCounts()
    {
        long userId = countsStore != null ? countsStore.getUserId() : -1;
        long profileId = countsStore != null ? countsStore.getProfileId() : -1;

        if (filmAdapter == null || userId == -1 || profileId == -1)
        {
            synchronized (favoriteCache)
            {
                favoriteCache.clear();
            }
            return;
        }

        backgroundExecutor.execute(
                new androidx.media3.exoplayer.source.preload.i_2(3, userId, profileId, this));
    }

    /**
     * Returns a copy, so callers can iterate while the cache changes. A missing or empty entry
     * yields an immutable empty list.
     */
    public final List getGroupItems(String groupId)
    {
        synchronized (favoriteCache)
        {
            List cachedItems = (List) favoriteCache.get(groupId);
            if (cachedItems == null || cachedItems.isEmpty())
            {
                return Collections.emptyList();
            }
            return new ArrayList(cachedItems);
        }
    }

    /**
     * A call made while a load runs only sets reloadRequested. Once counts are preloaded, adapters
     * are refreshed without reloading.
     */
    public final void loadGroupData()
    {
        if (loadingInProgress) { reloadRequested = true; return; }
        if (countsPreloaded) { refreshAdapters(); return; }
        loadingInProgress = true;
        countsPreloaded = false;

        SessionManager store = SessionManager.getInstance(getApplicationContext());
        long userId = store.getUserId();
        long profileId = store.getProfileId();
        AppDatabase appDb = AppDatabase.getInstance(this);

        // Snapshot the shared counts on the calling thread before background work starts. Negative
        // totals are treated as 0.
        HashMap filmCountsCopy = new HashMap(AppCache.filmGroupCounts);
        HashMap seriesCountsCopy = new HashMap(AppCache.seriesGroupCounts);
        int totalFilms = Math.max(0, AppCache.totalFilms);
        int totalSeries = Math.max(0, AppCache.totalSeries);
        int favoriteFilms = Math.max(0, AppCache.favoriteFilms);
        int favoriteSeries = Math.max(0, AppCache.favoriteSeries);
        int recentFilms = Math.max(0, AppCache.recentFilms);
        int recentSeries = Math.max(0, AppCache.recentSeries);

        CallableSingle groupsTask = new CallableSingle(new CountsOrContentTask(2, userId, profileId, appDb), 1);
        CallableSingle countsTask = new CallableSingle(new CountsOrContentTask(1, userId, profileId, appDb), 1);
        ZipFunction zipper = new ZipFunction(new com.google.firebase.firestore.util.f_2(7));
        SingleSource[] sources = {groupsTask, countsTask};
        // Load both in the background, then deliver the combined result on the main thread
        SingleOperator zipped = new SingleOperator(sources, zipper, 2).subscribeOn(BackgroundSchedulers.IO);
        UiScheduler mainScheduler = UiSchedulers.main();
        // Both tasks must finish before FilmsUpdateConsumer receives the combined result with the
        // snapshot. A failure goes to FilmsLoadCallback instead.
        new SingleOperator(zipped, mainScheduler, 0).subscribe(
                new FilmsUpdateConsumer(this, filmCountsCopy, seriesCountsCopy, totalFilms, totalSeries, favoriteFilms, favoriteSeries, recentFilms, recentSeries),
                new FilmsLoadCallback(this, 11));
    }

    /**
     * An explicit positive layout width wins. Otherwise the measured width is used if the panel is
     * visible, and 0 in every other case.
     */
    public final float getStaticMenuWidth() { if (leftPanel == null) return 0f; ViewGroup.LayoutParams lp = leftPanel.getLayoutParams(); if (lp != null && lp.width > 0) return lp.width; if (leftPanel.getVisibility() == View.VISIBLE) { int width = leftPanel.getWidth(); if (width > 0) return width; } return 0f; }
}
