package com.albevo.wave_iptv;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.k2;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import app.customgroups.FocusChangeListener;

import app.ui.FilmSelectionListener;
import app.ui.FilmsClickListener;
import app.ui.FilmsDrawerListener;
import app.ui.FilmsFocusListener;
import app.ui.GroupSelectionListener;
import app.ui.KeyListener2;
import app.ui.MenuActionListener;
import app.ui.MenuFocusListener;
import app.ui.ImageCacheLoader;
import app.ui.FavoriteRepository;
import app.ui.FilmsReceiver;
import app.ui.LiveDataObserver3;

import app.epg.EpgRepositoryImpl;
import broadcast.BroadcastSender;
import callbacks.ActivityCallbackRunnable;
import compat.ColorUtils;
import core.AppState;
import flow.StateHolder;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import session.SessionManager2;
import tasks.DelayedRunnableHolder;
import tasks.TaskStatus;

/**
 * Films screen with a collapsible side menu, a group list, a thumbnail list and a film detail
 * panel. It also handles group, film and menu selection callbacks.
 */
public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, GroupSelectionListener, FilmSelectionListener, MenuActionListener {

    /**
     * Read from the "WaveIPTVPrefs" file to restore the last content type.
     */
    private static final String PREF_LAST_CONTENT_TYPE = "lastContentType";

    /**
     * Read from the "IPTVPrefs" file. When absent, the drawer buttons default to shown.
     */
    private static final String PREF_SHOW_DRAWER_BUTTONS = "show_drawer_buttons";

    // ================= DRAWER =================

    public SearchView searchView;
    public ValueAnimator menuAnimator;
    public DrawerLayout drawerLayout;
    public RecyclerView recyclerView;
    public View favorisIndicator;
    public String contentType;
    public ImageButton btnSort;
    public ExecutorService executor;
    public View viewModeContainer;
    public Handler mainHandler;
    public ImageButton viewModeButton;
    public AppDatabase database;

    // ================= ADAPTER =================

    public k2 filmAdapter;
    public GroupDao groupDao;
    public GroupVisibilityDao groupVisibilityDao;
    public UpdateViewModel updateViewModel;
    public BroadcastReceiver groupOrderReceiver;
    public BroadcastReceiver groupNameReceiver;
    public h_2 scrollListener;
    public int selectedPosition;
    public View headerView;
    public SessionManager2 countsStore;
    public UserDao userDao;
    public ShapeableImageView posterImage;
    public RecyclerView recyclerView2;
    public TextView profileNameText;
    public LinearLayout menuProfileLayout;
    public View layout_parent;
    public TextView categoryPositionText;
    public TextView[] menuLabels;
    public int drawerWidthPx;
    public int collapsedMenuWidth;

    // ================= DETAIL PANEL =================
    public ImageView mainFilmImage;
    /**
     * Pixel difference between the expanded drawer width and the collapsed menu width.
     */
    public float deltaWidth;
    public TextView titleView, filmSummaryText, emptyMessageText;
    public TextView genreView, durationView, directorView, directorText;
    public h_2 pageScrollListener;
    public View integratedFilmsMenuRoot;
    public TextView castText;
    public RecyclerView integratedFilmsMenuRecyclerView;
    public TextView noteValueText;
    public TextView integratedFilmsMenuTitle;
    public View integratedFilmsSwitchPlaylistButton;
    public RatingBar ratingBar;
    public View integratedFilmsManageGroupsButton;
    public TextView integratedFilmsActivePlaylistTextView;
    public TextView integratedFilmsCustomGroupsTextView;
    public final HashMap itemCache;
    public long lastActionTime;
    /**
     * Timestamp of the last completed update task whose group data has already been loaded. Only
     * newer completions trigger a reload.
     */
    public long lastCompletedTime;
    public String pendingMessage;
    public boolean historyMode;
    public boolean focusRequested;
    public boolean hasContentType;
    public int detailWidth;
    public boolean isAnimatingOut;
    public boolean menuExpanded;
    public final Handler uiHandler;
    public boolean isNetworkConnected;
    public final FilmsReceiver groupsUpdatedReceiver;
    public final FilmsReceiver groupVisibilityReceiver;
    public final FilmsReceiver contentWatchedReceiver;

    /**
     * Builds the whole screen in this order: network state, data access, views, menu order and
     * focus, then the initial content type, observers and broadcast receivers. The last step is a
     * one-time reload if an update task has already completed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.films_screen);

        // Recording the last screen is best effort. A preferences failure is swallowed so it
        // cannot stop the screen from being built.
        try {
            SharedPreferences prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
            prefs.edit().putString("last_screen", "films").apply();
        } catch (Exception ignored) {}

        // An explicit extra overrides the process-wide flag and is written back to AppState, so
        // later screens inherit it. Without the extra, this screen adopts whatever AppState
        // already holds.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("networkConnected")) {
            isNetworkConnected = intent.getBooleanExtra("networkConnected", true);
            AppState.networkConnected = isNetworkConnected;
        } else {
            isNetworkConnected = AppState.networkConnected;
        }

        database = AppDatabase.getInstance(this);
        groupDao = database.groupDao();
        groupVisibilityDao = database.groupVisibilityDao();
        // Four worker threads for background work started from this screen.
        executor = Executors.newFixedThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());

        countsStore = SessionManager2.getInstance(this);
        userDao = database.userDao();
        filmAdapter = new k2(database, 2);

        refreshGroupCounts();

        recyclerView2 = findViewById(R.id.rvFilmThumbnails);
        drawerLayout = findViewById(R.id.drawer_layout);

        recyclerView = findViewById(R.id.recyclerViewGroups);
        if (recyclerView != null) {
            // Four items are prefetched on first layout. Focus is anchored at half the list
            // height.
            StickyFocusLinearLayoutManager linearLayoutManager = new StickyFocusLinearLayoutManager();
            linearLayoutManager.setInitialPrefetchItemCount(4);
            linearLayoutManager.setFocusAnchorRatio(0.5f);
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        searchView = findViewById(R.id.searchView);

        btnSort = findViewById(R.id.btnSort);

        viewModeContainer = findViewById(R.id.viewModeContainer);
        viewModeButton = findViewById(R.id.btnViewMode);

        // The view-mode button is hidden and made unfocusable and disabled, so D-pad navigation
        // can never land on it.
        if (viewModeButton != null) {
            viewModeButton.setVisibility(View.GONE);
            viewModeButton.setFocusable(false);
            viewModeButton.setFocusableInTouchMode(false);
            viewModeButton.setEnabled(false);
        }

        if (viewModeContainer != null) viewModeContainer.setVisibility(View.GONE);

        configureToolbarFocus(false);

        mainFilmImage = findViewById(R.id.ivMainFilm);

        titleView = findViewById(R.id.tvFilmTitle);
        filmSummaryText = findViewById(R.id.tvFilmSummary);
        emptyMessageText = findViewById(R.id.tvEmptyMessage);

        genreView = findViewById(R.id.tvFilmReleaseDate);
        durationView = findViewById(R.id.tvFilmGenres);
        directorView = findViewById(R.id.tvFilmDuration);
        directorText = findViewById(R.id.tvFilmDirector);
        castText = findViewById(R.id.tvFilmCast);
        ratingBar = findViewById(R.id.tvFilmNote);
        noteValueText = findViewById(R.id.tvFilmNoteValue);

        if (categoryPositionText == null)
            categoryPositionText = findViewById(R.id.tvCategoryPosition);
        if(categoryPositionText!=null) {
            categoryPositionText.setVisibility(View.VISIBLE);
            categoryPositionText.setTextSize(14);
            categoryPositionText.setTextColor(ColorUtils.getColor(this,android.R.color.white));
            categoryPositionText.setShadowLayer(2f,1f,1f, Color.BLACK);
            categoryPositionText.setText(getString(R.string.btn_initialisation));
        }

        // Only when the film detail views are present in the layout
        if (titleView != null &&
                filmSummaryText != null &&
                noteValueText != null &&
                genreView != null &&
                durationView != null &&
                directorView != null &&
                directorText != null &&
                castText != null &&
                mainFilmImage != null &&
                ratingBar != null) {

            // ====== RecyclerView ======
            setupRecyclerView();

            View searchButton = searchView.findViewById(R.id.search_button);
            if (searchButton != null) {
                searchButton.setOnFocusChangeListener(new FilmsFocusListener(this,2));
            }

            pageScrollListener = new h_2(this, 4);
            recyclerView2.addOnScrollListener(pageScrollListener);

            posterImage = findViewById(R.id.ivMenuProfileAvatar);
            profileNameText = findViewById(R.id.tvMenuProfileName);
            menuProfileLayout = findViewById(R.id.menuProfileClickable);

            FrameLayout modalContainer = findViewById(R.id.modal_fragment_container);

            integratedFilmsMenuRoot = findViewById(R.id.integrated_films_menu_container);

            if (integratedFilmsMenuRoot != null) {
                integratedFilmsMenuRecyclerView = integratedFilmsMenuRoot.findViewById(R.id.integrated_films_menu_recycler_view);
                integratedFilmsMenuTitle = integratedFilmsMenuRoot.findViewById(R.id.integrated_films_menu_title);
                integratedFilmsSwitchPlaylistButton = integratedFilmsMenuRoot.findViewById(R.id.group_action_switch_playlist);
                integratedFilmsManageGroupsButton = integratedFilmsMenuRoot.findViewById(R.id.group_action_manage_custom_groups);
                integratedFilmsActivePlaylistTextView = integratedFilmsMenuRoot.findViewById(R.id.active_playlist_label);
                integratedFilmsCustomGroupsTextView = integratedFilmsMenuRoot.findViewById(R.id.custom_groups_label);

                if (integratedFilmsSwitchPlaylistButton != null) {
                    integratedFilmsSwitchPlaylistButton.setOnClickListener(new FilmsClickListener(this, 0));
                    integratedFilmsSwitchPlaylistButton.setOnFocusChangeListener(new FilmsFocusListener(this,0));
                    // D-pad routing: right goes to the manage-groups button, left goes back to the
                    // Films menu entry, and down goes into the group list.
                    integratedFilmsSwitchPlaylistButton.setNextFocusRightId(R.id.group_action_manage_custom_groups);
                    integratedFilmsSwitchPlaylistButton.setNextFocusLeftId(R.id.menuFilmsClickable);
                    integratedFilmsSwitchPlaylistButton.setNextFocusDownId(R.id.integrated_films_menu_recycler_view);

                    integratedFilmsSwitchPlaylistButton.setOnKeyListener(new KeyListener2(this, 0));
                }

                if (integratedFilmsManageGroupsButton != null) {
                    integratedFilmsManageGroupsButton.setOnClickListener(new FilmsClickListener(this, 1));
                    integratedFilmsManageGroupsButton.setOnFocusChangeListener(new FilmsFocusListener(this,1));
                    integratedFilmsManageGroupsButton.setNextFocusLeftId(R.id.group_action_switch_playlist);
                    integratedFilmsManageGroupsButton.setNextFocusDownId(R.id.integrated_films_menu_recycler_view);
                    integratedFilmsManageGroupsButton.setOnKeyListener(new KeyListener2(this, 1));
                }

                updateCount();

                if (integratedFilmsMenuRecyclerView != null) {
                    StickyFocusLinearLayoutManager linearLayoutManager = new StickyFocusLinearLayoutManager();
                    linearLayoutManager.setInitialPrefetchItemCount(4);
                    linearLayoutManager.setFocusAnchorRatio(0.5f);
                    integratedFilmsMenuRecyclerView.setLayoutManager(linearLayoutManager);
                    integratedFilmsMenuRecyclerView.setHasFixedSize(true);
                    integratedFilmsMenuRecyclerView.setFocusable(true);
                }

            } else {
                // Panel not found: clear the button references
                integratedFilmsSwitchPlaylistButton = null;
                integratedFilmsManageGroupsButton = null;
                integratedFilmsActivePlaylistTextView = null;
                integratedFilmsCustomGroupsTextView = null;
            }

            // The detail panel width is 250 dp converted to pixels, for example 375 px at a
            // density of 1.5.
            detailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250,getResources().getDisplayMetrics());

            // The playlist-switch and manage-groups buttons are shown unless the user turned them
            // off. When the panel was not found, both references are null and this step does
            // nothing.
            boolean showButtons = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                    .getBoolean(PREF_SHOW_DRAWER_BUTTONS, true);

            int visibility = showButtons? View.VISIBLE : View.GONE;
            if (integratedFilmsSwitchPlaylistButton != null) integratedFilmsSwitchPlaylistButton.setVisibility(visibility);
            if (integratedFilmsManageGroupsButton != null) integratedFilmsManageGroupsButton.setVisibility(visibility);
        }

        setupRecyclerView();

        View staticMenu = findViewById(R.id.static_menu);
        layout_parent = staticMenu;
        findViewById(R.id.drawer_layout);
        // ================= MENU =================
        View menuProfile = findViewById(R.id.menuProfileClickable);
        TextView menuProfileText = findViewById(R.id.tvMenuProfileName);
        View menuFilms = findViewById(R.id.menuFilmsClickable);
        View menuSeries = findViewById(R.id.menuSeriesClickable);
        View menuChaines = findViewById(R.id.menuChainesClickable);
        View menuFavoris = findViewById(R.id.menuFavorisClickable);
        View menuHistory = findViewById(R.id.menuHistoryClickable);
        View menuSearch = findViewById(R.id.menuSearchClickable);
        View menuSettings = findViewById(R.id.menuSettingsClickable);

        // Reorder Chaînes/Films/Series siblings to canonical order right after profile clickable.
        if (staticMenu instanceof ViewGroup) {
            ViewGroup staticGroup = (ViewGroup) staticMenu;
            View chaines = staticGroup.findViewById(R.id.menuChainesContainer);
            View films = staticGroup.findViewById(R.id.menuFilmsContainer);
            View series = staticGroup.findViewById(R.id.menuSeriesContainer);

            if (chaines != null && films != null && series != null) {
                int iChaines = staticGroup.indexOfChild(chaines);
                int iFilms = staticGroup.indexOfChild(films);
                int iSeries = staticGroup.indexOfChild(series);

                // The three entries count as correctly placed only when all are direct children of
                // the static menu and sit in the order Chaînes, Films, Series. Any other
                // arrangement, including one nested deeper, triggers the reorder below.
                boolean badOrder = iChaines < 0 || iFilms < 0 || iSeries < 0 || !(iChaines < iFilms && iFilms < iSeries);
                if (badOrder) {
                    // Detach
                    View[] trio = new View[]{chaines, films, series};
                    // Each view is removed from whatever parent actually holds it, which may not
                    // be the static menu. addView throws if the child still has a parent.
                    for (View v : trio) {
                        ViewParent p = v.getParent();
                        if (p instanceof ViewGroup) {
                            ((ViewGroup) p).removeView(v);
                        }
                    }
                    // Insert after profile clickable
                    View profileClickable = staticGroup.findViewById(R.id.menuProfileClickable);
                    // If the profile clickable is missing or not a direct child, the three entries
                    // go to the very top of the menu.
                    int insertIndex = 0;
                    if (profileClickable != null) {
                        int p = staticGroup.indexOfChild(profileClickable);
                        if (p >= 0) insertIndex = p + 1;
                    }
                    for (int i = 0; i < trio.length; i++) {
                        // The index is clamped to the current child count, so addView never gets a
                        // position past the end. If the profile entry is the last child, the three
                        // views are simply appended in order.
                        int idx = Math.min(insertIndex + i, staticGroup.getChildCount());
                        staticGroup.addView(trio[i], idx);
                    }
                }
            }
        }

        // Same order as menuItems below: profile, films, series, chaînes, favoris, history,
        // search, settings.
        menuLabels = new TextView[]{
                menuProfileText,
                findViewById(R.id.tvMenuFilmsText),
                findViewById(R.id.tvMenuSeriesText),
                findViewById(R.id.tvMenuChainesText),
                findViewById(R.id.tvMenuFavorisText),
                findViewById(R.id.tvMenuHistoryText),
                findViewById(R.id.tvMenuSearchText),
                findViewById(R.id.tvMenuSettingsText)
        };

        favorisIndicator = findViewById(R.id.favorisIndicator);

        headerView=findViewById(R.id.historyIndicator);

        View chaineIndicator = findViewById(R.id.filmsIndicator);
        View seriesIndicator = findViewById(R.id.seriesIndicator);
        View chainesIndicator = findViewById(R.id.chainesIndicator);
        View searchIndicator = findViewById(R.id.searchIndicator);
        View settingsIndicator = findViewById(R.id.settingsIndicator);

        View[] menuItems = new View[]{
                menuProfile,
                menuFilms,
                menuSeries,
                menuChaines,
                menuFavoris,
                menuHistory,
                menuSearch,
                menuSettings
        };

        // This must stay parallel to menuItems and menuLabels, in the same order. The profile
        // entry has no indicator, so index 0 is null and whatever reads this array has to tolerate
        // that.
        View[] indicatorViews = new View[]{

                null, chaineIndicator, seriesIndicator,

                chainesIndicator,
                favorisIndicator,
                headerView,
                searchIndicator,
                settingsIndicator
        };

        // ================= DRAWER WIDTH =================
        drawerWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 160,
                getResources().getDisplayMetrics());

        collapsedMenuWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 56,
                getResources().getDisplayMetrics());

        // The drawer expands by this many pixels. For example, 160 dp minus 56 dp is 104 dp, which
        // is 208 px at a density of 2.0.
        deltaWidth = drawerWidthPx - collapsedMenuWidth;
        // ================= FOCUS MENU =================

        for (View item : menuItems) {
            if (item != null) {
                item.setFocusable(true);
                item.setFocusableInTouchMode(true);
            }
        }
        configureMenuFocusOrder();

        // The one-element array copies menuExpanded as it is now. The listener sees and changes
        // only this copy, so later writes to the field are not visible through it, and the
        // listener's changes do not reach the field.
        boolean[] isMenuExpandedCache = new boolean[]{menuExpanded};
        MenuFocusListener menuFocusListener =
                new MenuFocusListener(
                        this,
                        isMenuExpandedCache,
                        menuLabels,
                        menuItems,
                        indicatorViews
                );

        for (View item : menuItems) {
            if (item != null) item.setOnFocusChangeListener(menuFocusListener);
        }

        menuProfile.setOnClickListener(new FilmsClickListener(this, 15));
        menuFilms.setOnClickListener(new FilmsClickListener(this, 16));
        menuSeries.setOnClickListener(new FilmsClickListener(this, 17));
        menuChaines.setOnClickListener(new FilmsClickListener(this, 18));
        menuFavoris.setOnClickListener(new FilmsClickListener(this, 19));
        menuHistory.setOnClickListener(new FilmsClickListener(this, 2));
        menuSearch.setOnClickListener(new FilmsClickListener(this, 3));
        menuSettings.setOnClickListener(new FilmsClickListener(this, 4));

        ImageButton groupFilterButton = findViewById(R.id.btnFilter);
        if (groupFilterButton != null) {
            groupFilterButton.setOnClickListener(new FilmsClickListener(this, 5));
        }

        searchView = findViewById(R.id.searchView);

// iconifié uniquement
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(true);

// pas de bouton
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(null);

// désactiver complètement la recherche native
        searchView.setOnQueryTextListener(null);
        searchView.setOnSuggestionListener(null);
        searchView.setOnSearchClickListener(new FilmsClickListener(this, 12));

// loupe
        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        if (searchIcon != null) {
            searchIcon.setFocusable(true);
            searchIcon.setFocusableInTouchMode(true);

            searchIcon.setImageTintList(
                    ColorUtils.getColorStateList(this, R.color.icon_selector)
            );

            searchIcon.setOnClickListener(new FilmsClickListener(this, 13));

            searchIcon.setOnFocusChangeListener(
                    new FocusChangeListener(this, searchIcon,4)
            );

            searchIcon.setOnKeyListener(new KeyListener2(this, 4));
        }

        searchView.setOnClickListener(new FilmsClickListener(this, 14));

        btnSort = (ImageButton) findViewById(R.id.btnSort);

        btnSort.setOnKeyListener(new KeyListener2(this, 3));

        btnSort.setOnClickListener(new FilmsClickListener(this, 10));

        // Applies the expanded menu width while isAnimatingOut is raised, then marks the menu as
        // expanded.
        if(focusRequested) {
            isAnimatingOut = true;
            applyMenuWidth();
            isAnimatingOut = false;
            menuExpanded = true;
        }

        logFocusState("onCreate:afterSetup");

        // The starting content type comes from the intent extra first, then from the saved
        // preference. If both are absent, contentType stays unset and hasContentType stays false.
        // This preference lives in "WaveIPTVPrefs", not in the "IPTVPrefs" file used elsewhere in
        // this method.
        String initialType = null;
        if (intent != null && intent.hasExtra("initialContentType")) {
            initialType = intent.getStringExtra("initialContentType");
        }
        if (initialType == null) {
            SharedPreferences prefs = getSharedPreferences("WaveIPTVPrefs", MODE_PRIVATE);
            initialType = getPreferenceString(prefs, PREF_LAST_CONTENT_TYPE);
        }
        if (initialType != null) {
            contentType = initialType;
            hasContentType = true;
        }

        focusContentView();

        setFilterVisible(false);

        getIntent().getBundleExtra("preloadedData");

        FavoriteRepository.getInstance(this).favorites
                .observe(this, new LiveDataObserver3(this, 0));

        FavoriteRepository.getInstance(this).updates
                .observe(this, new LiveDataObserver3(this, 1));

        ((LiveData) ImageCacheLoader.getInstance().images).observe(this, new LiveDataObserver3(this, 3)
        );

        ((LiveData) ImageCacheLoader.getInstance().loadingState).observe(this, new LiveDataObserver3(this, 4)
        );

        updateClearButton();

        // groupCounts has two observers on this activity, this one and the one registered further
        // down. Both receive every emitted value.
        countsStore.groupCounts.observe(
                this,
                new LiveDataObserver3(this, 6)
        );

        BroadcastSender broadcaster =
                BroadcastSender.getInstance(this);
        broadcaster.registerReceiver(
                groupVisibilityReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED")
        );

        BroadcastSender broadcaster2 =
                BroadcastSender.getInstance(this);
        broadcaster2.registerReceiver(
                contentWatchedReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED")
        );

        // An existing receiver instance is reused; a new one is created only when none is set.
        if (groupNameReceiver == null) {
            groupNameReceiver = new FilmsReceiver(this, 3);

        }
        BroadcastSender.getInstance(this)
                .registerReceiver(
                        groupNameReceiver,
                        new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED")
                );

        groupOrderReceiver = new FilmsReceiver(this, 4);

        // Unlike the other receivers, this one is registered through the platform with
        // RECEIVER_EXPORTED, so group-order broadcasts from outside the app can reach it. Recent
        // Android versions require the exported or not-exported flag on context-registered
        // receivers.
        registerReceiver(
                groupOrderReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED"), RECEIVER_EXPORTED
        );

        BroadcastSender.getInstance(this)
                .registerReceiver(
                        groupsUpdatedReceiver,
                        new IntentFilter("com.albevo.wave_iptv.ACTION_GROUPS_UPDATED")
                );

        if (drawerLayout != null) {
            drawerLayout.a(new FilmsDrawerListener(this, 1));
        }

        if (countsStore != null) {

            countsStore.sessionState.observe(
                    this,
                    new LiveDataObserver3(this, 5)
            );
        }

        countsStore.groupCounts.observe(
                this,
                new LiveDataObserver3(this,2)
        );

        // Any failure while obtaining the view model or posting the callback leaves
        // updateViewModel null. In that case the completed-update check below is skipped entirely.
        try {
            updateViewModel = (UpdateViewModel) new EpgRepositoryImpl(this).getViewModel(UpdateViewModel.class);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ActivityCallbackRunnable(this, handler, 9));
        } catch (Exception e) {
            updateViewModel = null;
        }

        if (updateViewModel != null) {

            DelayedRunnableHolder holder =
                    (DelayedRunnableHolder) ((StateHolder) updateViewModel.updateTracker.stateFlow).getValue();

            // The group data is reloaded at most once per completed update task. The holder must
            // be unconsumed and COMPLETED, and its timestamp must be newer than the last one
            // handled. Recording the timestamp afterwards keeps the same holder from triggering a
            // second load.
            if (holder != null && !holder.consumed &&
                    holder.status == TaskStatus.COMPLETED &&
                    holder.timestamp > lastCompletedTime) {

                loadGroupData();

                lastCompletedTime = holder.timestamp;
            }
        }
    }

}
