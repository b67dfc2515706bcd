package com.albevo.wave_iptv;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.entity.GroupEntity;
import app.ui.ChannelGridAdapter;
import app.ui.FilmsDbTask;
import app.ui.FilterOptionClickListener;
import app.ui.PagedListState;
import app.ui.PositionListener;
import app.ui.ResultData;
import app.ui.MediaItemListener;
import app.ui.ChannelFavState;
import app.ui.GroupsLoadedTask;
import app.ui.FilmsScreenCallback;
import app.ui.MediaItemComparator;
import app.ui.FilmsUpdateTask;
import app.ui.EntityList;
import app.ui.FocusRetryTask;
import app.ui.FilmsUiTask2;
import app.ui.DelayedActionRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import app.util.TaggedDelegate;

import x4.j;

/**
 * Screen listing films and series. recyclerView2 shows the media list through adapter,
 * favoritesRecycler shows the groups through groupsAdapter, and favourites and history are modes
 * of the same screen rather than separate screens.
 */
public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, MediaItemListener, FilmsScreenCallback, PositionListener {
    public SearchView searchView;
    public View favorisIndicator;
    public String contentType;
    public String currentGroupId2;
    public ExecutorService executor;
    public ChannelFavState categoryAdapter;
    public BroadcastReceiver groupNameReceiver;
    public View headerView;
    public EntityList adapter;
    public boolean animationsEnabled;
    public ShapeableImageView posterImage;
    public RecyclerView recyclerView2;
    public String currentCategory;
    public String currentGroupName;
    public View detailsContainer;
    public int selectedIndex;
    public TextView emptyMessageText;
    public TextView titleText;
    public RecyclerView favoritesRecycler;
    public TextView emptyDetailText;
    public RatingBar ratingBar;
    public View menuContainer;
    public TextView infoText;
    public TextView descriptionText;
    public DelayedActionRunnable delayedAction;
    public View overlayView;
    public WeakReference focusedViewRef;
    public ChannelGridAdapter groupsAdapter;
    public String searchQuery;
    public boolean groupLocked;
    public final Handler handler;
    public View lastFocusedView;
    public boolean gridMode;
    public final ArrayList categoryStates;
    public boolean menuExpanded;
    public final Set loadedIds;
    public final ArrayList allItems;
    public boolean animateLayout;
    public int focusPosition;
    public boolean menuFocusRequested;
    public boolean loading;
    public int focusRetries;
    public boolean favoritesMode;
    /**
     * Favourites filter value, read as "all", "films" or "series". It must be non-null whenever
     * showFavoritesFilterDialog runs.
     */
    public String favoritesFilter;
    /**
     * History filter, using the same three values as favoritesFilter. It must be non-null whenever
     * showHistoryFilterDialog runs.
     */
    public String pendingMessage;
    public boolean historyMode;
    public boolean fullscreen;
    public boolean scrollPending;
    public boolean searchActive;
    public String lastPosterUrl;
    /**
     * Request token for group loads. updateGroups drops a result whose token no longer matches
     * this value.
     */
    public final AtomicLong lastTransitionTime;

    public final void updateList(@NonNull List items, boolean resetScrollPosition) {
        // Nothing is touched once the activity is going away, so a late callback cannot update a
        // dead list.
        if (recyclerView2 == null || adapter == null || isDestroyed() || isFinishing()) {
            return;
        }
        
        if (recyclerView2 != null) {
            // IMPORTANT : Annuler toutes les animations en cours AVANT de modifier l'adapter
            cancelRecyclerAnimations();
            
            // Définir l'animation layout seulement si activée ET si on n'est pas en mode grille
            if (animateLayout && !gridMode) {
                // The layout animation only runs in list mode with animations on. If loading it
                // fails, the update still goes ahead without animation.
                try {
                    LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(
                            this, R.anim.layout_animation_fall_down);
                    if (animationController != null) {
                        recyclerView2.setLayoutAnimation(animationController);
                    }
                } catch (Exception e) {
                    Log.w("FilmsActivity", "Erreur lors du chargement de l'animation layout", e);
                    cancelRecyclerAnimations();
                }
            }
        }

        if(adapter!=null)
        adapter.updateItems(items);

        // Déclencher l'animation layout seulement si activée
        if (recyclerView2 != null && animateLayout && !gridMode) {
            try {
                // Scheduled only when a controller is actually set. After a failed load above,
                // there may be none.
                if (recyclerView2.getLayoutAnimation() != null) {
                    recyclerView2.scheduleLayoutAnimation();
                }
            } catch (Exception e) {
                Log.w("FilmsActivity", "Erreur lors du déclenchement de l'animation layout", e);
                cancelRecyclerAnimations();
            }
        }
        
        // The scroll reset runs on the main thread at least 100 ms later, after this call has
        // returned and the new items are in the adapter.
        if (resetScrollPosition) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new FilmsUiTask2(this, 7), 100);
        }
    }


    /**
     * Returns true for any descendant of recyclerView2 at any depth. It returns false for
     * recyclerView2 itself, because the walk starts at the view's parent.
     */
    public final boolean isInRecyclerView(View view) {
        if (view == null || recyclerView2 == null) return false;
        
        // Remonte la hiérarchie des parents jusqu'à trouver le RecyclerView
        ViewGroup parent = (ViewGroup) view.getParent();
        while (parent != null) {
            if (parent == recyclerView2) {
                return true;
            }
            // The top of a view tree has a parent that is not a ViewGroup, so the walk stops there
            // instead of failing the cast.
            if (!(parent.getParent() instanceof ViewGroup)) break;
            parent = (ViewGroup) parent.getParent();
        }
        return false;
    }


    public final void showFavoritesFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_filtrer_les_favoris));

        // Inflate custom layout
        View dialogView = getLayoutInflater().inflate(R.layout.favorites_filter_dialog, null);
        builder.setView(dialogView);

        View optionAll = dialogView.findViewById(R.id.filterAll);
        View optionMovies = dialogView.findViewById(R.id.filterMovies);
        View optionSeries = dialogView.findViewById(R.id.filterSeries);

        ImageView checkAll = dialogView.findViewById(R.id.checkAll);
        ImageView checkMovies = dialogView.findViewById(R.id.checkMovies);
        ImageView checkSeries = dialogView.findViewById(R.id.checkSeries);

        // Set initial checks
        checkAll.setVisibility(favoritesFilter.equals("all") ? View.VISIBLE : View.GONE);
        checkMovies.setVisibility(favoritesFilter.equals("films") ? View.VISIBLE : View.GONE);
        checkSeries.setVisibility(favoritesFilter.equals("series") ? View.VISIBLE : View.GONE);

        // The dialog is built before the click listeners because each listener is given it.
        AlertDialog dialog = builder.create();

        // Setup backgrounds
        optionAll.setBackgroundResource(
                favoritesFilter.equals("all") ? R.drawable.dialog_item_selected_background : R.drawable.static_menu_item_selector);
        optionMovies.setBackgroundResource(
                favoritesFilter.equals("films") ? R.drawable.dialog_item_selected_background : R.drawable.static_menu_item_selector);
        optionSeries.setBackgroundResource(
                favoritesFilter.equals("series") ? R.drawable.dialog_item_selected_background : R.drawable.static_menu_item_selector);

        // Click handlers
        optionAll.setOnClickListener(new FilterOptionClickListener(this, dialog, 2));
        optionMovies.setOnClickListener(new FilterOptionClickListener(this, dialog, 3));
        optionSeries.setOnClickListener(new FilterOptionClickListener(this, dialog, 4));

        dialog.show();
        // Request focus on current selection
        if (favoritesFilter.equals("all")) {
            optionAll.requestFocus();
        } else if (favoritesFilter.equals("films")) {
            optionMovies.requestFocus();
        } else if (favoritesFilter.equals("series")) {
            optionSeries.requestFocus();
        } else {
            optionAll.requestFocus();
        }
    }

    public final void setFilterVisible(boolean visible) {
        View filterContainer = findViewById(R.id.filterContainer);
        if (filterContainer != null) {
            filterContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            ImageButton btnFilter = findViewById(R.id.btnFilter);
        }
    }

    /**
     * Ouvre l'écran de recherche globale (activité dédiée)
     */
    public final void openGlobalSearch() {
        // overridePendingTransition must follow startActivity directly to apply to this
        // transition.
        Intent intent = new Intent(this, GlobalSearchActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    
    
    /**
     * groups is shown after ChannelGridAdapter.filterGroups. The count in the header uses the list
     * as received, so it can be larger than the number of rows shown.
     */
    public final void updateGroups(ArrayList groups, String type, boolean applySavedLocks, long requestToken, @Nullable GroupsLoadedTask onComplete) {
        // Only loads that ask for saved locks are checked against the token. For those, an older
        // request that finishes late is ignored entirely, and onComplete does not run.
        if(applySavedLocks&&lastTransitionTime.get()!=requestToken)return;
        if(favoritesRecycler!=null) {
            preloadGroupCounts();
            if (groupsAdapter == null) {
                groupsAdapter = new ChannelGridAdapter(this, this, groups, new TaggedDelegate((Object) this, 11));
                favoritesRecycler.setAdapter(groupsAdapter);
            } else {
                // Groups are compared by id. An empty filtered list always clears the selection.
                if (!isSameList(groupsAdapter.groups, groups)) {
                    ArrayList rawGroups = new ArrayList<>(groups);
                    ArrayList filteredGroups = ChannelGridAdapter.filterGroups(rawGroups);
                    groupsAdapter.groups = filteredGroups;
                    // La sélection n'est conservée que si le groupe sélectionné est encore présent
                    Long selectedId = groupsAdapter.selectedGroupId;
                    boolean selectionKept = false;
                    if (selectedId != null && !filteredGroups.isEmpty()) {
                        for (Object item : filteredGroups) {
                            GroupEntity group = (GroupEntity) item;
                            if (group != null && group.getId() == selectedId.longValue()) {
                                selectionKept = true;
                                break;
                            }
                        }
                    }
                    if (!selectionKept) {
                        if (groupsAdapter.selectedGroupId != null) {
                            Log.d("FilmsGroupsAdapter",
                                    "Le groupe sélectionné (" + groupsAdapter.selectedGroupId
                                    + ") n'est plus dans la liste. Déselection.");
                        }
                        groupsAdapter.selectedGroupId = null;
                    }
                    groupsAdapter.notifyDataSetChanged();
                    Log.d("FilmsGroupsAdapter",
                            "Groupes mis à jour : " + groupsAdapter.groups.size() + " groupes (brut: " + rawGroups.size() + ").");
                }
            }
            groupsAdapter.notifyDataSetChanged();
            // The follow-up task runs only when the loaded type matches the type on screen. This
            // keeps groups loaded for another type from refreshing the current view.
            if(currentCategory!=null&&contentType!=null&&contentType.equals(type)) {
                executor.execute(new FilmsUiTask2(this, 29));
            }
        }
        int count=groups.size();
        if (emptyDetailText != null) {
            // Any type other than "films" gets the series label. Both names are looked up at
            // runtime and must exist as string resources, because getIdentifier returns 0 for a
            // missing name. For example, type "films" with 12 groups gives the groupes_films text
            // followed by " (12)".
            String resName = "groupes_series";
            if (type.equals("films")) {
                resName = "groupes_films";
            }
            String baseText = getString(getResources().getIdentifier(resName, "string", getPackageName()));
            emptyDetailText.setText(baseText + " (" + count + ")");
        }
        // onComplete also runs when favoritesRecycler is null. It is skipped only by the
        // stale-token return.
        if (onComplete != null) {
            onComplete.run();
        }
    }


    /**
     * Affiche un dialogue de filtre pour l'historique (mêmes options que les favoris)
     */
    public final void showHistoryFilterDialog() {
        // Same layout and options as the favourites dialog, but driven by pendingMessage.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_filtrer_lhistorique));

        // Inflate custom layout
        View dialogView = getLayoutInflater().inflate(R.layout.favorites_filter_dialog, null);
        builder.setView(dialogView);

        View optionAll = dialogView.findViewById(R.id.filterAll);
        View optionMovies = dialogView.findViewById(R.id.filterMovies);
        View optionSeries = dialogView.findViewById(R.id.filterSeries);

        ImageView checkAll = dialogView.findViewById(R.id.checkAll);
        ImageView checkMovies = dialogView.findViewById(R.id.checkMovies);
        ImageView checkSeries = dialogView.findViewById(R.id.checkSeries);

        // Set initial checks
        checkAll.setVisibility(pendingMessage.equals("all") ? View.VISIBLE : View.GONE);
        checkMovies.setVisibility(pendingMessage.equals("films") ? View.VISIBLE : View.GONE);
        checkSeries.setVisibility(pendingMessage.equals("series") ? View.VISIBLE : View.GONE);

        AlertDialog dialog = builder.create();

        // Setup backgrounds
        optionAll.setBackgroundResource(
                pendingMessage.equals("all") ? R.drawable.dialog_item_selected_background : R.drawable.static_menu_item_selector);
        optionMovies.setBackgroundResource(
                pendingMessage.equals("films") ? R.drawable.dialog_item_selected_background : R.drawable.static_menu_item_selector);
        optionSeries.setBackgroundResource(
                pendingMessage.equals("series") ? R.drawable.dialog_item_selected_background : R.drawable.static_menu_item_selector);

        // Click handlers
        optionAll.setOnClickListener(new FilterOptionClickListener(this, dialog, 5));
        optionMovies.setOnClickListener(new FilterOptionClickListener(this, dialog, 6));
        optionSeries.setOnClickListener(new FilterOptionClickListener(this, dialog, 7));

        dialog.show();
        // Request focus on current selection
        if (pendingMessage.equals("all")) {
            optionAll.requestFocus();
        } else if (pendingMessage.equals("films")) {
            optionMovies.requestFocus();
        } else if (pendingMessage.equals("series")) {
            optionSeries.requestFocus();
        } else {
            optionAll.requestFocus();
        }
    }




    /**
     * Ids of 0 or below are ignored. Every copy of the film in allItems, categoryStates and the
     * category rows is updated, since the same id can appear several times.
     */
    public final void setFilmWatched(int filmId, boolean watched) {
        if (filmId <= 0) return;
        boolean handled = false;
        boolean currentlyWatched = false;
        boolean foundInState = false;

        // Current state: first in allItems, then in the category lists
        for (Object item : allItems) {
            if (item instanceof FilmEntity) {
                FilmEntity film = (FilmEntity) item;
                if (film.id == filmId) {
                    currentlyWatched = film.watched;
                    foundInState = true;
                    break;
                }
            }
        }

        if (!foundInState) {
            for (PagedListState state : (ArrayList<PagedListState>) categoryStates) {
                if (state == null) {
                    continue;
                }
                for (Object item : Collections.unmodifiableList(state.items)) {
                    if (item instanceof FilmEntity) {
                        FilmEntity film = (FilmEntity) item;
                        if (film.id == filmId) {
                            currentlyWatched = film.watched;
                            foundInState = true;
                            break;
                        }
                    }
                }
                if (foundInState) break;
            }
        }

        // A request to clear the flag is dropped when that first copy is already watched.
        if (!watched && currentlyWatched) {
            return;
        }

        for (Object item : allItems) {
            if (item instanceof FilmEntity) {
                FilmEntity film = (FilmEntity) item;
                if (film.id == filmId) {
                    if (film.watched != watched) {
                        film.watched = watched;
                        handled = true;
                    }
                }
            }
        }

        for (PagedListState state : (ArrayList<PagedListState>) categoryStates) {
            if (state == null) {
                continue;
            }
            for (Object item : Collections.unmodifiableList(state.items)) {
                if (item instanceof FilmEntity) {
                    FilmEntity film = (FilmEntity) item;
                    if (film.id == filmId && film.watched != watched) {
                        film.watched = watched;
                        handled = true;
                    }
                }
            }
        }

        // A request to clear the flag goes on only if some copy actually changed. A request to set
        // it always reaches the adapters, even when nothing changed.
        if (!handled && !watched) {
            return;
        }

        if (adapter != null) {
            adapter.setWatched(filmId, watched);
        }

        if (categoryAdapter != null) {
            List<PagedListState> currentStates = categoryAdapter.rows;
            for (PagedListState state : currentStates) {
                boolean changed = false;
                for (Object item : Collections.unmodifiableList(state.items)) {
                    if (item instanceof FilmEntity) {
                        FilmEntity film = (FilmEntity) item;
                        if (film.id == filmId) {
                            // Set without comparing, so any row holding the film is refreshed.
                            film.watched = watched;
                            changed = true;
                        }
                    }
                }
                if (!changed) {
                    continue;
                }
                // A row whose holder is bound is updated in place through its own adapter.
                // Otherwise the row is rebound by its position in rows.
                ResultData result = (ResultData) categoryAdapter.rowHolders.get(state.id);
                if (result != null && result.rowAdapter != null) {
                    result.rowAdapter.setWatched(filmId, watched);
                } else {
                    int index = currentStates.indexOf(state);
                    if (index >= 0) {
                        categoryAdapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    /**
     * The group contents are replaced by a placeholder naming the group, and the details panel is
     * cleared.
     */
    public final void showLockedGroup(@NonNull GroupEntity group) {
        String groupName = groupDisplayName(group);
        groupLocked = true;
        if (emptyMessageText != null) {
            emptyMessageText.setText(getString(R.string.text_group_locked_placeholder, groupName));
            emptyMessageText.setVisibility(View.VISIBLE);
        }
        if (recyclerView2 != null) {
            recyclerView2.setVisibility(View.GONE);
        }
        clearDetails();
    }
    
    
    /**
     * Affiche les textes du menu
     */

    public final void showMenuTexts() {
        TextView[] menuTexts = {
            findViewById(R.id.tvMenuProfileName),
            findViewById(R.id.tvMenuFilmsText),
            findViewById(R.id.tvMenuSeriesText),
            findViewById(R.id.tvMenuChainesText),
            findViewById(R.id.tvMenuFavorisText),
            findViewById(R.id.tvMenuHistoryText),
            findViewById(R.id.tvMenuSearchText),
            findViewById(R.id.tvMenuSettingsText)
        };

        for (TextView text : menuTexts) {
            if (text != null) {
                text.setVisibility(View.VISIBLE);
                text.setAlpha(1.0f);
            }
        }
    }

    /**
     * Acts only while recyclerView2 shows the media adapter. Another adapter, such as the groups
     * one, leaves focus alone.
     */
    public final void focusItemAt(int position, int retryCount) {
        if (recyclerView2 == null || recyclerView2.getAdapter() != adapter) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View itemView = layoutManager.s(position);

        if (itemView != null) {
            itemView.requestFocus();

            // Focus is taken even for an out-of-range position, but preloading and selection need
            // a valid index. Films use posterUrl and series use coverUrl. Other item types are
            // selected without preloading.
            if (position >= 0 && position < adapter.items.size()) {
                Object item = adapter.getItem(position);

                String posterUrl = null;
                if (item instanceof FilmEntity) {
                    posterUrl = ((FilmEntity) item).posterUrl;
                } else if (item instanceof SerieEntity) {
                    posterUrl = ((SerieEntity) item).coverUrl;
                }

                if (posterUrl != null && !posterUrl.isEmpty() && !posterUrl.isEmpty()) {
                    // Précharge l'image en priorité immédiate
                    RequestBuilder request = Glide.b(this).e(this).l(posterUrl)
                            .a(((m5.h_2) loadingState().d(j.b)).p(Priority.IMMEDIATE));
                    request.J(new n5.e_2(request.B), null, request, q5.f_2.a);
                }

                selectItem(item);
            }
            return;
        }

        // Once a call arrives with retryCount of 5 or more, retrying stops. The list takes focus,
        // and a follow-up runs 120 ms later with scrollPending set.
        if (retryCount >= 5) {
            scrollPending = true;
            ensureListFocus();
            recyclerView2.postDelayed(new FilmsUiTask2(this, 26), 120);
            return;
        }

        recyclerView2.p0(position);
        // Each retry is posted 100 ms after the previous attempt, with retryCount handed to
        // FocusRetryTask.
        recyclerView2.postDelayed(new FocusRetryTask(position,retryCount, 0, this), 100);
        return;
    }
    
    public final void showFavorites() {
        favoritesMode=true;
        historyMode=false;
        currentCategory = "Favoris";
        contentType = "favoris";
        // The id is built from -3 with the favourites name and type.
        currentGroupId2 = createGroupId(-3, "Favoris", "favoris");

        if (favorisIndicator != null) {
            favorisIndicator.setVisibility(View.VISIBLE);
        }
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }

        setFilterVisible(true);

        // Grid mode is left before the media adapter is attached, so the list is not shown in grid
        // form.
        if (gridMode) {
            exitGroupMode();
        }

        // The adapter is attached with an empty list and its listeners only when another adapter
        // is showing. The items arrive from FilmsDbTask.
        if (recyclerView2.getAdapter() != adapter) {
            adapter.setItems(new ArrayList<>());
            recyclerView2.setAdapter(adapter);
            adapter.setOnFocusChangeListener(this);
            adapter.itemListener = this;
            adapter.positionListener = this;
        }

        // Each call creates its own single-thread executor, and that executor is also handed to
        // the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CompletableFuture.runAsync(new FilmsDbTask(this, executor, 2), executor);
    }


    public final void sortItems(View view, String sortOption) {
        boolean ascending = true;
        // With a view, the order is ascending only if the switch exists and is checked. Without a
        // view, it stays ascending.
        if (view != null) {
            SwitchCompat sortSwitch = view.findViewById(R.id.switchSortOrder);
            if (sortSwitch == null || !sortSwitch.isChecked()) {
                ascending = false;
            }
        }
        // Sans option de tri : tri par date d'ajout, switch ignoré
        final boolean finalAscending = !sortOption.isEmpty() && ascending;
        final String finalSortOption = sortOption.isEmpty() ? "date_ajout" : sortOption;
        Log.d("FilmsActivity", "Début du tri - allMediaItems contient: " + (allItems != null ? allItems.size() : "null") + " éléments");

        if (allItems == null || allItems.isEmpty()) return;

        // A copy is sorted, so allItems keeps its order. The sorted copy is handed to the UI
        // thread.
        ArrayList sortedItems = new ArrayList(allItems);
        boolean isHistory = (!favoritesMode&&(currentCategory != null && currentCategory.equals(getString(R.string.text_historique_de_lecture))));
        // An exception while sorting is swallowed, and the displayed list stays as it was.
        try {
            Collections.sort(sortedItems, new MediaItemComparator(this,  finalSortOption,  finalAscending));
            runOnUiThread(new FilmsUpdateTask(this, sortedItems, 0));
        } catch (Exception e) {
        }
    }

}
