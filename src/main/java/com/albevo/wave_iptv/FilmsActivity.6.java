package com.albevo.wave_iptv;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.r_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import app.ui.ActivityRunnable;
import app.ui.CategoryRowsAdapter;
import app.ui.ContentGroup;
import app.ui.FilmGridAdapter;
import app.ui.FilmItemCallback;
import app.ui.FilmPreloadProvider;
import app.ui.FilmsActionRunnable;
import app.ui.FilmsController;
import app.ui.FilmsScreenCallback;
import app.ui.FocusPositionRunnable;
import app.ui.GroupFocusRunnable;
import app.ui.IntegratedMenuAdapter;
import app.ui.PagedAdapter;
import app.ui.PositionListener;
import app.ui.PositionRunnable;
import app.ui.RunnableWrapper;
import app.ui.SerieLoadTask;
import app.ui.ViewFocusRunnable;
import app.customgroups.ViewActionRunnable;
import effects.FocusEdgeEffects;
import logging.LogMessageBuilder;
import overlay.OverlayManager;
import session.SessionManager2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class FilmsActivity extends BaseActivity implements
        View.OnFocusChangeListener, FilmItemCallback, FilmsScreenCallback, PositionListener {
    private static final String TAG = "FilmsActivity";

    public String activeCategoryKey;
    public SearchView searchView;
    public DrawerLayout drawerLayout;
    public String selectedGroupName;
    public String currentFilter;
    public ExecutorService executor;
    public Handler mainHandler;
    public CategoryRowsAdapter categoryRowsAdapter;
    public ContentGroup selectedGroup;
    public h_2 preloader;
    public View overlayView;
    public SessionManager2 sessionManager;
    public FilmGridAdapter filmAdapter;
    public ShapeableImageView posterImage;
    public RecyclerView recyclerView2;
    public TextView profileNameText;
    public String currentCategory;
    public LinearLayout profileContainer;
    public String currentTitle;
    public TextView categoryPositionText;
    public TextView[] menuLabels;
    public int collapsedMenuWidth;
    public RunnableWrapper loadingListener;
    public int drawerWidthPx;
    public float dimAlpha;
    public TextView emptyMessageText;
    public TextView emptyHintText;
    public GridLayoutManager gridLayoutManager;
    public RecyclerView favoritesRecycler;
    public TextView emptyDetailText;
    public View filterButton;
    public View manageGroupsButton;
    public AnimatorSet animatorSet;
    public PositionRunnable positionTask;
    public View searchButtonView;
    public IntegratedMenuAdapter integratedMenuAdapter;
    public boolean emptyStateVisible;
    public View drawerReturnFocusView;
    public long currentGroupId;
    public boolean groupedMode;
    public boolean showWatchedBadge;
    public final ArrayList groups;
    public final AtomicLong requestCounter;
    public final FilmsController filmsController;
    public int selectedGroupPosition;
    public final ArrayList pendingItems;
    public int pageIndex;
    public boolean menuFocused;
    public int lastFocusedRow;
    public boolean returnedFromChild;
    public int selectedIndex;
    public int lastHeaderColumn;
    public int lastFocusedIndex;
    public int pendingFocusItemId;
    public boolean pendingFocusIsSerie;
    public String pendingQuery;
    public boolean firstFocusDone;
    public boolean isLoadingMore;
    public boolean scrollingInProgress;
    public boolean focusRequested;
    public volatile boolean countsPreloaded;
    public final RecyclerView.AdapterDataObserver adapterObserver;
    public boolean integratedMenuOpen;
    public long lastBackPressTime;

    // Replace le focus sur l'élément (film ou série) mémorisé avant l'ouverture d'un écran enfant
    public final boolean restorePendingItemFocus() {
        // Returns true only when a matching item is found and a focus task is posted. A
        // pendingFocusItemId of zero or less means nothing is pending. The id is not cleared here,
        // so a later call can match the same item again.
        if (pendingFocusItemId > 0 && this.recyclerView2 != null) {
            if (groupedMode && categoryRowsAdapter != null) {
                ArrayList list = groups;
                // In grouped mode with an empty group list, the search falls through to the flat
                // grid below. Once groups exist and none holds the item, it returns false without
                // checking the grid.
                if (!list.isEmpty()) {
                    for (Object entry : list) {
                        ContentGroup group = (ContentGroup) entry;
                        if (group == null) {
                            continue;
                        }
                        ArrayList groupItems = group.items;
                        if (Collections.unmodifiableList(groupItems).isEmpty()) {
                            continue;
                        }
                        List entries = Collections.unmodifiableList(groupItems);
                        for (int i = 0; i < entries.size(); i++) {
                            Object o = entries.get(i);
                            boolean serie = pendingFocusIsSerie;
                            // A match needs both the id and the kind recorded in openItem, so a
                            // film and a series sharing an id never match each other.
                            if (!serie && o instanceof FilmEntity) {
                                if (((FilmEntity) o).id != pendingFocusItemId) {
                                    continue;
                                }
                            } else if (!serie || !(o instanceof SerieEntity)
                                    || ((SerieEntity) o).id != pendingFocusItemId) {
                                continue;
                            }
                            selectedGroup = group;
                            selectedGroupPosition = Math.max(0, i);
                            this.recyclerView2.post(new GroupFocusRunnable(this, group, 19));
                            return true;
                        }
                    }
                    return false;
                }
            }
            RecyclerView.Adapter adapter = this.recyclerView2.getAdapter();
            if (!(adapter instanceof FilmGridAdapter)) {
                return false;
            }
            ArrayList list = new ArrayList<>(((FilmGridAdapter) adapter).items);
            if (list.isEmpty()) {
                return false;
            }
            int position = -1;
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                boolean serie = pendingFocusIsSerie;
                if (!serie && o instanceof FilmEntity ? ((FilmEntity) o).id == pendingFocusItemId
                        : serie && o instanceof SerieEntity && ((SerieEntity) o).id == pendingFocusItemId) {
                    position = i;
                    break;
                }
            }
            if (position == -1) {
                return false;
            }
            // Focus is posted to run after pending layout. The index fields are updated at once,
            // before the posted task runs.
            this.recyclerView2.post(new PositionRunnable(this, position, 10));
            lastFocusedIndex = position;
            selectedIndex = position;
            return true;
        }
        return false;
    }

    // Touches du menu intégré : 4 = retour, 19/20 = haut/bas, 21 = gauche, 22 = droite
    public final boolean handleIntegratedMenuKey(int keyCode) {
        if (!integratedMenuOpen) {
            return false;
        }
        if (keyCode == 4) {
            closeIntegratedMenu(new ActivityRunnable(this, 14));
            return true;
        }
        switch (keyCode) {
            case 19:
            case 20: {
                RecyclerView menuList = this.favoritesRecycler;
                if (menuList != null && integratedMenuAdapter != null) {
                    View focusedChild = menuList.getFocusedChild();
                    if (focusedChild == null) {
                        this.favoritesRecycler.post(new ActivityRunnable(this, 27));
                    } else {
                        int position = RecyclerView.M(focusedChild);
                        if (position != -1) {
                            int itemCount = integratedMenuAdapter.getItemCount();
                            LinearLayoutManager layoutManager =
                                    (LinearLayoutManager) this.favoritesRecycler.getLayoutManager();
                            if (layoutManager != null) {
                                LogMessageBuilder.appendAndLog(
                                        LogMessageBuilder.start("handleIntegratedMenuVerticalNavigation: keyCode=",
                                                keyCode, position, ", currentPosition=", ", itemCount="),
                                        itemCount, TAG);
                                if (keyCode == 19) {
                                    if (position > 0) {
                                        int target = position - 1;
                                        // If the target row is not laid out yet, scroll to it
                                        // first so the posted focus task can find its view.
                                        if (layoutManager.s(target) == null) {
                                            if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                                                ((StickyFocusLinearLayoutManager) layoutManager)
                                                        .scrollToPositionWithFocus(this.favoritesRecycler, target);
                                            } else {
                                                layoutManager.H0(target);
                                            }
                                        }
                                        this.favoritesRecycler.post(new FocusPositionRunnable(layoutManager, target, 2));
                                    } else {
                                        // En haut de la liste : remonter vers le premier bouton visible
                                        View headerTarget;
                                        if (searchButtonView != null && searchButtonView.isShown()
                                                && searchButtonView.isFocusable()) {
                                            headerTarget = searchButtonView;
                                        } else if (filterButton != null && filterButton.isShown()
                                                && filterButton.isFocusable()) {
                                            headerTarget = filterButton;
                                        } else if (manageGroupsButton != null && manageGroupsButton.isShown()
                                                && manageGroupsButton.isFocusable()) {
                                            headerTarget = manageGroupsButton;
                                        } else {
                                            headerTarget = null;
                                        }
                                        if (headerTarget != null) {
                                            headerTarget.requestFocus();
                                        } else {
                                            FocusEdgeEffects.onTopEdge(this.favoritesRecycler);
                                        }
                                    }
                                } else if (keyCode == 20) {
                                    // The last row does not wrap; it plays the bottom edge effect
                                    // instead.
                                    if (position < itemCount - 1) {
                                        int target = position + 1;
                                        if (layoutManager.s(target) == null) {
                                            if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                                                ((StickyFocusLinearLayoutManager) layoutManager)
                                                        .scrollToPositionWithFocus(this.favoritesRecycler, target);
                                            } else {
                                                layoutManager.H0(target);
                                            }
                                        }
                                        this.favoritesRecycler.post(new FocusPositionRunnable(layoutManager, target, 3));
                                    } else {
                                        FocusEdgeEffects.onBottomEdge(this.favoritesRecycler);
                                    }
                                }
                            }
                        }
                    }
                }
                // Up and down are always consumed while the menu is open, even when nothing moves,
                // so focus cannot leave the menu through default focus search.
                return true;
            }
            case 21:
                closeIntegratedMenu(new ActivityRunnable(this, 10));
                return true;
            case 22: {
                RecyclerView grid = this.recyclerView2;
                if (grid == null) {
                    return true;
                }
                RecyclerView.Adapter adapter = grid.getAdapter();
                if (adapter == null) {
                    return true;
                }
                // Liste encore vide : le focus sera donné une fois les données chargées
                if (adapter instanceof PagedAdapter ? !((PagedAdapter) adapter).hasItems() : adapter.getItemCount() <= 0) {
                    focusRequested = true;
                    return true;
                }
                focusRequested = false;
                if (adapter == categoryRowsAdapter) {
                    prepareGroupedFocus();
                } else {
                    prepareGridFocus();
                }
                mainHandler.postDelayed(new ActivityRunnable(this, 13), 50L);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Picks the focus target in this order: the saved drawer return view, the selected grid item,
     * then the first visible focusable grid child, then the grid itself. When the grid is empty it
     * falls back to the films menu entry.
     */
    public final void focusFirstMenuItem() {
        View target;
        if (drawerReturnFocusView != null && drawerReturnFocusView.isFocusable()) {
            target = drawerReturnFocusView;
        } else if (recyclerView2 != null && recyclerView2.getAdapter() != null
                && recyclerView2.getAdapter().getItemCount() > 0) {
            RecyclerView.ViewHolder holder = recyclerView2.I(selectedIndex);
            target = holder != null ? holder.itemView : null;
            if (target == null) {
                RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    int firstPosition = ((GridLayoutManager) layoutManager).f1();
                    if (firstPosition != -1) {
                        target = layoutManager.s(firstPosition);
                        if (target != null && !target.isFocusable()) {
                            target = null;
                        }
                    }
                }
            }
            if (target == null) {
                target = recyclerView2;
            }
        } else {
            target = findViewById(com.oscar.flix.R.id.menuFilmsClickable);
        }
        if (target != null) {
            // Posted so the request runs after the current layout pass.
            target.post(new ViewActionRunnable(target, 3));   // requestFocus()
        }
    }

    public final void openItem(Object item) {
        long profileId = SessionManager2.getInstance(this).getProfileId();
        long playlistId = SessionManager2.getInstance(this).getPlaylistId();
        // Either id at -1 means no usable session, and a toast is shown. Items that are neither
        // films nor series are ignored.
        if (profileId != -1L && playlistId != -1L) {
            if (item instanceof FilmEntity) {
                FilmEntity entity = (FilmEntity) item;
                // The id and kind are recorded before loading, so restorePendingItemFocus can find
                // the item again when the child screen returns.
                pendingFocusItemId = entity.id;
                pendingFocusIsSerie = false;
                executor.execute(new androidx.media3.exoplayer.audio.h_2(this, playlistId, entity, profileId));
            } else if (item instanceof SerieEntity) {
                SerieEntity entity = (SerieEntity) item;
                pendingFocusItemId = entity.id;
                pendingFocusIsSerie = true;
                executor.execute(new SerieLoadTask(this, playlistId, entity, profileId));
            }
            return;
        }
        Toast.makeText(this, getString(com.oscar.flix.R.string.text_erreur_session_utilisateur), Toast.LENGTH_SHORT).show();
    }

    public final void showAllViews() {
        if (emptyDetailText != null) {
            animateView(emptyDetailText, 1f, 0L, false);
        }
        if (favoritesRecycler != null) {
            for (int i = 0; i < favoritesRecycler.getChildCount(); i++) {
                View child = favoritesRecycler.getChildAt(i);
                animateView(child, 1f, 0L, false);
            }
        }
    }

    // Donne le focus à la grille si une demande était en attente du chargement
    public final void focusGridIfPending() {
        if (!focusRequested) {
            return;
        }
        RecyclerView grid = this.recyclerView2;
        if (grid == null) {
            return;
        }
        FilmGridAdapter adapter = filmAdapter;
        if (grid.getAdapter() != adapter) {
            return;
        }
        if (adapter.items.size() == 0) {
            return;
        }
        // The request stays pending while loading, scrolling or a side menu item holds focus, so a
        // later call can retry.
        if (isLoadingMore || scrollingInProgress || isMenuItemFocused()) {
            return;
        }
        // If focus sits outside the grid, the request is dropped rather than taking focus back.
        // With no current focus the request proceeds.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            boolean insideGrid = false;
            if (this.recyclerView2 != null) {
                for (ViewParent parent = currentFocus.getParent(); parent instanceof View; parent = parent.getParent()) {
                    if (parent == this.recyclerView2) {
                        insideGrid = true;
                        break;
                    }
                }
            }
            if (!insideGrid && currentFocus != this.recyclerView2) {
                focusRequested = false;
                return;
            }
        }
        int position = computeFocusIndex(filmAdapter.items.size());
        // The flag is cleared before posting, so a second call does not post a duplicate.
        focusRequested = false;
        this.recyclerView2.post(new PositionRunnable(this, position, 9));
    }

    public final void runInBackground(Runnable runnable) {
        ExecutorService service = executor;
        // A missing or shut-down executor is replaced with a new 4-thread pool, so work submitted
        // after shutdown still runs.
        if (service == null || service.isShutdown()) {
            service = Executors.newFixedThreadPool(4);
            executor = service;
        }
        service.execute(new RunnableWrapper(runnable, 1));
    }

    // Navigation haut/bas dans la grille ; en première ligne, le focus remonte vers les boutons du header
    public final boolean handleGridVerticalNavigation(RecyclerView view, int keyCode) {
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
        if (groupedMode && layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).p == 0) {
            return false;
        }
        if (!(layoutManager instanceof GridLayoutManager)) {
            return false;
        }
        GridLayoutManager manager = (GridLayoutManager) layoutManager;
        View focusedChild = view.getFocusedChild();
        if (focusedChild == null) {
            return false;
        }
        int position = RecyclerView.M(focusedChild);
        if (position == -1) {
            return false;
        }
        int spanCount = manager.F;
        int itemCount = view.getAdapter() != null ? view.getAdapter().getItemCount() : 0;
        if (keyCode == 19) {
            // This applies only when the position is below spanCount, so the column equals the
            // position. Columns 0 and 1 go to the clear button if its container is visible,
            // otherwise to search. Columns from 4 up go to sort, with no fallback. Columns 2 and 3
            // go to filter if visible, otherwise to search.
            if (position < spanCount) {
                lastHeaderColumn = position;
                int column = position % spanCount;
                View clearContainer = findViewById(com.oscar.flix.R.id.clearButtonContainer);
                View target = (ImageButton) findViewById(com.oscar.flix.R.id.btnClearAll);
                boolean clearVisible = clearContainer != null && clearContainer.getVisibility() == View.VISIBLE;
                View sortButton = (ImageButton) findViewById(com.oscar.flix.R.id.btnSort);
                View filterContainer = findViewById(com.oscar.flix.R.id.filterContainer);
                View filterBtn = (ImageButton) findViewById(com.oscar.flix.R.id.btnFilter);
                boolean filterVisible = filterContainer != null && filterContainer.getVisibility() == View.VISIBLE;
                View searchButton = searchView.findViewById(com.oscar.flix.R.id.search_button);
                if (column < 2) {
                    if (!clearVisible || target == null) {
                        target = searchButton;
                    }
                } else if (column >= 4) {
                    target = sortButton;
                } else if (filterVisible && filterBtn != null) {
                    target = filterBtn;
                } else {
                    target = searchButton;
                }
                if (target != null) {
                    target.requestFocus();
                    return true;
                }
            }
            // Returns false when no target exists, so default navigation handles the key.
            return false;
        }
        if (keyCode == 20) {
            // Down is always consumed. For example, with 6 columns and 14 items, position 10 gives
            // 16, which is at least 14, so nothing moves. If the view below is not laid out or not
            // focusable, the key is still consumed.
            int below = position + spanCount;
            if (below >= itemCount) {
                return true;
            }
            View belowView = manager.s(below);
            if (belowView != null && belowView.isFocusable()) {
                belowView.requestFocus();
            }
            return true;
        }
        return false;
    }

    public final void cancelRecyclerAnimations() {
        if (recyclerView2 == null) return;
        try {
            // Arrêter les animations de layout
            android.view.animation.LayoutAnimationController controller = recyclerView2.getLayoutAnimation();
            if (controller != null) {
                android.view.animation.Animation animation = controller.getAnimation();
                if (animation != null) {
                    animation.cancel();
                    animation.reset();
                }
            }
            recyclerView2.clearAnimation();
        } catch (Exception e) {
            Log.w(TAG, "Erreur lors du nettoyage des animations RecyclerView", e);
        }
    }

    public final void setupFilmRecyclerView() {
        recyclerView2 = findViewById(com.oscar.flix.R.id.rvFilmThumbnails);
        recyclerView2.setHasFixedSize(true);
        recyclerView2.setItemViewCacheSize(20);
        recyclerView2.setDrawingCacheEnabled(true);
        recyclerView2.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView2.setFocusable(true);
        recyclerView2.setFocusableInTouchMode(true);
        ((r_2) recyclerView2.getItemAnimator()).g = false;
        // The six columns are what the header-column mapping in handleGridVerticalNavigation is
        // written around.
        gridLayoutManager = new GridLayoutManager(this, 6);
        getResources().getDimensionPixelSize(com.oscar.flix.R.dimen.grid_spacing_vertical);
        getResources().getDimension(com.oscar.flix.R.dimen.grid_item_height);
        int peekHeight = getResources().getDimensionPixelSize(com.oscar.flix.R.dimen.grid_peek_height);
        // Keeps the existing left, top and right padding and replaces only the bottom padding.
        recyclerView2.setPadding(recyclerView2.getPaddingLeft(), recyclerView2.getPaddingTop(),
                recyclerView2.getPaddingRight(), peekHeight);
        recyclerView2.setLayoutManager(gridLayoutManager);
        filmAdapter = new FilmGridAdapter(this, this, new ArrayList<>(), 1);
        // The observer is registered before the adapter is attached to the grid.
        filmAdapter.registerAdapterDataObserver(adapterObserver);
        recyclerView2.setAdapter(filmAdapter);
        FilmPreloadProvider preloadProvider = new FilmPreloadProvider(filmAdapter, 11);
        preloader = new h_2(com.bumptech.glide.c_2.b(this).e(this), preloadProvider, filmAdapter.sizeProvider);
        recyclerView2.addOnScrollListener(preloader);
        filmAdapter.setOnFocusChangeListener(this);
        // The badge preference defaults to false and is pushed to both adapters. The film grid is
        // redrawn only when the value actually changes.
        boolean badgeEnabled = getApplicationContext().getSharedPreferences("IPTVPrefs", 0)
                .getBoolean("watched_movies_badge_enabled", false);
        showWatchedBadge = badgeEnabled;
        if (filmAdapter != null && filmAdapter.watchedBadgeEnabled != badgeEnabled) {
            filmAdapter.watchedBadgeEnabled = badgeEnabled;
            filmAdapter.notifyDataSetChanged();
        }
        if (categoryRowsAdapter != null) {
            categoryRowsAdapter.setWatchedBadgeEnabled(badgeEnabled);
        }
        if (filmAdapter != null) {
            filmAdapter.itemCallback = this;
        }
        filmAdapter.screenCallback = this;
    }

    public final boolean isMenuItemFocused() {
        int[] menuIds = {com.oscar.flix.R.id.menuProfileClickable, com.oscar.flix.R.id.menuFilmsClickable,
                com.oscar.flix.R.id.menuSeriesClickable, com.oscar.flix.R.id.menuChainesClickable,
                com.oscar.flix.R.id.menuFavorisClickable, com.oscar.flix.R.id.menuHistoryClickable,
                com.oscar.flix.R.id.menuSearchClickable, com.oscar.flix.R.id.menuSettingsClickable};
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            return false;
        }
        for (int menuId : menuIds) {
            // Matching is by view id only, against the eight side menu entries.
            if (currentFocus.getId() == menuId) {
                return true;
            }
        }
        return false;
    }

    // Vrai si la réponse correspond encore à la requête, au groupe et au filtre courants
    public final boolean isRequestCurrent(long requestId, long groupId, String filter) {
        // A response counts only if the request counter, the group id and the filter all still
        // match. A reply to an older request, to another group, or to a filter changed since the
        // request is ignored. Objects.equals lets a null filter match a null current filter.
        return requestCounter.get() == requestId && currentGroupId == groupId && Objects.equals(currentFilter, filter);
    }

    public final void hideEmptyState() {
        // The flag makes repeated calls do nothing until the empty state is shown again.
        if (!emptyStateVisible) {
            return;
        }
        emptyStateVisible = false;
        if (emptyMessageText != null) {
            emptyMessageText.setVisibility(View.GONE);
        }
        if (recyclerView2 != null) {
            recyclerView2.setVisibility(View.VISIBLE);
        }
    }

    public final boolean matchesActiveCategory(String key) {
        // A null key always matches, and so does any key when no active category is set.
        if (key != null) {
            String active = activeCategoryKey;
            if (active != null && !Objects.equals(active, key)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean handled = false;
        // Request 3 is handled whatever the result code, and the watched state is applied only
        // when both extras are present.
        if (requestCode == 3) {
            if (data != null && data.hasExtra("filmId") && data.hasExtra("isWatched")) {
                int filmId = data.getIntExtra("filmId", -1);
                boolean watched = data.getBooleanExtra("isWatched", false);
                if (filmId != -1) {
                    updateWatchedState(filmId, watched);
                }
            }
            handled = true;
        } else if (resultCode == -1 && data != null) {
            if (requestCode == 1) {
                int serieId = data.getIntExtra("serieId", -1);
                boolean favorite = data.getBooleanExtra("isFavorite", false);
                if (serieId != -1) {
                    if (currentCategory != null && currentCategory.equals("Favoris") && !favorite) {
                        reloadFavorites();
                    }
                    handled = true;
                }
            } else if (requestCode == 2) {
                int filmId = data.getIntExtra("filmId", -1);
                boolean favorite = data.getBooleanExtra("isFavorite", false);
                if (filmId != -1) {
                    if (data.hasExtra("isWatched")) {
                        updateWatchedState(filmId, data.getBooleanExtra("isWatched", false));
                    }
                    if (currentCategory != null && currentCategory.equals("Favoris") && !favorite) {
                        reloadFavorites();
                    }
                    handled = true;
                }
            }
        } else if (requestCode == 1 || requestCode == 2) {
            handled = true;
        }
        // This is a separate check, not part of the chain above. The profile is applied whenever
        // an id exists. The header and categories refresh only on RESULT_OK.
        if (requestCode == 4) {
            long profileId = sessionManager.getProfileId();
            if (profileId != -1L) {
                applyProfile(profileId);
            }
            if (resultCode == -1) {
                refreshProfileHeader();
                reloadCategories();
            }
            // Marks the profile container as the return focus target, which the focus restore
            // below falls back to.
            drawerReturnFocusView = profileContainer;
            handled = true;
        }
        // A restored item wins. Otherwise focus goes to the drawer return view, or the grid if
        // none is set. The 200 ms delay gives the returning screen time to lay out.
        if (handled && !restorePendingItemFocus()) {
            View target = drawerReturnFocusView == null ? recyclerView2 : drawerReturnFocusView;
            recyclerView2.postDelayed(new ViewFocusRunnable(this, target, 1), 200L);
        }
        if (handled) {
            returnedFromChild = true;
        }
    }

    @Override
    public final void onBackPressed() {
        // Back is handled in this order: integrated menu, overlay, open drawer, consumeBackPress,
        // then the double-press exit.
        if (integratedMenuOpen) {
            closeIntegratedMenu(new FilmsActionRunnable(this, 15));
            return;
        }
        if (OverlayManager.isShowing()) {
            OverlayManager.dismiss();
            return;
        }
        if (drawerLayout.o()) {
            focusFirstMenuItem();
            drawerLayout.d();
        } else {
            if (consumeBackPress()) {
                return;
            }
            // Double appui sur retour en moins de 600 ms pour quitter
            long currentTimeMillis = System.currentTimeMillis();
            // For example, a second press 400 ms after the first exits. A press after 700 ms only
            // resets the timer and shows the toast again.
            if (currentTimeMillis - lastBackPressTime < 600L) {
                exitApp();
            } else {
                lastBackPressTime = currentTimeMillis;
                Toast.makeText(this, getString(com.oscar.flix.R.string.toast_press_again_to_exit), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
