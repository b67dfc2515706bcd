package com.albevo.wave_iptv;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.k2;
import androidx.media3.exoplayer.analytics.b0_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.p1_2;

import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.utils.recyclerview.TopSnappingLinearLayoutManager;

import ui.CardRefreshRunnable;
import app.ui.ChannelGridAdapter;
import app.ui.ChannelHistoryManager;
import app.ui.ClearAndFocusAction;
import app.ui.CountsOrContentTask;
import ui.DelayedRunnable;
import ui.DetailsController;
import ui.EntityActionRunnable;
import app.ui.EntityList;
import ui.EntityRefreshRunnable;
import app.ui.FilmGroupCallback;
import app.ui.FilmPlaybackRunnable;
import app.ui.FilmsActionRunnable;
import app.ui.FilmsAdapter;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsUiTask2;
import ui.FocusCallback;
import ui.GroupAddCallback;
import ui.GroupFocusRunnable;
import ui.GroupLoadRunnable;
import ui.GroupPositionRunnable;
import ui.GroupedAdapter;
import ui.ItemActionRunnable;
import ui.ItemLoadConsumer;
import ui.PageResultHandler;
import app.ui.PagedListState;
import app.ui.PendingRequestCompleter;
import app.ui.PositionListener;
import app.ui.ResultMapper;
import ui.SerieItemRunnable;
import app.ui.StickyHeaderDecoration;

import cards.FilmCardBinder;

import app.net.ApiCredentials;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import disposables.EpgMarker;

import errors.ErrorUtils;

import observers.CallbackObserver;

import operators.DeliverOnObserver;

import popup.GroupPickerPopup;

import reactive.Pipeline;

import schedulers.MainThread;
import schedulers.TaskScheduler;

import session.GroupCacheStore;
import session.SessionManager2;

import sources.CallableSource;

import threads.BackgroundSchedulers;

public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, FocusCallback, FilmsScreenCallback, PositionListener {
    public String currentTitle;
    public SearchView searchView;
    public ValueAnimator fadeAnimator;
    public DrawerLayout drawerLayout;
    public RecyclerView recyclerView;
    public String contentType;
    public String currentGroupId2;
    public ApiCredentials contentRepository;
    public ImageButton toolbarButton;
    public ExecutorService executor;
    public View viewModeContainer;
    public Handler mainHandler;
    public ImageButton viewModeButton;
    public AppDatabase database;
    public DetailsController detailsController;
    public GroupedAdapter categoryAdapter;
    public k2 rowsAdapter;
    public GroupDao groupDao;
    public PopupWindow groupPickerPopup;
    public PagedListState currentGroup;
    public FilmCardBinder historyAdapter;
    public h_2 scrollListener;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public UserDao userDao;
    public EntityList adapter;
    public boolean clipToPadding;
    public ShapeableImageView posterImage;
    public RecyclerView recyclerView2;
    public TextView profileNameText;
    public String currentCategory;
    public String subtitle;
    public View detailsPanel;
    public TextView categoryPositionText;
    public TextView[] menuLabels;
    public DelayedRunnable loadingListener;
    public int collapsedMenuWidth;
    public ImageView mainFilmImage;
    public float dimAlpha;
    public h_2 pageScrollListener;
    public TextView activePlaylistLabel;
    public RatingBar ratingBarMain;
    public AnimatorSet animatorSet;
    public TextView emptyDetailText;
    public ChannelGridAdapter groupsAdapter;
    public String lastGroupName;
    public final HashMap cache;
    public boolean focusRequested;
    public final Handler uiHandler;
    public View drawerReturnFocusView;
    public long currentGroupId;
    public boolean gridMode;
    public boolean showWatchedBadge;
    // groups shown in grouped mode
    public final ArrayList allItems;
    public boolean menuExpanded;
    public final Set loadingKeys;
    public final AtomicLong requestCounter;
    public final ChannelHistoryManager groupStateHolder;
    public int selectedIndex2;
    public boolean paddingApplied;
    public final Handler delayHandler;
    public final ArrayList pendingItems;
    public boolean loadInProgress; // true while a load request is in progress
    public boolean canLoadMore;
    public int pageIndex;
    public int pendingScrollPosition;
    public boolean groupModeDirty;
    public boolean pendingRefresh;
    public int focusedIndex;
    public int lastFocusedRow;
    public boolean favoritesMode;
    public final EpgMarker subscriptions;
    public final ConcurrentHashMap favoriteCache;
    public boolean historyMode;
    public boolean drawerOpen;
    public volatile boolean countsPreloaded;
    public final p1_2 viewPool;
    public boolean initialFocusDone;
    public boolean restoringState;
    public View overlayView;
    public final Handler focusHandler;
    public final EpgMarker compositeDisposable;

    // Loads the next page in the background and delivers the result on the main thread.
    public final void loadMoreItems() {
        // Grouped (grid) mode, favorites and history never page. Only the flat list of a real
        // group loads further pages here.
        if (!canLoadMore || loadInProgress || gridMode) {
            return;
        }
        if (contentType == null) {
            return;
        }
        if (favoritesMode || historyMode) {
            return;
        }
        SessionManager2 session = SessionManager2.get(this);
        long profileId = session.getProfileId();
        long playlistId = session.getPlaylistId();
        // -1 means no active profile or playlist. Paging is switched off so later scroll events
        // stop retrying until something sets canLoadMore again.
        if (profileId == -1L || playlistId == -1L) {
            canLoadMore = false;
            return;
        }
        // Set before subscribing so that a second scroll event arriving while this page is in
        // flight returns at the guard above instead of starting a duplicate request.
        loadInProgress = true;
        CountsOrContentTask task = new CountsOrContentTask(5, profileId, playlistId, this);
        Pipeline pipeline = new CallableSource(task, 1).runOn(BackgroundSchedulers.io);
        TaskScheduler mainScheduler = MainThread.scheduler();
        CallbackObserver observer = new CallbackObserver(new PageResultHandler(this, 0), new PageResultHandler(this, 1));
        try {
            // NullPointerException is rethrown unchanged. Any other Throwable is first passed to
            // throwIfFatal, which may rethrow it directly. Otherwise it is wrapped as the cause of
            // a new NullPointerException, so callers only ever see an NPE from a failed
            // subscription.
            pipeline.subscribeActual(new DeliverOnObserver(observer, mainScheduler));
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            ErrorUtils.throwIfFatal(e);
            NullPointerException failure = new NullPointerException("subscribeActual failed");
            failure.initCause(e);
            throw failure;
        }
        // The observer is kept in compositeDisposable together with the other subscriptions of
        // this screen.
        compositeDisposable.add(observer);
    }

    public final void showSerieImage(SerieEntity entity, boolean allowAnimation) {
        String url = entity.cover;
        // A null or empty cover shows the default image immediately, with no delay.
        if (url == null || url.isEmpty()) {
            mainFilmImage.setImageResource(R.drawable.default_image);
            return;
        }
        // In grid mode with animation allowed, the poster load is delayed 600 ms. Any earlier
        // pending load is removed first, so fast focus moves only load the last focused serie.
        if (allowAnimation && gridMode) {
            EntityActionRunnable runnable = new EntityActionRunnable(this, entity, 2);
            if (loadingListener != null) {
                delayHandler.removeCallbacks(loadingListener);
            }
            loadingListener = new DelayedRunnable(runnable, 0);
            delayHandler.postDelayed(loadingListener, 600L);
        } else {
            loadSeriePoster(entity, mainFilmImage);
        }
    }

    public final void resetProfilePlaceholder() {
        // Does nothing until both views are bound.
        if (profileNameText == null || posterImage == null) {
            return;
        }
        profileNameText.setText(getString(R.string.text_profil));
        profileNameText.setVisibility(View.GONE);
        posterImage.setImageResource(R.drawable.ic_profile_placeholder);
    }

    public final void restoreScrollPosition() {
        // Nothing to restore without an adapter or with an empty list.
        if (recyclerView2 == null || recyclerView2.getAdapter() == null || recyclerView2.getAdapter().getItemCount() == 0) {
            return;
        }

        RecyclerView.LayoutManager lm = recyclerView2.getLayoutManager();
        if (lm == null) return;

        if (gridMode && categoryAdapter != null && !allItems.isEmpty()) {
            // GESTION MODE GROUPES
            PagedListState currentGroup = this.currentGroup;
            // If the remembered group is no longer in allItems, the first group is used and the
            // remembered item index is reset to 0.
            if (currentGroup == null || !allItems.contains(currentGroup)) {
                currentGroup = (PagedListState) allItems.get(0);
                selectedIndex2 = 0;
            }
            int itemCount = currentGroup.items.size();
            // A group with no items gets a focus request for the group alone, with no item
            // position.
            if (itemCount <= 0) {
                PagedListState group = currentGroup;
                recyclerView2.post(new GroupFocusRunnable(this, group.id, 1));
                return;
            }
            // On récupère le dernier index connu (selectedIndex2)
            int targetIdx = Math.max(0, Math.min(selectedIndex2, itemCount - 1));
            PagedListState group1 = currentGroup;
            // The remembered index is clamped into range. For example selectedIndex2 = 12 with 5
            // items gives 4, and a negative index gives 0.
            recyclerView2.post(new GroupPositionRunnable(this, group1.id, targetIdx, 1));
        } else {
            // GESTION MODE FILMS CLASSIQUE
            int count = recyclerView2.getAdapter().getItemCount();
            // An index outside the current list, for example after the list shrank, falls back to
            // the first row.
            int target = (lastFocusedRow >= 0 && lastFocusedRow < count) ? lastFocusedRow : 0;

            if (lm instanceof GridLayoutManager) {
                GridLayoutManager glm = (GridLayoutManager) lm;
                glm.scrollToPosition(target);
                // Scrolling happens now. The follow-up step is posted so it runs after the list
                // has laid out the target row.
                recyclerView2.post(new androidx.activity.o_2(this, glm, target, 8));
            } else if (lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                llm.scrollToPosition(target);
                recyclerView2.post(new androidx.activity.o_2(this, llm, target, 9));
            } else {
                lm.scrollToPosition(target);
                recyclerView2.requestFocus();
            }
        }
    }

    public final void showSerieDetails(SerieEntity entity) {
        if (entity == null) return;
        currentTitle = titleOf(entity);
        pulseDetailsThen(new EntityActionRunnable(this, entity, 3));
    }

    public final void loadItemDetails(int position, Object item) {
        String title;

        if (item instanceof FilmEntity) {
            FilmEntity entity = (FilmEntity) item;
            title = titleOf(item);
            // A film counts as complete only when every listed text field is non-empty and
            // durationSeconds is above 0. A single missing field sends it to the repository fetch
            // below.
            if (entity != null && entity.plot != null && !entity.plot.isEmpty() &&
                entity.cast != null && !entity.cast.isEmpty() &&
                entity.director != null && !entity.director.isEmpty() &&
                entity.genre != null && !entity.genre.isEmpty() &&
                entity.releaseDate != null && !entity.releaseDate.isEmpty() &&
                entity.duration != null && !entity.duration.isEmpty() && entity.durationSeconds > 0 &&
                entity.backdropPath != null && !entity.backdropPath.isEmpty() &&
                entity.trailer != null && !entity.trailer.isEmpty()) {
                // Complete local data is shown directly without a network request.
                runOnUiThread(new FilmPlaybackRunnable(this, title, entity, 0));
                return;
            }
            ApiCredentials repo = contentRepository;
            if (repo == null) {
                // Without a repository the partial local data is shown as is.
                runOnUiThread(new FilmPlaybackRunnable(this, title, entity, 1));
                return;
            }
            if (matchesCategoryFilter(title)) {
                runOnUiThread(new FilmsActionRunnable(this, entity, 0));
            }
            String key = "film_" + entity.id;
            // Set.add returns false when the same key is already pending, so a detail fetch for an
            // item already in flight is skipped. The "film_" and "serie_" prefixes keep a film and
            // a serie with the same id from blocking each other.
            if (loadingKeys.add(key)) {
                repo.fetchFilmDetails(entity.id).thenAccept(new ItemLoadConsumer(this, entity, title, position, 1)).exceptionally(new ResultMapper(6)).whenComplete(new PendingRequestCompleter(this, 1, key));
                return;
            }
        } else if (item instanceof SerieEntity) {
            SerieEntity entity2 = (SerieEntity) item;
            title = titleOf(item);
            // A serie needs only plot, genre and cover to count as complete.
            if (entity2 != null && entity2.plot != null && !entity2.plot.isEmpty() &&
                entity2.genre != null && !entity2.genre.isEmpty() &&
                entity2.cover != null && !entity2.cover.isEmpty()) {
                runOnUiThread(new SerieItemRunnable(this, title, entity2, 0));
                return;
            }
            ApiCredentials repo2 = contentRepository;
            if (repo2 == null) {
                runOnUiThread(new SerieItemRunnable(this, title, entity2, 1));
                return;
            }
            if (matchesCategoryFilter(title)) {
                runOnUiThread(new EntityActionRunnable(this, entity2, 0));
            }
            String key2 = "serie_" + entity2.id;
            if (loadingKeys.add(key2)) {
                repo2.fetchSerieDetails(entity2.id).thenAccept(new ItemLoadConsumer(this, entity2, title, position, 0)).exceptionally(new ResultMapper(5)).whenComplete(new PendingRequestCompleter(this, 0, key2));
            }
        }
    }

    /**
     *Configure l'ordre de déplacement du focus verticalement pour le menu latéral.
     *Définit explicitement les voisins Haut/Bas pour chaque bouton afin de respecter l'ordre visuel
     *et gérer automatiquement les boutons cachés (ex: Séries).
     */
    public final void configureMenuFocusOrder() {
        View profile = findViewById(R.id.menuProfileClickable);
        View chaine = findViewById(R.id.menuChainesClickable);
        View film = findViewById(R.id.menuFilmsClickable);
        View serie = findViewById(R.id.menuSeriesClickable);
        View favoris = findViewById(R.id.menuFavorisClickable);
        View historique = findViewById(R.id.menuHistoryClickable);
        View recherche = findViewById(R.id.menuSearchClickable);
        View parametre = findViewById(R.id.menuSettingsClickable);

        // Ordre de déplacement : Profile -> Chaînes -> Films -> Séries -> Favoris -> Historique -> Recherche -> Paramètres

        if (profile != null) {
            profile.setNextFocusDownId(R.id.menuChainesClickable);
        }

        if (chaine != null) {
            chaine.setNextFocusUpId(R.id.menuProfileClickable);
            chaine.setNextFocusDownId(R.id.menuFilmsClickable);
        }

        if (film != null) {
            film.setNextFocusUpId(R.id.menuChainesClickable);
            film.setNextFocusDownId(R.id.menuSeriesClickable);
        }

        if (serie != null) {
            serie.setNextFocusUpId(R.id.menuFilmsClickable);
            // Fallbacks si Favoris est caché (GONE)
            int downTarget = firstFocusableId(favoris, historique, recherche, parametre);
            serie.setNextFocusDownId(downTarget);
        }

        if (favoris != null) {
            favoris.setNextFocusUpId(R.id.menuSeriesClickable);
            // Fallbacks si Historique est caché (GONE)
            int downTarget = firstFocusableId(historique, recherche, parametre);
            favoris.setNextFocusDownId(downTarget);
        }

        if (historique != null) {
            // Fallbacks si Favoris est caché
            int upTarget = firstFocusableId(favoris, serie, chaine, profile);
            historique.setNextFocusUpId(upTarget);
            
            int downTarget = firstFocusableId(recherche, parametre);
            historique.setNextFocusDownId(downTarget);
        }

        if (recherche != null) {
            int upTarget = firstFocusableId(historique, favoris, serie, chaine, profile);
            recherche.setNextFocusUpId(upTarget);
            // View.NO_ID leaves the down direction to the platform's default focus search.
            recherche.setNextFocusDownId(parametre != null ? R.id.menuSettingsClickable : View.NO_ID);
        }

        if (parametre != null) {
            int upTarget = firstFocusableId(recherche, historique, favoris, serie, chaine, profile);
            parametre.setNextFocusUpId(upTarget);
        }
    }

    public final void addItemToGroup(GroupEntity group,
                                boolean navigateAway,
                                Long expectedGroupId,
                                Runnable onSuccess,
                                Runnable onFailure) {
        long profileId = SessionManager2.get(this).getProfileId();
        // -1 means no active profile. The user sees a toast and onFailure runs at once.
        if (profileId == -1L) {
            Toast.makeText(this, getString(R.string.toast_erreur_utilisateur_impossible_de), Toast.LENGTH_SHORT).show();
            onFailure.run();
            return;
        }
        long playlistId = group.getPlaylistId();
        GroupCacheStore membershipCache = GroupCacheStore.getInstance(this);
        long groupId = group.getId();
        Set memberGroups = (Set) ((ConcurrentHashMap) membershipCache.groupIdsByScope).get(GroupCacheStore.scopeKey(profileId, playlistId));
        // When the group is already in the cached set for this profile and playlist, no add
        // request is made. If isChangedSince reports a change, the method returns without running
        // either onSuccess or onFailure.
        if (memberGroups != null && memberGroups.contains(groupId)) {
            if (isChangedSince(expectedGroupId, group.getId())) {
                return;
            }
            showRecyclerView();
            onSuccess.run();
            return;
        }
        GroupAddCallback callback = new GroupAddCallback(this, expectedGroupId, group, membershipCache, profileId, playlistId, onSuccess, navigateAway, onFailure);
        // On the add path both outcomes are handled by the callback, which receives onSuccess,
        // onFailure and navigateAway.
        membershipCache.addGroup(profileId, playlistId, group.getId(), callback);
    }

    public final void refreshAdapters() {
        if (recyclerView != null && recyclerView.getAdapter() instanceof FilmsAdapter) {
            ((FilmsAdapter) recyclerView.getAdapter()).refresh();
        }
        if (groupsAdapter != null) {
            groupsAdapter.update(null, null);
        }
    }

    // Compute and apply visibility for the grouped view toggle
    public final void updateViewModeToggleVisibility() {
        String currentType = contentType != null ? toTypeKey(contentType) : "films";
        boolean isAllGroup = isVirtualAllGroup(currentGroupId);
        // Because this is also true whenever isAllGroup is true, viewModeAvailable below always
        // equals isAllGroup.
        boolean isAllGroupEnabled = isVodAllGroupEnabled(currentType) || isVirtualAllGroup(currentGroupId);
        boolean viewModeAvailable = isAllGroup && isAllGroupEnabled;
        
        Log.d("FilmsActivity", "=== updateViewModeToggleVisibility ===");
        Log.d("FilmsActivity", "currentGroup: " + currentCategory);
        b0_2.t(new StringBuilder("currentGroupId: "), currentGroupId, "FilmsActivity");
        Log.d("FilmsActivity", "Constants.ALL_VOD_GROUP_ID: -1000");
        Log.d("FilmsActivity", "type: " + currentType);
        Log.d("FilmsActivity", "isCurrentGroupVirtualAll(): " + isAllGroup);
        Log.d("FilmsActivity", "isAllGroupFeatureEnabled(): " + isAllGroupEnabled);
        Log.d("FilmsActivity", "viewModeAvailable: " + viewModeAvailable);
        Log.d("FilmsActivity", "isAllGroupToggleEnabled(): " + isVodAllGroupEnabled(currentType));

        // Gestion de la visibilité du conteneur du toggle (section grouped)
        if (viewModeContainer != null) {
            // The toggle container is shown only for the virtual "all" group. Leaving that group
            // also forces grouped mode off on the next line.
            viewModeContainer.setVisibility(isAllGroup ? View.VISIBLE : View.GONE);
            Log.d("FilmsActivity", "viewModeContainer visibility set to: " + (isAllGroup ? "VISIBLE" : "GONE"));
        }
        
        // Quitter le mode grid si besoin
        if (!isAllGroup && gridMode) exitGroupMode();
        
        // Mise à jour de l'icône du bouton toggle
        if (viewModeButton != null) {
            // The icon reflects the mode currently shown, not the mode a click would switch to.
            viewModeButton.setImageResource(gridMode ? R.drawable.ic_view_grid_mode : R.drawable.ic_view_group_mode);
            
            // Le bouton est seulement cliquable si viewModeAvailable est true
            viewModeButton.setEnabled(viewModeAvailable);
            viewModeButton.setFocusable(viewModeAvailable);
            viewModeButton.setFocusableInTouchMode(viewModeAvailable);
            
            // Mise à jour visuelle pour indiquer si le bouton est actif
            viewModeButton.setAlpha(viewModeAvailable ? 1.0f : 0.35f);
            
            Log.d("FilmsActivity", "btnViewMode focusable set to: " + viewModeAvailable);
        }

        // Configuration explicite des targets DPAD de la barre d'outils
        configureToolbarFocus(viewModeAvailable);
        Log.d("FilmsActivity", "configureToolbarFocusTargets called with: " + viewModeAvailable);
    }

    public final void ensureListFocus() {
        if (recyclerView2 == null) return;
        // Focusability is ensured first, because requestFocus does nothing on a view that cannot
        // take focus.
        if (!recyclerView2.isFocusable()) {
            recyclerView2.setFocusable(true);
        }
        if (!recyclerView2.isFocusableInTouchMode()) {
            recyclerView2.setFocusableInTouchMode(true);
        }
        if (!recyclerView2.hasFocus()) {
            recyclerView2.requestFocus();
        }
    }

    public final void showGroupPicker(View anchor, Object item) {
        String type = null;
        if (item instanceof SerieEntity) {
            type = "SERIE";
        } else if (item instanceof FilmEntity) {
            type = "VOD";
        }
        // Only film and serie items can be put into a custom group.
        if (type == null) {
            return;
        }
        List groups = getGroupItems(type);
        // With no groups to offer, counts are refreshed and the user is told the picker is empty.
        // No popup is opened.
        if (groups.isEmpty()) {
            refreshGroupCounts();
            Toast.makeText(this, R.string.custom_groups_picker_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any previous popup is dismissed so at most one picker is open at a time.
        if (groupPickerPopup != null) {
            groupPickerPopup.dismiss();
            groupPickerPopup = null;
        }
        String label = type.equals("SERIE")
            ? getString(R.string.custom_groups_type_series)
            : getString(R.string.custom_groups_type_movies);
        String title = getString(R.string.custom_groups_select_group_title, label);
        FilmGroupCallback callback = new FilmGroupCallback(this, item, type);
        groupPickerPopup = GroupPickerPopup.show(this, anchor, title, groups, callback, new ClearAndFocusAction(this, anchor));
    }

    public final void migratePreferenceKey(SharedPreferences.Editor editor, String legacyKey, String value) {
        // The value moves to the new key and the legacy key is dropped in the same editor, so both
        // changes take effect together when the editor is applied.
        editor.putString(buildCacheKey(legacyKey), value);
        editor.remove(legacyKey);
    }

    public final void toggleGroupedView() {
        // Already grouped: this only reloads the groups and refreshes the toggle. It never
        // switches back to flat mode.
        if (gridMode) {
            loadGroupedView();
            updateViewModeToggleVisibility();
            return;
        }
        boolean isAllGroup = isVirtualAllGroup(currentGroupId);
        boolean isAllGroupEnabled = isVodAllGroupEnabled(contentType) || isVirtualAllGroup(currentGroupId);
        boolean viewModeAvailable = isAllGroup && isAllGroupEnabled;

        if (!viewModeAvailable) {
            updateViewModeToggleVisibility();
            return;
        }

        gridMode = true;
        if (viewModeButton != null) {
            viewModeButton.setImageResource(R.drawable.ic_view_grid_mode);
        }

        // The adapter is detached before the layout manager and padding are swapped, so no views
        // are laid out with the old layout manager.
        recyclerView2.setAdapter(null);
        cancelRecyclerAnimations();

        // The flat-mode padding is captured only on the first entry into grouped mode. Otherwise a
        // second entry would save the sticky-header top padding set below as the original value.
        if (!paddingApplied && recyclerView2 != null) {
            paddingLeft = recyclerView2.getPaddingLeft();
            paddingTop = recyclerView2.getPaddingTop();
            paddingRight = recyclerView2.getPaddingRight();
            paddingBottom = recyclerView2.getPaddingBottom();
            clipToPadding = recyclerView2.getClipToPadding();
            paddingApplied = true;
        }

        // Both paging listeners are detached because loadMoreItems returns immediately in grid
        // mode anyway.
        if (scrollListener != null) recyclerView2.removeOnScrollListener(scrollListener);
        if (pageScrollListener != null) recyclerView2.removeOnScrollListener(pageScrollListener);

        TopSnappingLinearLayoutManager groupedLayoutManager = new TopSnappingLinearLayoutManager(RecyclerView.VERTICAL);
        recyclerView2.setLayoutManager(groupedLayoutManager);

        final int stickyHeaderHeight = getResources().getDimensionPixelSize(R.dimen.vod_grouped_sticky_header_height);
        recyclerView2.setClipToPadding(false);
        // Top padding equals the sticky header height, and clipToPadding is false. The first group
        // row therefore starts below the header, while rows still draw under it as they scroll.
        recyclerView2.setPadding(paddingLeft, stickyHeaderHeight, paddingRight, paddingBottom);

        // The grouped adapter is created once and reused. It is backed by the live allItems list,
        // so changes to that list must be followed by adapter notifications.
        if (categoryAdapter == null) {
            categoryAdapter = new GroupedAdapter(this, allItems, groupStateHolder);
            categoryAdapter.setShowWatchedBadge(showWatchedBadge);
        }

        recyclerView2.setAdapter(categoryAdapter);

        // Decorations are walked from the end because removing one shifts the indices of those
        // after it. This keeps exactly one StickyHeaderDecoration after the add below.
        for (int i = recyclerView2.getItemDecorationCount() - 1; i >= 0; i--) {
            RecyclerView.ItemDecoration decoration = recyclerView2.getItemDecorationAt(i);
            if (decoration instanceof StickyHeaderDecoration) recyclerView2.removeItemDecorationAt(i);
        }

        recyclerView2.addItemDecoration(new StickyHeaderDecoration(categoryAdapter));
        if (categoryPositionText != null) categoryPositionText.setVisibility(View.GONE);

        loadGroupedView();
        updateViewModeToggleVisibility();
    }

    /**
     * Applies the given group selection and updates UI/state accordingly.
     */
    public final void applyGroupFilter(long groupId, String groupName, String rawGroupType) {
        // A null or blank group type falls back to the current contentType, then to "films".
        String groupType = (rawGroupType != null && !rawGroupType.trim().isEmpty()) ? rawGroupType : (contentType != null ? contentType : "films");
        currentCategory = groupName;
        contentType = groupType;

        long playlistId = SessionManager2.get(this).getPlaylistId();
        // Without a playlist (-1) the last selected group is not saved.
        if (playlistId != -1) {
            SessionManager2.get(this).saveLastGroup(playlistId, groupId);
        }

        boolean isList = isVodGroupVisible(groupType);

        if ("Favoris".equals(groupName) || "Historique de lecture".equals(groupName)) {
            favoritesMode = "Favoris".equals(groupName);
            historyMode = "Historique de lecture".equals(groupName);
        } else {
            favoritesMode = false;
            historyMode = false;

            // The flat adapter and its callbacks are reattached only when the group is not shown
            // as a grouped list.
            if (!isList && recyclerView2.getAdapter() != adapter) {
                recyclerView2.setAdapter(adapter);
                adapter.setOnFocusChangeListener(this);
                adapter.screenCallback = this;
                adapter.focusCallback = this;
            }
            setFilterVisible(false);
        }

        currentCategory = groupName;
        contentType = groupType;
        currentGroupId = groupId;
        currentGroupId2 = buildStateKey(groupId, groupName, groupType);

        // Every call takes a new, higher token. The token is handed to the background loader
        // together with stateKey.
        long token = requestCounter.incrementAndGet();
        String stateKey = currentGroupId2;
        // Paging state is reset for the new group, with canLoadMore false until it is enabled
        // again.
        pageIndex = 0;
        loadInProgress = false;
        canLoadMore = false;
        pendingScrollPosition = 0;

        updateViewModeToggleVisibility();
        subtitle = currentCategory;
        persistLastGroup(groupName, groupType);

        // Grouped types switch to the grouped view and return here, so no background group load is
        // started for them.
        if (isList) {
            pendingItems.clear();
            clearDetails();
            toggleGroupedView();
            updateClearButton();
            return;
        }

        if (gridMode) exitGroupMode();
        updateClearButton();

        RecyclerView.Adapter currentAdapter = recyclerView2.getAdapter();
        if (currentAdapter instanceof EntityList) {
            runOnUiThread(new EntityRefreshRunnable((EntityList) currentAdapter, 0));
        } else if (currentAdapter instanceof FilmCardBinder) {
            runOnUiThread(new CardRefreshRunnable((FilmCardBinder) currentAdapter, 0));
        } else {
            favoritesMode = "Favoris".equals(groupName);
            historyMode = "Historique de lecture".equals(groupName);
        }

        currentAdapter = recyclerView2.getAdapter();
        if (currentAdapter instanceof EntityList) {
            runOnUiThread(new EntityRefreshRunnable((EntityList) currentAdapter, 1));
        } else if (currentAdapter instanceof FilmCardBinder) {
            runOnUiThread(new CardRefreshRunnable((FilmCardBinder) currentAdapter, 1));
        }

        // A fresh single-thread executor serves this one load. shutdown() still lets the submitted
        // task run to the end, then lets the thread finish.
        ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
        loadExecutor.execute(new GroupLoadRunnable(this, playlistId, loadExecutor, groupName, groupType, groupId, token, groupId, stateKey, 0));
        loadExecutor.shutdown();
    }

    /**
     * Runs the action for a film or serie item on a background executor.
     */
    public final void scheduleItemAction(Object item) {
        long profileId = SessionManager2.get(this).getProfileId();
        long playlistId = SessionManager2.get(this).getPlaylistId();
        // Without a profile or playlist (-1) the UI task runs instead of the item action.
        if (profileId == -1 || playlistId == -1) {
            runOnUiThread(new FilmsUiTask2(this, 6));
            return;
        }
        ExecutorService actionExecutor = Executors.newSingleThreadExecutor();
        actionExecutor.execute(new ItemActionRunnable(this, item, profileId, playlistId, actionExecutor));
    }
}
