/*
 * Runs a D-pad screen for browsing films and series: a collapsible side menu, a group list, a
 * content grid that can switch to a grouped view with sticky headers, and a details panel that
 * follows the focused item. applyGroupFilter resets paging, stores the choice, bumps
 * requestCounter and hands that token to the background load, so later checks such as
 * isRequestCurrent can drop stale answers. Database and network work runs on executors or RxJava
 * Singles, and results reach the views through main-looper handlers, runOnUiThread or the main
 * executor. Session ids of -1 mean no usable profile or playlist, and most loaders stop there.
 * Receivers registered in onCreate are replaced in onResume and dropped in onPause and onDestroy.
 */
package com.albevo.wave_iptv;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.SimpleItemAnimator;
import app.ui.FilmsAdapter;
import androidx.lifecycle.ViewModelProvider;
import model.UpdateState;
import android.util.Pair;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.RequestOptions;
import androidx.recyclerview.widget.DiffUtil;

import app.session.SessionManager2;
import app.text.LogMessageBuilder;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import kotlinx.coroutines.flow.StateFlow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.d0;
import androidx.leanback.widget.k2;
import androidx.leanback.widget.n0_2;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.analytics.InlineHelpers;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.FilmsGridObserver;
import androidx.recyclerview.widget.AnimationEndAction;
import animation.AlphaUpdateListener;
import app.customgroups.FocusChangeListener;
import app.customgroups.ViewActionRunnable;
import app.epg.FilmCardBinder;
import app.net.ApiCredentials;
import app.ui.FilmsClickListener;
import app.ui.ActiveStateProvider;
import app.ui.ActivityRunnable;
import app.ui.AppCache;
import app.ui.ChannelHistoryManager;
import app.ui.ClearAndFocusAction;
import app.ui.CounterTask;
import app.ui.CountsOrContentTask;
import app.ui.CountsSupplier;
import app.ui.DelayedActionRunnable;
import app.ui.DelayedRunnable;
import app.ui.DialogDismissListener4;
import app.ui.DrawableTransitionTarget;
import app.ui.EntityList;
import app.ui.FavoriteRepository;
import app.ui.FavoriteToggleRunnable;
import app.ui.FilmsActionRunnable;
import app.ui.FilmGroupCallback;
import app.ui.FilmPlaybackRunnable;
import app.ui.FilmPreloadProvider;
import app.ui.FilmsUiTask2;
import app.ui.FilmsAnimationListener;
import app.ui.FilmsClickListener;
import app.ui.FilmsDbTask;
import app.ui.FilmsDrawerListener;
import app.ui.FilmsFocusListener;
import app.ui.FilmsLoadCallback;
import app.ui.FilmsReceiver;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsUiTask;
import app.ui.FilmsUpdateConsumer;
import app.ui.FilmsUpdateTask;
import app.ui.FilmsWidthAnimator;
import app.ui.FilterOptionClickListener;
import app.ui.FocusPositionRunnable;
import app.ui.FocusRetryTask;
import app.ui.GroupFocusRunnable;
import app.ui.GroupLoadTask;
import app.ui.GroupLoader;
import app.ui.GroupQueryTask;
import app.ui.GroupResultCallback;
import app.ui.GroupVisibilityFilter;
import app.ui.GroupsLoadedTask;
import app.ui.ImageCacheLoader;
import app.ui.InitialLoadTask;
import app.ui.KeyListener2;
import app.ui.LiveDataObserver3;
import app.ui.MediaItemComparator;
import app.ui.MenuAnimationEnd;
import app.ui.MenuAnimatorListener;
import app.ui.MenuFocusListener;
import app.ui.PagedListState;
import app.ui.PendingIds;
import app.ui.PendingRequestCompleter;
import app.ui.PositionListener;
import app.ui.PositionRunnable;
import app.ui.ProfileTask;
import app.ui.RefreshRunnable;
import app.ui.PagingPresenter;
import app.ui.ResultMapper;
import app.ui.RunnableWrapper;
import app.ui.SerieLoadTask;
import app.ui.StickyHeaderDecoration;
import app.ui.TypeTask;
import app.ui.ViewFocusRunnable;
import app.ui.WatchedStateCallback;
import app.ui.WidthUpdateListener;
import app.util.DateUtils;
import callbacks.ActivityCallbackRunnable;
import callbacks.FilmsHolderCallback;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import com.albevo.wave_iptv.utils.recyclerview.TopSnappingLinearLayoutManager;
import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import core.AppState;
import effects.FocusEdgeEffects;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import overlay.OverlayManager;
import popup.GroupPickerPopup;
import app.data.GroupCacheStore;
import ui.AllGroupPredicate;
import ui.CardRefreshRunnable;
import ui.ContentCallback;
import ui.ContentTypeRunnable;
import ui.EntityActionRunnable;
import ui.EntityRefreshRunnable;
import ui.FilmsBackgroundTask;
import ui.FilmsEventListener;
import ui.GroupAddCallback;
import ui.GroupLoadRunnable;
import ui.GroupNameKey;
import ui.GroupPositionRunnable;
import ui.GroupSortKey;
import ui.GroupedAdapter;
import ui.ItemActionRunnable;
import ui.ItemLoadConsumer;
import ui.LoadTask;
import ui.PostRunnable;
import ui.PostedFocusRunnable;
import ui.ScrollRunnable;
import ui.SerieItemRunnable;

// The pieces merged into this class each imported these types as well.
import android.animation.AnimatorSet;
import android.animation.AnimatorSet;
import android.animation.AnimatorSet;
import android.animation.AnimatorSet;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.BroadcastReceiver;
import android.content.BroadcastReceiver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Context;
import android.content.Intent;
import android.content.Intent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences;
import android.content.SharedPreferences;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Handler;
import android.os.Handler;
import android.os.Handler;
import android.os.Handler;
import android.os.Handler;
import android.os.Handler;
import android.os.Looper;
import android.os.Looper;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Log;
import android.util.Log;
import android.util.Log;
import android.util.Log;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View;
import android.view.View;
import android.view.View;
import android.view.View;
import android.view.View;
import android.view.View;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageButton;
import android.widget.ImageButton;
import android.widget.ImageButton;
import android.widget.ImageButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView;
import android.widget.ImageView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RatingBar;
import android.widget.RatingBar;
import android.widget.RatingBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.app.h_2;
import androidx.leanback.app.h_2;
import androidx.leanback.app.h_2;
import androidx.leanback.app.h_2;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.k2;
import androidx.leanback.widget.k2;
import androidx.leanback.widget.k2;
import androidx.media3.exoplayer.analytics.InlineHelpers;
import androidx.media3.exoplayer.analytics.InlineHelpers;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.FilmsGridObserver;
import androidx.recyclerview.widget.FilmsGridObserver;
import app.customgroups.FocusChangeListener;
import app.customgroups.ViewActionRunnable;
import app.net.ApiCredentials;
import app.ui.ChannelHistoryManager;
import app.ui.ChannelHistoryManager;
import app.ui.ChannelHistoryManager;
import app.ui.CountsOrContentTask;
import app.ui.DelayedActionRunnable;
import app.ui.DelayedActionRunnable;
import app.ui.DelayedActionRunnable;
import app.ui.DelayedActionRunnable;
import app.ui.EntityList;
import app.ui.EntityList;
import app.ui.EntityList;
import app.ui.EntityList;
import app.ui.EntityList;
import app.ui.FilmsActionRunnable;
import app.ui.FilmsAdapter;
import app.ui.FilmsLoadCallback;
import app.ui.FilmsReceiver;
import app.ui.FilmsReceiver;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsUiTask2;
import app.ui.FilmsUiTask2;
import app.ui.FilmsUiTask2;
import app.ui.FilterOptionClickListener;
import app.ui.GroupLoadTask;
import app.ui.GroupLoadTask;
import app.ui.GroupLoader;
import app.ui.KeyListener2;
import app.ui.PagedListState;
import app.ui.PagedListState;
import app.ui.PagedListState;
import app.ui.PagedListState;
import app.ui.PositionListener;
import app.ui.PositionListener;
import app.ui.PositionListener;
import app.ui.PositionListener;
import app.ui.PositionListener;
import app.ui.PositionListener;
import app.ui.PositionListener;
import app.ui.StickyHeaderDecoration;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import com.oscar.flix.R;
import com.oscar.flix.R;
import com.oscar.flix.R;
import com.oscar.flix.R;
import com.oscar.flix.R;
import java.lang.ref.WeakReference;
import java.lang.ref.WeakReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collections;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashMap;
import java.util.HashMap;
import java.util.HashMap;
import java.util.HashMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.List;
import java.util.List;
import java.util.List;
import java.util.List;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Objects;
import java.util.Set;
import java.util.Set;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executors;
import java.util.concurrent.Executors;
import java.util.concurrent.Executors;
import java.util.concurrent.Executors;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLong;
import ui.ContentCallback;

/**
 * Screen listing films and series. recyclerView2 shows the media list through adapter,
 * recyclerView shows the groups through groupsAdapter, and favourites and history are modes
 * of the same screen rather than separate screens.
 */
@SuppressWarnings("all")
public class FilmsActivity extends BaseActivity implements View.OnFocusChangeListener, FilmsScreenCallback, PositionListener, FilmsEventListener {

    /**
     * Shared by both halves of the pulseDetailsThen animation, the dimming and the return to full
     * opacity, so one instance serves every pulse.
     */
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Cache key of the grid item whose delayed details load is scheduled, such as "film_42";
     * onItemFocusChanged sets it on focus gain and clears it when the scheduled view loses focus.
     */
    public String activeGroup;
    public SearchView searchView;
    /**
     * Width animator of the details-panel collapse. hideDetailPanel and runAfterCollapse cancel a
     * running one before starting another, and startTitleTransition cancels it too, so two
     * collapses never run at once.
     */
    public ValueAnimator fadeAnimator;
    public DrawerLayout drawerLayout;
    public RecyclerView recyclerView;
    /**
     * Pending group loader that hideDetailPanel and runAfterCollapse remove from uiHandler and
     * then clear, so a queued load does not run after the panel collapses.
     */
    public GroupLoader groupLoader;
    /**
     * Same view as layout_parent, the static menu. Its layout width feeds getStaticMenuWidth, and
     * when it is null the menu and panel animations skip to their end state.
     */
    public View leftPanel;
    public String currentType;
    public String contentType;
    public ApiCredentials apiCredentials;
    public ImageButton btnSort;
    /**
     * Four-thread pool made in onCreate and shut down in onDestroy. runInBackground replaces it
     * with a new four-thread pool, and refreshContent with a one-thread pool, when they find it
     * null or shut down.
     */
    public ExecutorService executor;
    public View filterButton;
    public Handler mainHandler;
    public ImageButton btnViewMode;
    public AppDatabase database;
    /**
     * Delayed poster load waiting on delayHandler. updatePoster and showSerieImage remove the
     * previous one before posting a new one, so only the poster of the item where focus stops is
     * loaded, 600 ms later.
     */
    public DelayedRunnable loadingListener;
    public FilmsAdapter groupsAdapter;
    public k2 rowPresenter;
    public GroupDao groupDao;
    public GroupVisibilityDao groupVisibilityDao;
    public PopupWindow groupPickerPopup;
    public AlertDialog exitDialog;
    public UpdateViewModel updateViewModel;
    /**
     * Handed to the grouped adapter when toggleGroupedView first creates it.
     */
    public ChannelHistoryManager groupStateHolder;
    public FilmCardBinder cardBinder;
    public BroadcastReceiver groupOrderReceiver;
    public BroadcastReceiver groupNameReceiver;
    /**
     * Scroll listener added to the flat grid in onCreate; toggleGroupedView removes it and
     * exitGroupMode adds it back, so it only runs while the flat grid is shown.
     */
    public h_2 pageScrollListener;
    /**
     * Details panel width, 250 dp converted to pixels in onCreate; every collapse animator runs
     * from this value down to 0.
     */
    public int detailWidth;
    public View headerView;
    public int detailsPanelWidth;
    public int paddingLeft;
    /**
     * Session store giving the user, profile and playlist ids; buildCacheKey fetches it on first
     * use when it is still null.
     */
    public SessionManager2 countsStore;
    public int paddingRight;
    public UserDao userDao;
    public EntityList adapter;
    public boolean detailsVisible;
    public ShapeableImageView posterImage;
    public TextView profileNameText;
    public String currentCategory;
    public View detailPanel;
    public View filterBar;
    public String subtitle;
    public View overlayView;
    public View favorisIndicator;
    public TextView categoryPositionText;
    /**
     * The eight static-menu labels in the order profile, films, series, channels, favourites,
     * history, search, settings; animateMenuVisibility fades these when it is given no other
     * array.
     */
    public TextView[] menuLabels;
    public AnimatorSet menuAnimator;
    /**
     * Expanded static menu width, 160 dp in pixels. collapsedMenuWidth is the 56 dp collapsed
     * width, so deltaWidth holds the pixels of 104 dp.
     */
    public int drawerWidthPx;
    public int collapsedMenuWidth;
    public PagedListState pagedState;
    public ImageView mainFilmImage;
    /**
     * Extra horizontal offset added to the static menu width when the drawer is moved beside an
     * expanded menu; it is left out when the menu collapses.
     */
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
    public TextView noteValueText;
    public TextView activePlaylistLabel;
    public View emptyStateView;
    public RatingBar ratingBar;
    public View loadingView;
    public AnimatorSet detailsAnimator;
    public TextView customGroupsLabel;
    public TextView ratingText;
    public GroupLoadTask groupLoadTask;
    /**
     * Weak reference to the grid item whose delayed details load is pending; onItemFocusChanged
     * cancels that load only when this same view loses focus.
     */
    public WeakReference<View> focusedViewRef;
    public View menuToggleView;
    public GroupedAdapter favState;
    public String currentTitle;
    /**
     * Content lists keyed "films" or "series" that loadContentForType reuses instead of loading
     * again; refreshContent and resetContent clear it.
     */
    public final HashMap cache;
    public boolean showWatchedBadge;
    public final Handler hideHandler;
    public View drawerReturnFocusView;
    /**
     * -1 until a group is chosen. -1000 marks the virtual all group that createAllGroup builds and
     * isAllGroup checks.
     */
    public long currentGroupId;
    /**
     * Set while loadMoreItems has a page request out. It blocks a second page request and keeps
     * updatePositionText from writing a count while items are arriving.
     */
    public boolean loadInProgress;
    /**
     * True while showLockedGroup hides the grid; showRecyclerView and showEmptyMessage clear it.
     */
    public boolean groupLocked;
    /**
     * Rows of the grouped view, one PagedListState per group. Cleared when grouped mode starts a
     * load and when it ends.
     */
    public final ArrayList allItems;
    public boolean favoritesPending;
    /**
     * With baselineTime, the reference values isChangedSince compares against; they start at -1
     * and 0.
     */
    public long baselineId;
    public long lastRequestTime;
    /**
     * Keys like "film_7" or "serie_3" with a detail request in flight. loadItemDetails starts a
     * request only when add returns true, which drops duplicate fetches for the same item.
     */
    public final Set loadingKeys;
    /**
     * Token of the latest group selection. applyGroupFilter increments it and isRequestCurrent
     * rejects any answer that carries an older value.
     */
    public final AtomicLong requestCounter;
    public final DelayedActionRunnable delayedAction;
    /**
     * Adapter position of the last focused flat-grid item; clampPosition falls back to
     * focusedIndex and then to 0 when it is out of range.
     */
    public int selectedIndex;
    /**
     * True while the grouped view, with sticky headers and one row per group, replaces the flat
     * grid; toggleGroupedView sets it and exitGroupMode clears it.
     */
    public boolean gridMode;
    public final Handler loadHandler;
    public final Handler delayHandler;
    /**
     * Full item list of the flat view. exitGroupMode resubmits it, sortItems sorts a copy, and the
     * item counts use its size when no adapter exists.
     */
    public final ArrayList pendingItems;
    public boolean initialLoad;
    public int pageIndex;
    public boolean countsLoading;
    public boolean paddingApplied;
    public int lastFocusedRow;
    /**
     * When above 0, the total shown in the position label in place of the number of loaded items;
     * applyGroupFilter resets it to 0 on each selection.
     */
    public int pendingScrollPosition;
    /**
     * Set when a focus restore must wait for items or layout; scheduleFocusRestore and focusItemAt
     * set it, and scheduleFocusRestore clears it once it can act.
     */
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
    /**
     * With historyMode, decides whether the grid shows favourites, play history or a group;
     * applyGroupFilter sets both from the group name.
     */
    public boolean favoritesMode;
    /**
     * Favourites filter, one of "all", "films" or "series"; it picks the position-label prefix,
     * the empty message and the checked option of the filter dialog.
     */
    public String favoritesFilter;
    /**
     * History filter with the same three values as favoritesFilter; it picks the history prefix
     * and the checked option in showHistoryFilterDialog.
     */
    public String pendingMessage;
    public final CompositeDisposable subscriptions;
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
    /**
     * Volatile flag; while it is set, loadContentForType posts a copy of cached data to the main
     * handler instead of handing it to the pool.
     */
    public volatile boolean isPaused;
    public RecyclerView.AdapterDataObserver adapterObserver;
    public boolean menuExpanded;
    public int retryCount;
    public String lastFocusKey;
    public final Handler uiHandler;
    /**
     * Uptime stamp of the latest startTitleTransition; updateGroups, when asked to apply saved
     * locks, drops results whose token differs from it.
     */
    public final AtomicLong lastTransitionTime;
    /**
     * Volatile because preloadGroupCounts sets it from a background task. loadGroupData skips its
     * load while it is true, and refreshContent clears it to force a reload.
     */
    public volatile boolean countsPreloaded;
    /** The shown group's items are all in memory, or their background load has finished (FilmsGroupLoader). */
    public boolean itemsPreloaded, backgroundLoadDone;
    public boolean isTransitioning;
    public boolean clipToPadding;
    public View lastFocusedView;
    public final Handler focusHandler;
    public boolean isNetworkConnected;
    public long lastKeyTime;
    /**
     * Local receivers for group-list updates, group-visibility changes and watched-content events;
     * registered in onCreate and again in onResume after unregisterGroupReceivers.
     */
    public final FilmsReceiver groupsUpdatedReceiver;
    public final FilmsReceiver groupVisibilityReceiver;
    public final FilmsReceiver contentWatchedReceiver;
    public final CompositeDisposable compositeDisposable;
    public GroupLoadTask pendingHideRunnable;
    public String currentGroupKey;
    public View viewModeContainer;
    public ImageButton viewModeButton;
    public GroupedAdapter categoryAdapter;
    /**
     * Row of the grouped view holding focus; selectedIndex2 is the item position inside it. Both
     * reset when grouped mode reloads or ends.
     */
    public PagedListState currentGroup;
    public FilmCardBinder historyAdapter;
    public h_2 scrollListener;
    public boolean isVodBlocked;
    public RecyclerView recyclerView2;
    public int focusedIndex;
    public TextView directorView;
    public TextView contentTypeValue;
    public boolean groupModeDirty;
    public long lastSelectionTime;
    public int selectedIndex2;
    public int expandedMenuWidth;
    public boolean paddingResetOnce;
    public final ArrayList displayedGroups;
    public boolean forceInitialStaticMenuFocus;
    public boolean suppressRecyclerViewFocusOnce;
    public boolean disableStaticMenuAnimation;
    /**
     * Key built by buildGroupKey for the current selection, such as "films#12" or
     * "special:favoris".
     */
    public String currentGroupId2;
    public ApiCredentials contentRepository;
    public ImageButton toolbarButton;
    public Object detailsController;
    public k2 rowsAdapter;
    public int paddingTop;
    public int paddingBottom;
    public View detailsPanel;
    public RatingBar ratingBarMain;
    public AnimatorSet animatorSet;
    public String lastGroupName;
    public boolean canLoadMore;
    public boolean pendingRefresh;
    /**
     * Custom groups keyed by content type ("VOD" or "SERIE") for the group picker. Reads and
     * clears take this map's own lock, and getGroupItems hands out copies.
     */
    public final ConcurrentHashMap favoriteCache;
    public boolean drawerOpen;
    public FilmsGridObserver viewPool;
    public boolean initialFocusDone;
    public boolean restoringState;
    public k2 filmAdapter;
    public LinearLayout leftPane;
    public View layout_parent;
    public AnimatorSet focusAnimator;
    public AnimatorSet crossFadeAnimator;
    public long lastEventTime;
    public boolean menuFocusRequested;
    public final ExecutorService backgroundExecutor;
    public final ArrayList groupDataList;
    /**
     * Guard of loadGroupData: a call made while it is true only sets reloadRequested instead of
     * starting a second load.
     */
    public boolean loadingInProgress;
    public boolean reloadRequested;
    public boolean eolScrollArmed;

    public String lastItemKey;
    public TextView headerText;
    public View detailsContainer;
    public String currentGroupName;
    /** Type of the group loaded ("films" or "series"), beside its name. */
    public String currentGroupType;
    /** The group load waiting for the focus to settle on a group of the menu, and its handler. */
    public Runnable pendingGroupLoad;
    public final android.os.Handler groupLoadHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public long pendingGroupId;
    public long pendingGroupTime;
    public View pendingFocusView;
    public TextView emptyStateText;
    public TextView[] tabLabels;
    public int lastScrollPosition;
    public TextView groupTitleText;
    public DelayedActionRunnable dataLoader;
    public View searchButtonView;
    public final AtomicLong loadGeneration;
    public boolean isLoading;
    public final ArrayList groupList;
    public boolean menuVisible;
    public boolean awaitingActive;
    public StateFlow stateHolder;
    public boolean focusRestored;
    private static final String TAG = "FilmsActivity";

    public String activeCategoryKey;
    public String selectedGroupName;
    public String currentFilter;
    public h_2 preloader;
    public LinearLayout profileContainer;
    public TextView emptyHintText;
    public PositionRunnable positionTask;
    public FilmsAdapter integratedMenuAdapter;
    public boolean emptyStateVisible;
    public Object filmsController;
    public int selectedGroupPosition;
    public boolean menuFocused;
    public boolean returnedFromChild;
    /**
     * Set when the custom-group manager is opened from here (ListenerAdapter kind 12); on return
     * onResume reloads the groups once and reselects restoredSelection.
     */
    public boolean openedGroupManagement, reloadOnResume;
    public String restoredSelection;

    /** The view a focus request lands on: the pending focus view, else the grid. */
    public View findFocusTarget() {
        return pendingFocusView != null && pendingFocusView.isShown() ? pendingFocusView : recyclerView2;
    }

    /** After a refresh, scrolls the group list back to the selected group. */
    public static void updateSelection(FilmsActivity activity) {
        activity.scrollToSelectedItem();
    }

    /** The group shown now, kept as restoredSelection while the custom-group manager is open. */
    public String getCurrentSelection() {
        return currentGroupName;
    }
    public int lastHeaderColumn;
    /**
     * Id of the film or series opened last, set by openItem together with pendingFocusIsSerie;
     * restorePendingItemFocus uses both to put focus back on that item when a child screen
     * returns. 0 means none.
     */
    public int pendingFocusItemId;
    public boolean pendingFocusIsSerie;
    public String pendingQuery;
    public boolean firstFocusDone;
    public boolean isLoadingMore;
    public boolean scrollingInProgress;
    public boolean integratedMenuOpen;
    /**
     * Wall-clock time of the back press that showed the exit toast; a second press less than 600
     * ms later closes the app.
     */
    public long lastBackPressTime;

    /**
     * Read through readPreference, so the user-scoped form of this key wins over the plain key.
     */
    private static final String PREF_LAST_CONTENT_TYPE = "lastContentType";

    /**
     * Preference in "IPTVPrefs", default true, that shows or hides the switch-playlist and
     * manage-groups buttons.
     */
    private static final String PREF_SHOW_DRAWER_BUTTONS = "show_drawer_buttons";
    public int selectedPosition;
    public LinearLayout menuProfileLayout;
    public float deltaWidth;
    public View integratedFilmsMenuRoot;
    public RecyclerView integratedFilmsMenuRecyclerView;
    public TextView integratedFilmsMenuTitle;
    public View integratedFilmsSwitchPlaylistButton;
    public final HashMap itemCache;
    public long lastActionTime;
    public long baselineTime;
    public boolean resumeFocusPending;
    public int lastFocusedPosition;
    public TextView titleText;
    public View menuContainer;
    public TextView infoText;
    public TextView descriptionText;
    public String searchQuery;
    public final Handler handler;
    public final ArrayList categoryStates;
    public final Set loadedIds;
    public boolean animateLayout;
    public int focusPosition;
    public boolean loading;
    public int focusRetries;
    public boolean fullscreen;
    public boolean searchActive;
    public String lastPosterUrl;


    /**
     * Sets starting state only; views, database and the pool come later in onCreate. loadHandler
     * and delayHandler take the looper of the constructing thread, while the other handlers are
     * bound to the main looper explicitly.
     */
    public FilmsActivity() {
        new ArrayList<>();
        cache = new HashMap<>();
        showWatchedBadge = false;
        hideHandler = new Handler(Looper.getMainLooper());
        drawerReturnFocusView = null;
        currentGroupId = -1L;
        loadInProgress = false;
        groupLocked = false;
        allItems = new ArrayList<>();
        favoritesPending = false;
        baselineId = -1L;
        lastRequestTime = 0L;
        // Backed by a ConcurrentHashMap, so concurrent add and remove calls need no extra lock.
        loadingKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
        requestCounter = new AtomicLong();
        delayedAction = new DelayedActionRunnable(this, 0, 11);
        selectedIndex = 0;
        gridMode = false;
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
        favoritesFilter = "all";
        pendingMessage = "all";
        subscriptions = new CompositeDisposable();
        groupCounts = new ConcurrentHashMap<>();
        singleExecutor = Executors.newSingleThreadExecutor();
        queuedItems = new ArrayList<>();
        filtersActive = false;
        pendingHandledOnCreate = false;
        historyMode = false;
        isAnimatingOut = false;
        // Starting true makes onCreate open the menu expanded and lets focusGridIfPending give
        // focus to the grid once the first items arrive.
        focusRequested = true;
        hasContentType = true;
        mustSelectFirstItem = false;
        isPaused = false;
        // Registered on the flat adapter in setupFilmRecyclerView and removed again in onDestroy.
        adapterObserver = new FilmsGridObserver(this, 2);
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
        compositeDisposable = new CompositeDisposable();
        displayedGroups = new ArrayList<>();
        favoriteCache = new ConcurrentHashMap<>();
        backgroundExecutor = Executors.newSingleThreadExecutor();
        groupDataList = new ArrayList<>();
        loadGeneration = new AtomicLong();
        groupList = new ArrayList<>();
        itemCache = new HashMap<>();
        handler = new Handler(Looper.getMainLooper());
        categoryStates = new ArrayList<>();
        loadedIds = ConcurrentHashMap.newKeySet();
    }


    /**
     * Keys an item by type and id, "film_42" or "serie_42", the same format loadItemDetails uses
     * for loadingKeys; any other object, null included, gives null. A String argument reaches the
     * instance overload further down instead, since that one is more specific.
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
        HashSet changed = new HashSet<>();
        HashSet ids = new HashSet<>();
        ids.addAll(oldCounts.keySet());
        if (newCounts != null) {
            ids.addAll(newCounts.keySet());
        }
        for (Long id : (HashSet<Long>) ids) {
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
     * Maps provider type codes to screen type names, ignoring case: null and "VOD" give "films",
     * "SERIE" gives "series", "LIVE" gives "chaines". Anything else is lowercased in the default
     * locale, so "Films" becomes "films".
     */
    public static String normalizeType(String raw) {
        if (raw == null) return "films";
        if ("VOD".equalsIgnoreCase(raw)) return "films";
        if ("SERIE".equalsIgnoreCase(raw)) return "series";
        if ("LIVE".equalsIgnoreCase(raw)) return "chaines";
        return raw.toLowerCase();
    }

    /**
     * Key version of normalizeType with three differences: "SERIES" also maps to "series", "LIVE"
     * maps to "live", and other values are lowercased in Locale.US so keys do not change with the
     * device language. Example: "Series" gives "series", "FILMS" gives "films".
     */
    public static String normalizeTypeKey(String raw) {
        if ("VOD".equalsIgnoreCase(raw)) return "films";
        if ("SERIE".equalsIgnoreCase(raw) || "SERIES".equalsIgnoreCase(raw))
            return "series";
        if ("LIVE".equalsIgnoreCase(raw)) return "live";
        return raw == null ? "films" : raw.toLowerCase(Locale.US);
    }

    /**
     * Runs the action up to five times while it throws SQLiteDatabaseLockedException, sleeping
     * between tries with a doubling delay capped at 1000 ms: 50, 100, 200 and 400 ms. Any other
     * exception passes through at once. The sleeps block the calling thread, so this belongs on a
     * worker thread.
     */
    public static void runWithRetry(Runnable r) {
        long backoff = 50;
        for (int i = 1; i <= 5; i++) {
            try {
                r.run();
                return;
            } catch (SQLiteDatabaseLockedException e) {
                // Fifth attempt failed: give up and let the caller see the lock error.
                if (i == 5) throw e;
                InlineHelpers.logWarning(i, "Database locked (attempt ", "/5)", "FilmsActivity");
                SystemClock.sleep(backoff);
                backoff = Math.min(backoff * 2, 1000);
            }
        }
    }

    /** Copies up to {@code limit} items starting at {@code offset}; a limit of 0 or less takes the rest. */
    public static ArrayList slicePage(ArrayList list, int limit, int offset) {
        if (!list.isEmpty() && offset < list.size()) {
            int size = list.size();
            int end = limit > 0 ? Math.min(list.size(), limit + offset) : size;
            return new ArrayList<>(list.subList(offset, end));
        }
        return new ArrayList<>();
    }

    /**
     * Null, empty and non-numeric ratings all become 0, so callers can read 0 as no rating.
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
     * Finds the episode to resume: the first one after a start point whose progress is not marked
     * watched. Seasons of seasonId are read in ascending order and seasons below startEpisodeId
     * are skipped; inside a season, episodes are sorted by their seasonNumber field. All queries
     * run synchronously on the calling thread.
     */
    public static EpisodeEntity findResumeEpisode(AppDatabase db,
                                                  long userId,
                                                  long playlistId,
                                                  int seasonId,
                                                  int startEpisodeId,
                                                  int startSeasonIndex) {
        ArrayList<Integer> seasons = new ArrayList<>(db.episodeDao().getSeasonNumbers(userId, playlistId, String.valueOf(seasonId)));
        Collections.sort(seasons);

        // Both start values 0 means no start point, so the very first unwatched episode qualifies.
        boolean started = (startEpisodeId == 0 && startSeasonIndex == 0);

        for (Integer season : seasons) {
            if (season < startEpisodeId) continue;

            ArrayList<EpisodeEntity> eps = new ArrayList<>(db.episodeDao().getEpisodesForSeason(userId, playlistId, String.valueOf(seasonId), season));
            Collections.sort(eps, Comparator.comparingInt(e -> e.seasonNumber));

            for (EpisodeEntity ep : eps) {
                // Skips everything up to and including the start episode, the one in season
                // startEpisodeId whose seasonNumber equals startSeasonIndex. Example: start (1, 3)
                // in season 1 with episodes 1 to 5 skips 1, 2 and 3, then checks 4 and 5 in order.
                if (!started) {
                    if (season == startEpisodeId && ep.seasonNumber == startSeasonIndex) {
                        started = true;
                    }
                    continue;
                }

                // Progress is looked up by the episode's seriesId; a missing row counts as not
                // watched.
                EpisodeProgressEntity p = db.episodeProgressDao().getProgress(userId, playlistId, ep.seriesId);
                if (p != null && p.isWatched()) {
                    continue;
                }
                return ep;
            }
        }

        // Nothing left after the start point: fall back to the first episode of the first season
        if (!seasons.isEmpty()) {
            // This fallback takes the episode whether or not it is watched; null comes back only
            // when there are no seasons or the first season has no episodes.
            ArrayList<EpisodeEntity> firstSeason = new ArrayList<>(db.episodeDao().getEpisodesForSeason(userId, playlistId, String.valueOf(seasonId), seasons.get(0)));
            if (!firstSeason.isEmpty()) {
                Collections.sort(firstSeason, Comparator.comparingInt(e -> e.seasonNumber));
                return firstSeason.get(0);
            }
        }
        return null;
    }

    /** Request options for loading poster images. */
    public static RequestOptions defaultImageOptions() {
        RequestOptions options = new RequestOptions().error(R.drawable.default_image).diskCacheStrategy(DiskCacheStrategy.ALL);
        DecodeFormat format = DecodeFormat.PREFER_RGB_565;
        options = options.set(Downsampler.DECODE_FORMAT, format).set(GifOptions.DECODE_FORMAT, format).skipMemoryCache(false);
        options = options.set(HttpGlideUrlLoader.TIMEOUT, 30000).override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        return options.set(GifOptions.DISABLE_ANIMATION, Boolean.TRUE);
    }

    /**
     * Returns the id of the first argument that exists, is VISIBLE and is focusable; the argument
     * order is the fallback order. View.NO_ID when none qualifies leaves that direction to the
     * framework's own focus search.
     */
    public static int firstFocusableId(View... views) {
        for (View v : views)
            if (v != null && v.getVisibility() == View.VISIBLE && v.isFocusable()) return v.getId();
        return View.NO_ID;
    }

    /**
     * Decides whether a group has anything to show, so loadGroups can drop empty ones. Null gives
     * false. For "VOD" and "SERIE", custom groups count their entries of that type and other
     * groups count their content. Any other type, or a failed query, keeps the group by returning
     * true.
     */
    public static boolean hasContentForGroup(AppDatabase db,
                                             GroupEntity g,
                                             long userId,
                                             long playlistId,
                                             String contentType) {
        if (g == null) return false;
        long gid = g.getId();
        // The virtual all group has no rows of its own to count, so it is always kept.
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
        return true;
    }

    /** Total number of items in the current group, or in the shown list for favorites and history. */
    public static int countItemsForCurrentGroup(FilmsActivity activity) {
        AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
        long userId = SessionManager2.getInstance(activity).getUserId();
        long playlistId = SessionManager2.getInstance(activity).getPlaylistId();
        int count = 0;
        if (userId != -1L && playlistId != -1L) {
            if (!activity.favoritesMode && !activity.historyMode) {
                if (activity.currentType != null && activity.currentCategory != null) {
                    // The all group counts every film or every series of the playlist.
                    if (isAllGroup(activity.currentGroupId)) {
                        if (activity.currentType.equals("films")) {
                            count = db.filmDao().countAll(userId, playlistId);
                        } else if (activity.currentType.equals("series")) {
                            count = db.serieDao().countAll(userId, playlistId);
                        }
                    } else {
                        GroupEntity group = db.groupDao().findById(activity.currentGroupId);
                        if (activity.currentType.equals("films")) {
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
                // Favourites and history have no group to count, so the loaded list is used: the
                // adapter's items or, without an adapter, pendingItems.
                EntityList list = activity.adapter;
                count = list != null ? list.items.size() : activity.pendingItems.size();
            }
        }
        return count;
    }

    /**
     * Sets the static menu to its expanded or collapsed width without animation, by whether a menu
     * entry holds focus, shows or hides the labels to match, and moves the drawer beside the menu.
     */
    public static void applyMenuLayout(FilmsActivity activity) {
        View staticMenu = activity.findViewById(R.id.static_menu);
        if (staticMenu == null) return;

        boolean focused = activity.isMenuItemFocused();
        ViewGroup.LayoutParams lp = staticMenu.getLayoutParams();

        if (focused) {
            lp.width = activity.drawerWidthPx;
            staticMenu.setLayoutParams(lp);
            activity.showMenuTexts();
            View drawer = activity.drawerLayout;
            if (drawer != null) {
                // leftPanel is this same static menu, so getStaticMenuWidth reads the width just
                // set: the drawer ends at drawerWidthPx + dimAlpha when expanded and at
                // collapsedMenuWidth when collapsed.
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
        if (view instanceof TextView) {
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
     * -1000 is the id createAllGroup gives the virtual group that holds every film or series.
     */
    public static boolean isAllGroup(long groupId) {
        return groupId == -1000L;
    }

    /**
     * Resolves a custom group's entries to films. Only entries of this user and playlist with type
     * "VOD" are used; each is looked up by stream id, and entries whose film is gone are logged
     * and left out. Queries run on the calling thread.
     */
    public static ArrayList loadCustomFilms(AppDatabase db, long groupId, long userId, long playlistId) {
        List entries = db.customGroupEntryDao().getEntriesForGroup(groupId);
        if (entries.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList films = new ArrayList<>(entries.size());
        for (CustomGroupEntryEntity entry : (ArrayList<CustomGroupEntryEntity>) entries) {
            if (entry == null || entry.playlistId != playlistId || entry.userId != userId) {
                continue;
            }
            String contentType = entry.contentType;
            if (contentType != null && contentType.equalsIgnoreCase("VOD")) {
                FilmEntity film = db.filmDao().findFilmByStreamId((int) entry.contentId, userId, playlistId);
                if (film != null) {
                    films.add(film);
                    continue;
                }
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
        if (first != null) {
            if (first.size() != second.size()) {
                return false;
            }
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

    /**
     * Same as loadCustomFilms for "SERIE" entries, each looked up by series id.
     */
    public static ArrayList loadCustomSeries(AppDatabase db, long groupId, long userId, long playlistId) {
        List entries = db.customGroupEntryDao().getEntriesForGroup(groupId);
        if (entries.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList series = new ArrayList<>(entries.size());
        for (CustomGroupEntryEntity entry : (ArrayList<CustomGroupEntryEntity>) entries) {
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

    /**
     * Loads the content list for a type, reusing the cache when it holds data. The type is
     * normalized, then anything but "series" is treated as "films", so "live" also reads the
     * "films" entry. eventId, fromUser and cb travel unchanged to the task that delivers the list.
     */
    public final void loadContentForType(String type, long eventId, boolean fromUser,
                                         ContentCallback cb) {

        String tag = normalizeTypeKey(type);
        String tag2 = !"series".equalsIgnoreCase(tag) ? "films" : "series";

        List cachedData = (List) cache.get(tag2);
        if (cachedData != null && !cachedData.isEmpty()) {
            // While paused, the cached list is copied and posted to the main handler instead of
            // going to the pool; the copy keeps later cache changes out of the posted task.
            if (isPaused) {
                ArrayList dataCopy = new ArrayList<>(cachedData);
                mainHandler.post(new PostRunnable(this, dataCopy, tag, fromUser, eventId, cb, 1));
            } else {
                executor.execute(new LoadTask(this, cachedData, tag, fromUser, eventId, cb));
            }
            return;
        }
        // Nothing cached: the task gets the normalized type and the cache key instead of a ready
        // list.
        executor.execute(new LoadTask(this, tag, tag2, fromUser, eventId, cb));
    }

    /**
     * Writes "PREFIX (n/total)" into the position label. Example: 120 loaded items, position 4 and
     * pendingScrollPosition 0 give "ACTION (5/120)" for category "Action"; with
     * pendingScrollPosition 500 it reads "ACTION (5/500)". A position past the end is clamped
     * first, so position 200 of 120 shows 120.
     */
    public final void updatePositionText(int position) {
        if (categoryPositionText == null) return;

        // No count while a page load is out, so the label does not jump as items arrive.
        if (loadInProgress) return;

        int totalCountPhysical = (adapter != null)
                ? adapter.items.size()
                : pendingItems.size();

        int totalForText = pendingScrollPosition > 0
                ? pendingScrollPosition
                : totalCountPhysical;

        String prefix = currentCategory != null
                ? currentCategory.toUpperCase(Locale.getDefault())
                : getString(R.string.vod_group_all).toUpperCase(Locale.getDefault());

        // The favourites and history prefixes replace the category name; history is checked last,
        // so it wins if both modes were set.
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

        // An empty list shows 0 as the index, never a negative number.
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

    /**
     * Builds a stable key for a selection. The favourites group gives "special:favoris" whatever
     * its type; the localized history name gives a history key carrying the normalized type; any
     * other group gives type#id, such as "films#12" for group 12 of type "VOD". Names are compared
     * ignoring case.
     */
    public final String buildGroupKey(long groupId, String originalName, String contentType) {
        String normalizedType = normalizeTypeKey(contentType);
        if (originalName != null) {
            if ("Favoris".equalsIgnoreCase(originalName)) {
                return "special:favoris";
            }
            if (getString(R.string.text_historique_de_lecture).equalsIgnoreCase(originalName)) {
                return InlineHelpers.concat("special:history:", normalizedType);
            }
        }
        return normalizedType + "#" + groupId;
    }




    /**
     * Chooses what to show first. The type comes from the "initialContentType" extra, else from
     * the stored last type; the group from the per-type last group ("lastGroup_films" or
     * "lastGroup_series"), else the shared "lastGroup". With both known, InitialLoadTask loads
     * that group on the pool; otherwise TypeTask runs on the UI thread with the type, "films" by
     * default.
     */
    public final void loadInitialContent() {
        long playlistId = countsStore.getPlaylistId();
        long userId = countsStore.getUserId();
        // No playlist or user: the invalid-session message replaces the grid and nothing is
        // loaded.
        if (playlistId == -1L || userId == -1L) {
            if (emptyMessageText != null) {
                emptyMessageText.setText(getString(R.string.btn_session_invalide_veuillez_selectionner_un_profil));
                emptyMessageText.setVisibility(View.VISIBLE);
            }
            if (recyclerView2 != null) recyclerView2.setVisibility(View.GONE);
            return;
        }

        Intent callingIntent = getIntent();
        String targetTypeApp = null;
        if (callingIntent != null && callingIntent.hasExtra("initialContentType")) {
            targetTypeApp = callingIntent.getStringExtra("initialContentType");
        }

        SharedPreferences sharedPref = getSharedPreferences("WaveIPTVPrefs", Context.MODE_PRIVATE);
        if (targetTypeApp == null) {
            targetTypeApp = readPreference(sharedPref, "lastContentType");
        }

        String targetGroupOriginalName = null;
        // A type-specific last group is preferred; the shared "lastGroup" is the fallback for both
        // types.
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

        InlineHelpers.logAppended(LogMessageBuilder.start("loadInitialContent: startup targetTypeApp=", targetTypeApp,
                        ", targetGroupOriginalName=", targetGroupOriginalName, ", hasIntentType="),
                callingIntent != null && callingIntent.hasExtra("initialContentType"), "FilmsActivity");

        if (targetGroupOriginalName != null && targetTypeApp != null) {
            executor.execute(new InitialLoadTask(this, targetTypeApp, userId, targetGroupOriginalName, playlistId));
        } else {
            String fallbackType = targetTypeApp != null ? targetTypeApp : "films";
            Log.d("FilmsActivity", "loadInitialContent: aucun groupe connu, recherche premier groupe visible pour type=" + fallbackType);
            runOnUiThread(new TypeTask(this, fallbackType, 3));
        }
    }

    /**
     * Shows the clear-all button only where there is something to clear: favourites with items, or
     * history with items in the history adapter or, failing that, in whatever adapter the grid
     * holds. Each case sets its own click kind (8, 9, 11). Focus and key listeners are set on
     * every call, even when the button ends up hidden.
     */
    public final void updateClearButton() {
        View clearContainer = findViewById(R.id.clearButtonContainer);
        ImageButton clearButton = findViewById(R.id.btnClearAll);
        if (clearContainer == null || clearButton == null) return;

        boolean showButton = false;

        if (favoritesMode && adapter != null && adapter.items.size() > 0) {
            clearButton.setOnClickListener(new FilmsClickListener(this, 8));
            clearButton.setContentDescription(getString(R.string.text_effacer_tous_les_favoris));
            showButton = true;
        } else if (historyMode) {
            if (historyAdapter != null && historyAdapter.getItemCount() > 0) {
                clearButton.setOnClickListener(new FilmsClickListener(this, 9));
                clearButton.setContentDescription(getString(R.string.btn_effacer_tout_lhistorique));
                showButton = true;
            }
            if (!showButton && recyclerView2 != null && recyclerView2.getAdapter() != null && recyclerView2.getAdapter().getItemCount() > 0) {
                clearButton.setOnClickListener(new FilmsClickListener(this, 11));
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
     * Starts the grouped-view load for films or series. groupModeDirty is set before the request
     * and reset only by exitGroupMode, so repeated calls do nothing until grouped mode is left.
     */
    public final void loadGroupedView() {
        if ( !hasValidPlaylist(currentGroupId) ) return;
        if (groupModeDirty) return;
        String type = contentType != null ? contentType : "films";
        if (!"films".equalsIgnoreCase(type) && !"series".equalsIgnoreCase(type)) return;

        SessionManager2 session = SessionManager2.get(this);
        long playlistId = session.getPlaylistId();
        long userId = session.getUserId();
        // Without ids the error text shows and groupModeDirty stays false, so a later call can try
        // again.
        if (playlistId == -1L || userId == -1L) {
            emptyMessageText.setVisibility(View.VISIBLE);
            emptyMessageText.setText(getString(R.string.grouped_view_error));
            return;
        }

        // Rows and selection are cleared before the request, so rows of the previous load are not
        // shown while it runs.
        groupModeDirty = true;
        allItems.clear();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        currentGroup = null;
        selectedIndex2 = 0;

        emptyMessageText.setVisibility(View.VISIBLE);
        emptyMessageText.setText(getString(R.string.grouped_view_loading));
        // Request token, group id and key are taken now and handed to both callbacks with the
        // result, so the answer can be matched to the selection it was asked for.
        long reqId = requestCounter.get();
        long gId = currentGroupId;
        String gKey = currentGroupKey;

        // Requête en arrière-plan, résultat traité sur le thread principal
        GroupQueryTask query = new GroupQueryTask(this, type, 1, playlistId, userId);
        // The query runs on the RxJava io scheduler and both callbacks run on the main executor;
        // the subscription joins subscriptions, which onDestroy clears.
        Single source = Single.fromCallable(query).subscribeOn(Schedulers.io());
        Scheduler mainScheduler = Schedulers.from(getMainExecutor());
        Disposable subscription = source.observeOn(mainScheduler)
                .subscribe(
                        new GroupResultCallback(this, reqId, gId, gKey, 0),
                        new GroupResultCallback(this, reqId, gId, gKey, 1)
                );
        subscriptions.add(subscription);
    }

    /**
     * Loads a film poster at high priority into target, passing the old drawable to
     * DrawableTransitionTarget. Skipped once the activity is finishing or destroyed, since Glide
     * refuses loads for a destroyed activity. A missing URL shows the placeholder.
     */
    public final void loadFilmPoster(FilmEntity film, ImageView target) {
        if (isFinishing() || isDestroyed() || target == null) return;
        if (film.posterUrl != null && !film.posterUrl.isEmpty()) {
            Drawable old = target.getDrawable();
            RequestBuilder<Drawable> req = Glide.with((android.app.Activity) this)
                    .load(film.posterUrl)
                    .apply(defaultImageOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH));
            req.into(new DrawableTransitionTarget(old, target, 0));
        } else {
            target.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Records the title, then passes the item's details update to pulseDetailsThen. Other item
     * types only set currentTitle, to null.
     */
    public final void selectItem(Object item) {
        currentTitle = extractTitle(item);
        if (item instanceof FilmEntity) {
            pulseDetailsThen(new FilmsActionRunnable(this, (FilmEntity) item, 1));
        } else if (item instanceof SerieEntity) {
            pulseDetailsThen(new EntityActionRunnable(this, (SerieEntity) item, 1));
        }
    }

    /**
     * Builds the in-memory all group for a type: id -1000, visible, a category id such as
     * "virtual_all_vod" for "VOD", and the translated all label as both names. loadGroups adds it
     * when the feature is on and the list lacks one.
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

    /**
     * Series version of loadFilmPoster, reading the cover URL.
     */
    public final void loadSeriePoster(SerieEntity serie, ImageView target) {
        if (isFinishing() || isDestroyed() || target == null) return;
        if (serie.cover != null && !serie.cover.isEmpty()) {
            Drawable old = target.getDrawable();
            RequestBuilder<Drawable> req = Glide.with((android.app.Activity) this)
                    .load(serie.cover)
                    .apply(defaultImageOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH));
            req.into(new DrawableTransitionTarget(old, target, 1));
        } else {
            target.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Puts a new group list into the group RecyclerView. The list is copied first, so later
     * changes by the caller do not reach the adapter. When the adapter already holds an equal list
     * only counts are refreshed; otherwise the adapter is updated through a DiffUtil diff, or
     * created on first use, and a step is posted for the first row.
     */
    public final void updateGroupList(HashMap countMap, List newGroups) {
        if (recyclerView == null) {
            return;
        }

        ArrayList<GroupEntity> groups;
        if (newGroups == null) {
            groups = new ArrayList<>();
        } else {
            groups = new ArrayList<>(newGroups); // snapshot
        }

        // typeLabel is "SERIE" for series and "VOD" for any other contentType, null included.
        String typeLabel = "series".equalsIgnoreCase(contentType) ? "SERIE" : "VOD";
        FilmsAdapter adapter = recyclerView.getAdapter() instanceof FilmsAdapter
                ? (FilmsAdapter) recyclerView.getAdapter()
                : null;

        // Equal means same ids, order and names as displayedGroups, per sameGroups; with no
        // adapter yet the list is always treated as new.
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

                    // A second element-wise check against the adapter's own list, which can differ
                    // from displayedGroups; only a real change pays for the diff.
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

                    if (!same) {
                        // The diff is computed from the old list to the new one and dispatched
                        // after the adapter's list is swapped, so the notifications describe the
                        // list the adapter now holds.
                        DiffUtil.DiffResult dr = DiffUtil.calculateDiff(
                                new d0(adapter.groups, safeList) // ancienne liste puis nouvelle
                        );
                        adapter.groups = safeList;
                        dr.dispatchUpdatesTo(adapter);
                    }
                }
            }

        } else {

            // First call: the adapter is created with the list and displayedGroups is set to
            // match.
            adapter = new FilmsAdapter(FilmsActivity.this, groups, new FilmsLoadCallback(this, 6), typeLabel);
            recyclerView.setAdapter(adapter);

            this.displayedGroups.clear();
            this.displayedGroups.addAll(groups);
        }

        // Unchanged groups: counts are refreshed only when there are counts, and the current
        // selection is left as it is.
        if (sameGroups) {
            if (!countMap.isEmpty()) {
                refreshAdapters();
            }
            return;
        }

        if (!groups.isEmpty()) {
            // For a non-empty list min(0, size - 1) is 0, so the posted step always gets index 0.
            int safeIndex = Math.max(0, Math.min(0, groups.size() - 1));
            recyclerView.post(new DelayedActionRunnable(this, safeIndex, 5));
        }
    }

    /**
     * Empties the details panel and shows the default image. It touches the views without null
     * checks, so it must only run after onCreate has bound them.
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
     * Runs the playlist load on the pool, falling back to a new single-thread executor and a
     * main-looper handler when onCreate has not set them yet.
     */
    public final void loadInBackground(long playListId) {
        Executor safeExecutor = (executor != null) ? executor : Executors.newSingleThreadExecutor();
        Handler safeHandler = (mainHandler != null) ? mainHandler : new Handler(Looper.getMainLooper());
        safeExecutor.execute(new androidx.media3.exoplayer.video.k_2(FilmsActivity.this, playListId, safeHandler, 2));
    }

    /**
     * Version of selectItem for films that ignores null and uses its own update kind.
     */
    public final void showFilmDetails(FilmEntity film) {
        if (film == null) return;
        currentTitle = extractTitle(film);
        pulseDetailsThen(
                new FilmsActionRunnable(this, film, 2)
        );
    }

    /**
     * Collapses the details panel by animating its width from detailWidth to 0 over 200 ms. With
     * animations off it only clears isTransitioning. A pending group loader and hide runnable are
     * removed and a running collapse cancelled first, so only one collapse runs.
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

        clearDetails();

        fadeAnimator = ValueAnimator.ofInt(detailWidth, 0);
        fadeAnimator.setDuration(200);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(new FilmsWidthAnimator(this, 0));
        fadeAnimator.addListener(new FilmsAnimationListener(this, 1));
        fadeAnimator.start();
    }

    /**
     * Switches the grid to play history. The key is the history key when the category matches the
     * localized history label, else "historique#-2". Grouped mode is left first because history
     * uses the flat grid.
     */
    public final void showHistory() {
        historyMode = true;
        favoritesMode = false;
        currentCategory = "Historique de lecture";
        contentType = "historique";
        currentGroupKey = buildGroupKey(-2L, currentCategory, contentType);
        setFilterVisible(true);
        if (gridMode) {
            exitGroupMode();
        }
        RecyclerView.Adapter currentAdapter = recyclerView2.getAdapter();

        if (currentAdapter != historyAdapter && currentAdapter != adapter) {
            Log.d("FadeMove", "Adaptateur actuel dans RecyclerView: " +
                    (currentAdapter != null ? currentAdapter.getClass().getSimpleName() : "null"));
        }
        if (currentAdapter instanceof EntityList && currentAdapter == adapter) {

            runOnUiThread(new RefreshRunnable(this, 2));
        } else if (currentAdapter instanceof FilmCardBinder && currentAdapter == historyAdapter) {
            runOnUiThread(new RefreshRunnable(this, 3));
        }

        // The history load always runs on the pool, after the refresh of whichever adapter is
        // shown has been queued on the UI thread.
        executor.execute(new RefreshRunnable(this, 4));
    }

    /**
     * Loads the film poster into the main image. In grouped mode during an animation the load
     * waits 600 ms and replaces any load still waiting, so scrolling fast loads only the poster
     * where focus stops. A missing URL shows the default image.
     */
    public final void updatePoster(FilmEntity film, boolean animating) {
        if (film.posterUrl != null && !film.posterUrl.isEmpty()) {
            if (animating && gridMode) {
                FilmsActionRunnable loader = new FilmsActionRunnable(this, film, 3);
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
     * Runs action after the details panel collapses. With animations off, or without the menu
     * panel, it runs at once. Otherwise pending hide and group-load work is cancelled, details are
     * cleared, the static menu animation is disabled, and the 200 ms width animation hands action
     * to its listener.
     */
    public final void runAfterCollapse(Runnable action) {
        isTransitioning = false;
        if (!animationsEnabled) {
            action.run();
            return;
        }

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

        clearDetails();
        disableStaticMenuAnimation = true;

        fadeAnimator = ValueAnimator.ofInt(detailWidth, 0);
        fadeAnimator.setDuration(200);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(new FilmsWidthAnimator(this, 2));
        fadeAnimator.addListener(new FilmsHolderCallback(this, action, 2));
        fadeAnimator.start();
    }

    /**
     * Logs which view holds focus with the three focus flags. The id is shown by resource entry
     * name, or as "unknown-" plus hex when it has no name; a view without an id (NO_ID, -1) shows
     * "unknown-ffffffff".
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

        InlineHelpers.logAppended(LogMessageBuilder.start("[FOCUS] ", step, " | current=", focusStr, ", forceInitialStaticMenuFocus=")
                        .append(forceInitialStaticMenuFocus)
                        .append(", suppressRecyclerViewFocusOnce=").append(suppressRecyclerViewFocusOnce)
                        .append(", disableStaticMenuAnimation="),
                disableStaticMenuAnimation, "FilmsActivity");
    }

    /**
     * Grouped mode only: writes the all label, the row title and "(n/total)" for the focused row.
     * total is group.currentPage when above 0, else the loaded item count. Example: currentPage 0,
     * 30 items and position 4 give (5/30).
     */
    public final void updateGroupCounter(PagedListState group, int position) {
        if (gridMode && categoryPositionText != null) {
            if (group == null) {
                categoryPositionText.setText("");
                return;
            }

            int total = group.currentPage;
            if (total <= 0) {
                total = group.items.size();
            }
            int safePosition = total == 0 ? 0 : Math.min(position + 1, total);

            String formatted = String.format(
                    Locale.getDefault(),
                    "%s • %s (%d/%d)",
                    getString(R.string.vod_group_all),
                    group.title,
                    safePosition,
                    total
            );
            categoryPositionText.setText(formatted);
        }
    }

    /**
     * Refreshes the active-playlist label in the background; without a user it only blanks the
     * label.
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
     * Sets D-pad neighbours of the toolbar. Search points right to the sort button by default;
     * when viewModeAvailable, the search view and its text field point to the view-mode button
     * instead, overriding the earlier setting. The search plate keeps pointing at sort.
     */
    public final void configureToolbarFocus(boolean viewModeAvailable) {
        Log.d("FilmsActivity", "=== configureToolbarFocusTargets ===");
        Log.d("FilmsActivity", "viewModeAvailable: " + viewModeAvailable);
        Log.d("FilmsActivity", "nextRightTarget ID: 2131427578 (" +
                (viewModeAvailable ? "btnViewMode" : "btnSort") + ")");
        Log.d("FilmsActivity", "searchView != null: " + (searchView != null));
        Log.d("FilmsActivity", "btnViewMode != null: " + (viewModeButton != null));
        InlineHelpers.logAppended(new StringBuilder("btnSort != null: "), btnSort != null, "FilmsActivity");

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
            // Up points to the button itself, so Up on it goes nowhere.
            viewModeButton.setNextFocusUpId(R.id.btnViewMode);        // UP → reste sur btnViewMode
            Log.d("FilmsActivity", "btnViewMode navigation configured: LEFT->searchView, RIGHT->btnSort");
        }

        // btnSort → conditionnel
        if (btnSort != null) {
            // Left from sort skips the view-mode button when that button is unavailable.
            int leftTarget = viewModeAvailable ? R.id.btnViewMode : R.id.searchView;
            btnSort.setNextFocusLeftId(leftTarget);
            Log.d("FilmsActivity", "btnSort nextFocusLeft set to: " + leftTarget + " (" +
                    (viewModeAvailable ? "btnViewMode" : "searchView") + ")");
        }
    }


    // groups shown in grouped mode

    // Loads the next page in the background and delivers the result on the main thread.
    public final void loadMoreItems() {
        if (!canLoadMore || loadInProgress || gridMode) {
            return;
        }
        if (contentType == null) {
            return;
        }
        if (favoritesMode || historyMode) {
            return;
        }
        SessionManager2 session = SessionManager2.getInstance(this);
        long profileId = session.getProfileId();
        long playlistId = session.getPlaylistId();
        // Without a profile or playlist, paging is turned off, so later scroll triggers stop at
        // the guard until canLoadMore is set again.
        if (profileId == -1L || playlistId == -1L) {
            canLoadMore = false;
            return;
        }
        // Set before subscribing, so a second trigger during the request returns at the guard.
        loadInProgress = true;
        CountsOrContentTask task = new CountsOrContentTask(5, profileId, playlistId, this);
        Single pipeline = Single.fromCallable(task).subscribeOn(Schedulers.io());
        Scheduler mainScheduler = Schedulers.from(getMainExecutor());
        ConsumerSingleObserver observer = new ConsumerSingleObserver(new FilmsLoadCallback(this, 0), new FilmsLoadCallback(this, 1));
        // Subscribing follows RxJava's subscribe contract: a NullPointerException passes through,
        // fatal errors are rethrown, and any other failure is wrapped in a NullPointerException
        // with the cause attached.
        try {
            pipeline.observeOn(mainScheduler).subscribe(observer);
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            Exceptions.throwIfFatal(e);
            NullPointerException failure = new NullPointerException("subscribeActual failed");
            failure.initCause(e);
            throw failure;
        }
        // Kept in compositeDisposable, so onDestroy disposes a request that is still out.
        compositeDisposable.add(observer);
    }

    /**
     * Series version of updatePoster, with the same 600 ms delay in grouped mode.
     */
    public final void showSerieImage(SerieEntity entity, boolean allowAnimation) {
        String url = entity.cover;
        if (url == null || url.isEmpty()) {
            mainFilmImage.setImageResource(R.drawable.default_image);
            return;
        }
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

    /**
     * Resets the menu profile to the default text and placeholder avatar and hides the name; does
     * nothing before those views are bound.
     */
    public final void resetProfilePlaceholder() {
        if (profileNameText == null || posterImage == null) {
            return;
        }
        profileNameText.setText(getString(R.string.text_profil));
        profileNameText.setVisibility(View.GONE);
        posterImage.setImageResource(R.drawable.ic_profile_placeholder);
    }

    /**
     * Scrolls the grid back to the remembered item and focuses it. Grouped mode uses currentGroup,
     * or the first row when it is gone, with selectedIndex2 clamped into that row; the flat grid
     * uses lastFocusedRow, or 0 when it is out of range.
     */
    public final void restoreScrollPosition() {
        if (recyclerView2 == null || recyclerView2.getAdapter() == null || recyclerView2.getAdapter().getItemCount() == 0) {
            return;
        }

        RecyclerView.LayoutManager lm = recyclerView2.getLayoutManager();
        if (lm == null) return;

        if (gridMode && categoryAdapter != null && !allItems.isEmpty()) {
            // GESTION MODE GROUPES
            PagedListState currentGroup = this.currentGroup;
            if (currentGroup == null || !allItems.contains(currentGroup)) {
                currentGroup = (PagedListState) allItems.get(0);
                selectedIndex2 = 0;
            }
            int itemCount = currentGroup.items.size();
            // An empty row has no item to focus, so the row itself is handled instead.
            if (itemCount <= 0) {
                PagedListState group = currentGroup;
                recyclerView2.post(new GroupFocusRunnable(this, group.id, 1));
                return;
            }
            // On récupère le dernier index connu (selectedIndex2)
            int targetIdx = Math.max(0, Math.min(selectedIndex2, itemCount - 1));
            // Example: selectedIndex2 9 in a row of 4 items clamps to 3.
            PagedListState group1 = currentGroup;
            recyclerView2.post(new GroupPositionRunnable(this, group1.id, targetIdx, 1));
        } else {
            // GESTION MODE FILMS CLASSIQUE
            int count = recyclerView2.getAdapter().getItemCount();
            // The scroll comes first so the target item is laid out before the posted step runs.
            int target = (lastFocusedRow >= 0 && lastFocusedRow < count) ? lastFocusedRow : 0;

            if (lm instanceof GridLayoutManager) {
                GridLayoutManager glm = (GridLayoutManager) lm;
                glm.scrollToPosition(target);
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
        currentTitle = extractTitle(entity);
        pulseDetailsThen(new EntityActionRunnable(this, entity, 3));
    }

    /**
     * Shows details for the focused item and fetches missing ones at most once per item. A film
     * with plot, cast, director, genre, date, duration, backdrop and trailer all filled is bound
     * at once, as is a series with plot, genre and cover. Without a repository the item is bound
     * with what it has.
     */
    public final void loadItemDetails(int position, Object item) {
        String title;

        if (item instanceof FilmEntity) {
            FilmEntity entity = (FilmEntity) item;
            title = extractTitle(item);
            if (entity != null && entity.plot != null && !entity.plot.isEmpty() &&
                entity.cast != null && !entity.cast.isEmpty() &&
                entity.director != null && !entity.director.isEmpty() &&
                entity.genre != null && !entity.genre.isEmpty() &&
                entity.releaseDate != null && !entity.releaseDate.isEmpty() &&
                entity.duration != null && !entity.duration.isEmpty() && entity.durationSeconds > 0 &&
                entity.backdropUrl != null && !entity.backdropUrl.isEmpty() &&
                entity.trailerUrl != null && !entity.trailerUrl.isEmpty()) {
                runOnUiThread(new FilmPlaybackRunnable(this, title, entity, 0));
                return;
            }
            ApiCredentials repo = contentRepository;
            if (repo == null) {
                runOnUiThread(new FilmPlaybackRunnable(this, title, entity, 1));
                return;
            }
            // matchesActiveCategory is true unless activeCategoryKey is set and differs from the
            // title; when it holds, the current data is shown before the request returns.
            if (matchesActiveCategory(title)) {
                runOnUiThread(new FilmsActionRunnable(this, entity, 0));
            }
            String key = "film_" + entity.id;
            // add returns false while a request for the same key is out, which stops duplicate
            // fetches during fast focus changes. Errors are mapped by ResultMapper, and the
            // completer receives the key once the future finishes, whether it succeeded or not.
            if (loadingKeys.add(key)) {
                repo.getVodInfo(entity.id).thenAccept(new ItemLoadConsumer(this, entity, title, position, 1)).exceptionally(new ResultMapper(6)).whenComplete(new PendingRequestCompleter(this, 1, key));
                return;
            }
        } else if (item instanceof SerieEntity) {
            SerieEntity entity2 = (SerieEntity) item;
            title = extractTitle(item);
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
            if (matchesActiveCategory(title)) {
                runOnUiThread(new EntityActionRunnable(this, entity2, 0));
            }
            String key2 = "serie_" + entity2.id;
            if (loadingKeys.add(key2)) {
                repo2.getSeriesInfo(entity2.id).thenAccept(new ItemLoadConsumer(this, entity2, title, position, 0)).exceptionally(new ResultMapper(5)).whenComplete(new PendingRequestCompleter(this, 0, key2));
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
            // Example: with favourites hidden, Down from series goes to history; with all four
            // hidden, NO_ID leaves the move to the default focus search.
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
            // Up from history walks back the other way, skipping entries that are hidden.
            historique.setNextFocusUpId(upTarget);
            
            int downTarget = firstFocusableId(recherche, parametre);
            historique.setNextFocusDownId(downTarget);
        }

        if (recherche != null) {
            int upTarget = firstFocusableId(historique, favoris, serie, chaine, profile);
            recherche.setNextFocusUpId(upTarget);
            // Down from search points at settings whenever that view exists, without checking its
            // visibility.
            recherche.setNextFocusDownId(parametre != null ? R.id.menuSettingsClickable : View.NO_ID);
        }

        if (parametre != null) {
            int upTarget = firstFocusableId(recherche, historique, favoris, serie, chaine, profile);
            parametre.setNextFocusUpId(upTarget);
        }
    }

    /**
     * Adds group to the cached group set of the profile and the group's own playlist. Without a
     * profile a toast shows and onFailure runs. If the cache already lists the group, onSuccess
     * runs at once unless isChangedSince reports a change, in which case neither callback runs.
     * Otherwise GroupCacheStore.addGroup does the work with GroupAddCallback.
     */
    public final void addItemToGroup(GroupEntity group,
                                boolean navigateAway,
                                Long expectedGroupId,
                                Runnable onSuccess,
                                Runnable onFailure) {
        long profileId = SessionManager2.get(this).getProfileId();
        if (profileId == -1L) {
            Toast.makeText(this, getString(R.string.toast_erreur_utilisateur_impossible_de), Toast.LENGTH_SHORT).show();
            onFailure.run();
            return;
        }
        long playlistId = group.getPlaylistId();
        GroupCacheStore membershipCache = GroupCacheStore.getInstance(this);
        long groupId = group.getId();
        Set memberGroups = (Set) ((ConcurrentHashMap) membershipCache.groupIdsByScope).get(GroupCacheStore.scopeKey(profileId, playlistId));
        // Already a member: nothing is added.
        if (memberGroups != null && memberGroups.contains(groupId)) {
            if (isChangedSince(expectedGroupId, group.getId())) {
                return;
            }
            hideEmptyState();
            onSuccess.run();
            return;
        }
        GroupAddCallback callback = new GroupAddCallback(this, expectedGroupId, group, membershipCache, profileId, playlistId, onSuccess, navigateAway, onFailure);
        membershipCache.addGroup(profileId, playlistId, group.getId(), callback);
    }

    /**
     * Rebinds the group lists without changing their content, used when only counts changed.
     */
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
        String currentType = contentType != null ? normalizeTypeKey(contentType) : "films";
        boolean isAllGroup = isAllGroup(currentGroupId);
        boolean isAllGroupEnabled = isVodAllGroupEnabled(currentType) || isAllGroup(currentGroupId);
        // Because isAllGroupEnabled includes isAllGroup, the toggle is available exactly when the
        // all group is shown, whatever the preference says.
        boolean viewModeAvailable = isAllGroup && isAllGroupEnabled;
        
        Log.d("FilmsActivity", "=== updateViewModeToggleVisibility ===");
        Log.d("FilmsActivity", "currentGroup: " + currentCategory);
        InlineHelpers.logAppended(new StringBuilder("currentGroupId: "), currentGroupId, "FilmsActivity");
        Log.d("FilmsActivity", "Constants.ALL_VOD_GROUP_ID: -1000");
        Log.d("FilmsActivity", "type: " + currentType);
        Log.d("FilmsActivity", "isCurrentGroupVirtualAll(): " + isAllGroup);
        Log.d("FilmsActivity", "isAllGroupFeatureEnabled(): " + isAllGroupEnabled);
        Log.d("FilmsActivity", "viewModeAvailable: " + viewModeAvailable);
        Log.d("FilmsActivity", "isAllGroupToggleEnabled(): " + isVodAllGroupEnabled(currentType));

        // Gestion de la visibilité du conteneur du toggle (section grouped)
        if (viewModeContainer != null) {
            // The toggle section shows only on the all group; leaving that group also ends grouped
            // mode just below.
            viewModeContainer.setVisibility(isAllGroup ? View.VISIBLE : View.GONE);
            Log.d("FilmsActivity", "viewModeContainer visibility set to: " + (isAllGroup ? "VISIBLE" : "GONE"));
        }
        
        // Quitter le mode grid si besoin
        if (!isAllGroup && gridMode) exitGroupMode();
        
        // Mise à jour de l'icône du bouton toggle
        if (viewModeButton != null) {
            // The icon shows the mode currently on screen; the button takes focus and clicks only
            // when the toggle is available, and is dimmed otherwise.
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

    /**
     * Makes the grid focusable in both touch and key modes and asks for focus only when it does
     * not already hold it, so a focused child is kept.
     */
    public final void ensureListFocus() {
        if (recyclerView2 == null) return;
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

    /**
     * Opens the custom-group picker for a film ("VOD") or series ("SERIE"); other items are
     * ignored. An empty cache triggers a refresh and a toast, so the picker can fill on a later
     * try. Any open picker is dismissed first, so only one is shown.
     */
    public final void showGroupPicker(View anchor, Object item) {
        String type = null;
        if (item instanceof SerieEntity) {
            type = "SERIE";
        } else if (item instanceof FilmEntity) {
            type = "VOD";
        }
        if (type == null) {
            return;
        }
        List groups = getGroupItems(type);
        if (groups.isEmpty()) {
            refreshGroupCounts();
            Toast.makeText(this, R.string.custom_groups_picker_empty, Toast.LENGTH_SHORT).show();
            return;
        }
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

    /**
     * Example: for user 3 and profile 7, "lastGroup" is written as "lastGroup_u3_p7" and the plain
     * key is removed; without session ids both keys are the same string, so nothing is removed.
     */
    public final void migratePreferenceKey(SharedPreferences.Editor editor, String legacyKey, String value) {
        // The value moves to the new key and the legacy key, when it differs, is dropped in the same
        // editor, so both changes take effect together when the editor is applied.
        String scopedKey = buildCacheKey(legacyKey);
        editor.putString(scopedKey, value);
        if (!scopedKey.equals(legacyKey)) {
            editor.remove(legacyKey);
        }
    }

    /**
     * Switches the all group to the grouped view. When already grouped it only reloads and
     * refreshes the toggle; leaving goes through exitGroupMode. When the view is not available it
     * only refreshes the toggle.
     */
    public final void toggleGroupedView() {
        if (gridMode) {
            loadGroupedView();
            updateViewModeToggleVisibility();
            return;
        }
        boolean isAllGroup = isAllGroup(currentGroupId);
        boolean isAllGroupEnabled = isVodAllGroupEnabled(contentType) || isAllGroup(currentGroupId);
        boolean viewModeAvailable = isAllGroup && isAllGroupEnabled;

        if (!viewModeAvailable) {
            updateViewModeToggleVisibility();
            return;
        }

        gridMode = true;
        if (viewModeButton != null) {
            viewModeButton.setImageResource(R.drawable.ic_view_grid_mode);
        }

        // Detaching first drops the flat grid's items before the layout manager, padding and
        // adapter change.
        recyclerView2.setAdapter(null);
        cancelRecyclerAnimations();

        // Original padding and clip state are saved once, so repeated toggles do not overwrite
        // them with grouped values; exitGroupMode restores them.
        if (!paddingApplied && recyclerView2 != null) {
            paddingLeft = recyclerView2.getPaddingLeft();
            paddingTop = recyclerView2.getPaddingTop();
            paddingRight = recyclerView2.getPaddingRight();
            paddingBottom = recyclerView2.getPaddingBottom();
            clipToPadding = recyclerView2.getClipToPadding();
            paddingApplied = true;
        }

        // Both scroll listeners are removed here and added back by exitGroupMode.
        if (scrollListener != null) recyclerView2.removeOnScrollListener(scrollListener);
        if (pageScrollListener != null) recyclerView2.removeOnScrollListener(pageScrollListener);

        TopSnappingLinearLayoutManager groupedLayoutManager = new TopSnappingLinearLayoutManager(RecyclerView.VERTICAL);
        recyclerView2.setLayoutManager(groupedLayoutManager);

        final int stickyHeaderHeight = getResources().getDimensionPixelSize(R.dimen.vod_grouped_sticky_header_height);
        // Top padding equal to the sticky header height with clipping off lets rows scroll under
        // the header instead of starting below a gap.
        recyclerView2.setClipToPadding(false);
        recyclerView2.setPadding(paddingLeft, stickyHeaderHeight, paddingRight, paddingBottom);

        if (categoryAdapter == null) {
            // Created once and kept across toggles, with the current watched-badge setting.
            categoryAdapter = new GroupedAdapter(this, allItems, groupStateHolder);
            categoryAdapter.setWatchedBadgeEnabled(showWatchedBadge);
        }

        recyclerView2.setAdapter(categoryAdapter);

        // Any old sticky header decoration is removed before one is added, so headers are drawn
        // once.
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
        // A blank type falls back to the current contentType, then to "films".
        String groupType = (rawGroupType != null && !rawGroupType.trim().isEmpty()) ? rawGroupType : (contentType != null ? contentType : "films");
        currentCategory = groupName;
        contentType = groupType;

        long playlistId = SessionManager2.get(this).getPlaylistId();
        if (playlistId != -1) {
            // The session keeps the last group per playlist.
            SessionManager2.get(this).saveLastGroup(playlistId, groupId);
        }

        boolean isList = isVodGroupVisible(groupType);

        if ("Favoris".equals(groupName) || "Historique de lecture".equals(groupName)) {
            favoritesMode = "Favoris".equals(groupName);
            historyMode = "Historique de lecture".equals(groupName);
        } else {
            favoritesMode = false;
            historyMode = false;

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
        currentGroupId2 = buildGroupKey(groupId, groupName, groupType);

        // Incrementing the token makes any answer for an earlier selection fail isRequestCurrent.
        long token = requestCounter.incrementAndGet();
        String stateKey = currentGroupId2;
        // Paging state is reset: page 0, no request out, no further pages, no total override for
        // the position label.
        pageIndex = 0;
        loadInProgress = false;
        canLoadMore = false;
        pendingScrollPosition = 0;

        updateViewModeToggleVisibility();
        subtitle = currentCategory;
        persistLastGroup(groupName, groupType);

        // The all group of films or series goes to the grouped view instead of a flat load.
        if (isList) {
            pendingItems.clear();
            clearDetails();
            toggleGroupedView();
            updateClearButton();
            return;
        }

        // Any other group uses the flat grid, so grouped mode is left.
        if (gridMode) exitGroupMode();
        updateClearButton();

        RecyclerView.Adapter currentAdapter = recyclerView2.getAdapter();
        // Both refresh passes (kinds 0 and 1) target whatever adapter the grid holds; with neither
        // adapter type the mode flags are set from the name again.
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

        // Each selection gets its own one-thread executor; shutdown right after submitting lets
        // that task finish and then ends the thread.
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
        if (profileId == -1 || playlistId == -1) {
            runOnUiThread(new FilmsUiTask2(this, 6));
            return;
        }
        ExecutorService actionExecutor = Executors.newSingleThreadExecutor();
        actionExecutor.execute(new ItemActionRunnable(this, item, profileId, playlistId, actionExecutor));
    }


    /**
     * Undoes toggleGroupedView: grid layout manager, saved padding and clipping, no sticky
     * headers, the flat adapter with its listeners and both scroll listeners. groupModeDirty is
     * cleared so the next grouped load can run.
     */
    public final void exitGroupMode() {
        if (!gridMode)
            return;
        gridMode = false;
        if (viewModeButton != null) {
            viewModeButton.setImageResource(com.oscar.flix.R.drawable.ic_view_group_mode);
        }

        // Rows are dropped so a later grouped view starts empty.
        allItems.clear();
        groupModeDirty = false;
        currentGroup = null;
        selectedIndex2 = 0;

        if (gridLayoutManager != null) {
            recyclerView2.setLayoutManager(gridLayoutManager);
        }

        if (paddingApplied && recyclerView2 != null) {
            recyclerView2.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            recyclerView2.setClipToPadding(clipToPadding);
            paddingApplied = false;
        }

        for (int i = recyclerView2.getItemDecorationCount() - 1; i >= 0; i--) {
            if (recyclerView2.getItemDecorationAt(i) instanceof StickyHeaderDecoration) {
                recyclerView2.removeItemDecorationAt(i);
            }
        }

        // The flat adapter gets this activity back as focus, item and screen listener.
        recyclerView2.setAdapter(adapter);
        adapter.setOnFocusChangeListener(this);
        adapter.itemListener = this;
        adapter.screenCallback = this;

        if (scrollListener != null) {
            recyclerView2.addOnScrollListener(scrollListener);
        }
        if (pageScrollListener != null) {
            recyclerView2.addOnScrollListener(pageScrollListener);
        }

        // pendingItems still holds the flat list, so it is shown again without a reload and its
        // first item focused; an empty list shows the no-content message.
        if (!pendingItems.isEmpty()) {
            adapter.submitItems(pendingItems);
            focusItemAt(0, 0);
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
     * A missing user or playlist id (-1) skips the toggle and posts FilmsUiTask2 4 to the UI
     * thread instead.
     */
    public final void runWhenCountsReady(Object item, boolean isFavorite)
    {
        long uid = SessionManager2.getInstance(this).getUserId();
        long pid = SessionManager2.getInstance(this).getPlaylistId();
        if (uid == -1 || pid == -1) { runOnUiThread(new FilmsUiTask2(this, 4)); return; }
        // The toggle itself runs through runInBackground with both ids.
        runInBackground(new FavoriteToggleRunnable(this, item, isFavorite, uid, pid));
    }
    /**
     * Expands the static menu at once, without animation: full width, labels shown, drawer moved
     * to the menu width plus dimAlpha, and menuExpanded set.
     */
    public final void applyMenuWidth() {View menu = findViewById(com.oscar.flix.R.id.static_menu); if (menu == null) return; ViewGroup.LayoutParams lp = menu.getLayoutParams(); lp.width = drawerWidthPx; menu.setLayoutParams(lp); showMenuTexts(); if (drawerLayout != null) drawerLayout.setTranslationX(getStaticMenuWidth() + dimAlpha); menuExpanded = true;
    }
    /**
     * Collapses the menu labels and starts a transition for key. The uptime stamp goes both into
     * lastTransitionTime and into MenuAnimationEnd, so a later call replaces it and updateGroups
     * can drop results that carry an older stamp. Does nothing without the menu panel.
     */
    public final void startTitleTransition(String key)
    {
        if (leftPanel == null) return;
        if (fadeAnimator != null && fadeAnimator.isRunning()) fadeAnimator.cancel();
        lastFocusKey = key; isTransitioning = true; long now = SystemClock.uptimeMillis(); lastTransitionTime.set(now);
        MenuAnimationEnd menuAnimationEnd = new MenuAnimationEnd(this, key, now); animateMenuVisibility(false, menuLabels, menuAnimationEnd);
    }

    /**
     * Fades the group header text and every text in the visible group rows to transparent over 80
     * ms; showAllViews brings them back at once.
     */
    public final void fadeOutEmptyViews()
    {
        if (emptyDetailText != null) setTextAlpha(emptyDetailText, 0f, 80L, true);
        if (recyclerView != null) { for (int i = 0; i < recyclerView.getChildCount(); i++) { View child = recyclerView.getChildAt(i); setTextAlpha(child, 0f, 80L, true); } }
    }
    /**
     * Resolves a group by name in the background on the pool, then applies it through
     * WatchedStateCallback with the current type. Needs both a profile and a user.
     */
    public final void loadGroupAsync(String name) { long pid = countsStore.getProfileId(); long uid = countsStore.getUserId(); if (pid == -1 || uid == -1) return; CompletableFuture.supplyAsync(new CountsSupplier(this, name, 0), executor).thenAccept(new WatchedStateCallback(this, name, contentType, 0)); }

    /**
     * Stores the selection for the next start under user-scoped keys. Example: ("Action", "VOD")
     * writes lastGroup "Action", lastContentType "films" and lastGroup_films "Action". Null name
     * or type stores nothing, and a write failure is only logged.
     */
    public final void persistLastGroup(String groupName, String contentType) {
        if (groupName == null || contentType == null) {
            return;
        }

        String sanitizedType = normalizeTypeKey(contentType);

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
     * Scrolls the group list to the selected group and posts a follow-up step for that position;
     * the sticky layout manager scrolls with focus, others scroll plainly. With nothing selected,
     * FilmsUiTask 21 is posted instead; a selected id no longer in the list does nothing.
     */
    public final void scrollToSelectedItem() {if (recyclerView != null && groupsAdapter != null){Long sel=groupsAdapter.selectedId;if (sel != null){int pos=groupsAdapter.positionOf(sel);if (pos >= 0){RecyclerView.LayoutManager lm=recyclerView.getLayoutManager();if (lm instanceof StickyFocusLinearLayoutManager){StickyFocusLinearLayoutManager st=(StickyFocusLinearLayoutManager) lm;st.scrollToPositionWithFocus(recyclerView, pos);} else recyclerView.scrollToPosition(pos);recyclerView.post(new DelayedActionRunnable(this, pos, 3));}} else{recyclerView.post(new FilmsUiTask(this, 21));}}}
    /**
     * Expands or collapses the static menu over 150 ms: width between collapsedMenuWidth and
     * drawerWidthPx, drawer translation to the menu width read before the animation, plus dimAlpha
     * when expanding, and label fades. onAnimationEnd runs directly when nothing needs animating,
     * and is otherwise handed to MenuAnimatorListener.
     */
    public final void animateMenuVisibility(final boolean isVisible, final TextView[] textViews, final MenuAnimationEnd onAnimationEnd) { final float staticWidth = getStaticMenuWidth(); final float targetX = staticWidth + (isVisible ? dimAlpha : 0);
    // The static menu is looked up once and kept.
    if (layout_parent == null) {
        layout_parent = findViewById(com.oscar.flix.R.id.static_menu);
    }
    // Without the menu or the drawer, the end state is applied at once and the callback runs
    // before returning.
    if (layout_parent == null || drawerLayout == null) { if (isVisible) showMenuTexts(); else hideMenuTexts(); if (drawerLayout != null) drawerLayout.setTranslationX(targetX); if (onAnimationEnd != null) onAnimationEnd.run(); menuExpanded = isVisible; return; }
    // A running menu animation is cancelled so two do not fight over the width.
    final TextView[] targets = textViews != null ? textViews : menuLabels; if (focusAnimator != null) { focusAnimator.cancel(); focusAnimator = null; }
    // The layout-param width is preferred, since that is what the width animation writes; the
    // measured width is the fallback.
    final int startWidth = layout_parent.getLayoutParams() != null ? layout_parent.getLayoutParams().width : layout_parent.getWidth();
    final int targetWidth = isVisible ? drawerWidthPx : collapsedMenuWidth; final float startX = drawerLayout.getTranslationX();
    // Already at the target state: apply it directly without animating
    if (Math.abs(startWidth - targetWidth) < 1 && Math.abs(startX - targetX) < 0.5f) { if (isVisible) { showMenuTexts(); for (TextView tv : targets != null ? targets : new TextView[0]) if (tv != null) { tv.setAlpha(1f); tv.setVisibility(View.VISIBLE); } } else { hideMenuTexts(); } drawerLayout.setTranslationX(targetX); menuExpanded = isVisible; if (onAnimationEnd != null) onAnimationEnd.run(); return; }
    // menuExpanded takes the target value now, not at the end, so code running during the
    // animation sees where the menu is going.
    menuExpanded = isVisible; final ValueAnimator widthAnimator = ValueAnimator.ofInt(startWidth, targetWidth); widthAnimator.setDuration(150L);
    // Expanding decelerates and collapsing accelerates; the collapse waits 30 ms so the 80 ms
    // label fade is under way before the width shrinks.
    widthAnimator.setInterpolator(isVisible ? new DecelerateInterpolator(1.5f) : new AccelerateInterpolator(1.5f)); final int[] currentWidth = { startWidth };
    widthAnimator.addUpdateListener(new WidthUpdateListener(layout_parent, 0, currentWidth)); if (!isVisible) widthAnimator.setStartDelay(30L);
    final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(drawerLayout, "translationX", startX, targetX); translationAnimator.setDuration(150L);
    translationAnimator.setInterpolator(isVisible ? new DecelerateInterpolator(1.5f) : new AccelerateInterpolator(1.5f)); if (!isVisible) translationAnimator.setStartDelay(30L);
    final ArrayList<Animator> animatorList = new ArrayList<>(); animatorList.add(widthAnimator); animatorList.add(translationAnimator);
    // Expanding shows every label and fades in only those still partly transparent, over 100 ms
    // after a 50 ms delay; collapsing fades every label to 0 over 80 ms.
    if (targets != null) { if (isVisible) { for (View view : targets) { if (view == null) continue; view.setVisibility(View.VISIBLE); if (view.getAlpha() < 1f) { ObjectAnimator labelAnimator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1f); labelAnimator.setDuration(100L); labelAnimator.setStartDelay(50L); labelAnimator.setInterpolator(new LinearInterpolator()); animatorList.add(labelAnimator); } else view.setAlpha(1f); } } else { for (View view : targets) { if (view == null) continue; ObjectAnimator labelAnimator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f); labelAnimator.setDuration(80L); labelAnimator.setInterpolator(new LinearInterpolator()); labelAnimator.addListener(new n0_2(view, 6)); animatorList.add(labelAnimator); } } }
    // Width, translation and label fades start together in one set.
    focusAnimator = new AnimatorSet(); focusAnimator.playTogether(animatorList); focusAnimator.addListener(new MenuAnimatorListener(this, isVisible, onAnimationEnd, 0)); focusAnimator.start(); }
    /**
     * Focuses the remembered grid item once items are there. Another adapter on the grid cancels
     * the pending restore; an empty or not-ready list sets scrollPending for a later try.
     * Otherwise the position from clampPosition is focused 200 ms later.
     */
    public final void scheduleFocusRestore() {if (recyclerView2 == null) return;ensureListFocus();RecyclerView.Adapter adapterCurrent = recyclerView2.getAdapter();if (adapterCurrent != adapter) {scrollPending = false;return;}final int size = adapter.items.size();if (size == 0) { scrollPending = true; return; }if (!adapter.isReady()) { scrollPending = true; return; }final int target = clampPosition(adapter.items.size());scrollPending = false;recyclerView2.postDelayed(new DelayedActionRunnable(this, target, 1), 200L);}

    /**
     * Warms the group counts once: two count tasks run one after the other in the background, and
     * the flag is set only if both succeed. A failure is logged and leaves the flag false, so the
     * next call tries again.
     */
    public final void preloadGroupCounts()
    {
        if (countsPreloaded) return;
        SessionManager2 store = SessionManager2.getInstance(getApplicationContext());
        long userId = store.getUserId();
        long profileId = store.getPlaylistId();
        if (userId == -1 || profileId == -1) return;

        AppDatabase appDb = AppDatabase.getInstance(this);
        runInBackground(() -> {
            try {
                // blockingGet waits on the background thread, so the second task starts only after
                // the first one ends.
                Single.fromCallable(new CountsOrContentTask(3, userId, profileId, appDb)).blockingGet();
                Single.fromCallable(new CountsOrContentTask(4, userId, profileId, appDb)).blockingGet();
                countsPreloaded = true;
            } catch (Exception e) {
                Log.w("FadeMove", "preloadMediaGroupCountsIfNeeded: failed to warm counts", e);
            }
        });
    }

    /**
     * Gives focus to a fitting grid item, for instance when focus comes back from the menu or
     * drawer.
     */
    public final void requestListFocus()
    {
        if (recyclerView2 == null || recyclerView2.getAdapter() == null || recyclerView2.getAdapter().getItemCount() == 0) return;
        RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
        if (layoutManager == null) return;
        // Group-mode: focus the tile corresponding to currentGroup or first visible if none selected
        if (gridMode && categoryAdapter != null && !allItems.isEmpty()) {
            PagedListState target = currentGroup;
            if (!(layoutManager instanceof LinearLayoutManager)) {
                recyclerView2.requestFocus();
                return;
            }
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            // If the remembered row is gone, the first visible row is used, else the first row,
            // and the inner position restarts at 0.
            if (target == null || !allItems.contains(target)) {
                int first = llm.findFirstVisibleItemPosition();
                target = (first >= 0 && first < allItems.size()) ? (PagedListState) allItems.get(first) : (PagedListState) allItems.get(0);
                selectedIndex2 = 0;
            }
            int maxItems = target.items.size();
            int innerIndex = maxItems > 0 ? Math.max(0, Math.min(selectedIndex2, maxItems - 1)) : 0;
            recyclerView2.post(new GroupPositionRunnable(this, target.id, innerIndex, 0));
            return;
        }
        if (layoutManager instanceof GridLayoutManager)
        {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int pos;
            boolean alignToRow;
            if (menuFocusRequested)
            {
                // After the drawer was opened from the menu, focusedIndex is reused when it is on
                // screen; otherwise the first visible item is used and aligned to its row.
                pos = Math.min(focusedIndex, Math.max(0, recyclerView2.getAdapter().getItemCount() - 1));
                menuFocusRequested = false;
                int firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = gridLayoutManager.findLastVisibleItemPosition();
                if (firstVisible == -1 || (pos >= firstVisible && pos <= lastVisible)) { alignToRow = false; }
                else { pos = firstVisible; alignToRow = true; }
            }
            else
            {
                // Otherwise focus goes to the first fully visible item, or the first partly
                // visible one.
                pos = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (pos == -1) pos = gridLayoutManager.findFirstVisibleItemPosition();
                alignToRow = true;
            }
            // Nothing visible yet: position 0.
            if (pos == -1) pos = 0;
            // Snap to the first column of the row
            if (alignToRow)
            {
                // Example: six columns and position 14 give 14 - 14 % 6 = 12, the start of that
                // row.
                int span = gridLayoutManager.getSpanCount();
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
                pos = Math.min(focusedIndex, Math.max(0, recyclerView2.getAdapter().getItemCount() - 1));
                menuFocusRequested = false;
                int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                if (firstVisible != -1 && (pos < firstVisible || pos > lastVisible)) pos = firstVisible;
            }
            else
            {
                pos = linearLayoutManager.findFirstVisibleItemPosition();
            }
            if (pos == -1) pos = 0;
            focusItemAt(linearLayoutManager, pos);
        }
        else recyclerView2.requestFocus();
    }

    /**
     * Reads the user-scoped key first, then the plain key. Example: "lastGroup" reads
     * "lastGroup_u3_p7" for user 3 and profile 7, and falls back to "lastGroup" when that is
     * missing.
     */
    public final String readPreference(SharedPreferences prefs, String key) {
        String value = prefs.getString(buildCacheKey(key), null);
        if (value == null) {
            value = prefs.getString(key, null);
        }
        return value;
    }

    /**
     * Focuses the menu entry for the current type, expanding the menu first if it is collapsed. In
     * grouped mode it also clears isAnimatingOut and focusRequested, so focusGridIfPending does
     * not pull focus back to the grid.
     */
    public final void focusContentView() {View menuIcon = findContentMenuIcon();if (menuIcon != null) {if (gridMode) {isAnimatingOut = false;focusRequested = false;}if (!menuExpanded) {applyMenuWidth();}menuIcon.requestFocus();}}

    /**
     * Reloads the current selection, checked in order: no category does nothing, then favourites,
     * history, the all-group list, and any group with a positive id or the all group. Other groups
     * are resolved by name on CompletableFuture's default async pool, since supplyAsync gets no
     * executor here.
     */
    public final void loadFilmsContent() {if (TextUtils.isEmpty(currentCategory)) return;if ("Favoris".equals(currentCategory)) { runOnUiThread(new FilmsUiTask2(this, 19));return; }if (getString(com.oscar.flix.R.string.text_historique_de_lecture).equals(currentCategory)) { runOnUiThread(new FilmsUiTask2(this, 20));return; }if (isVodGroupVisible(contentType)) { runOnUiThread(new FilmsUiTask2(this, 21));return; }long gid = currentGroupId;String group = currentCategory; String ct = (contentType == null) ? "films" : contentType;if (gid > 0 || isAllGroup(gid)) { runOnUiThread(new ProfileTask(this, gid, group, ct, 1));return; }CompletableFuture.supplyAsync(new CountsSupplier(this, group, 0)).thenAccept(new WatchedStateCallback(this, group, ct, 0));}

    /**
     * Focuses the item at position if it is laid out, else the first visible item, else the grid
     * itself.
     */
    public final void focusItemAt(LinearLayoutManager layoutManager, int position)
    {
        View target = layoutManager.findViewByPosition(position);
        if (target != null)
        {
            target.requestFocus();
            return;
        }
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible != RecyclerView.NO_POSITION)
        {
            target = layoutManager.findViewByPosition(firstVisible);
            if (target != null)
            {
                target.requestFocus();
                return;
            }
        }
        recyclerView2.requestFocus();
    }

    /**
     * Refreshes the custom-group cache used by the group picker on backgroundExecutor. Without
     * filmAdapter or without session ids, the cache is emptied instead.
     */
    public final void refreshGroupCounts()
    {
        long userId = countsStore != null ? countsStore.getUserId() : -1;
        long profileId = countsStore != null ? countsStore.getPlaylistId() : -1;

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
     * Returns a copy of the cached groups for a type ("VOD" or "SERIE"), taken under the cache
     * lock so the caller can iterate while a refresh replaces entries. A missing or empty entry
     * gives an immutable empty list.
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
     * Loads groups and their counts together. A call during a load only sets reloadRequested; with
     * counts already preloaded it only rebinds the group list. The AppCache counters are copied,
     * clamped to 0 or more, before the load and passed with the result to FilmsUpdateConsumer.
     */
    public final void loadGroupData()
    {
        if (loadingInProgress) { reloadRequested = true; return; }
        if (countsPreloaded) { refreshAdapters(); return; }
        loadingInProgress = true;
        countsPreloaded = false;

        SessionManager2 store = SessionManager2.getInstance(getApplicationContext());
        long userId = store.getUserId();
        long profileId = store.getPlaylistId();
        AppDatabase appDb = AppDatabase.getInstance(this);

        // Copies are taken now on the calling thread, so the consumer gets the values from before
        // the load even if AppCache changes meanwhile.
        HashMap filmCountsCopy = new HashMap(AppCache.filmGroupCounts);
        HashMap seriesCountsCopy = new HashMap(AppCache.seriesGroupCounts);
        int totalFilms = Math.max(0, AppCache.totalFilms);
        int totalSeries = Math.max(0, AppCache.totalSeries);
        int favoriteFilms = Math.max(0, AppCache.favoriteFilms);
        int favoriteSeries = Math.max(0, AppCache.favoriteSeries);
        int recentFilms = Math.max(0, AppCache.recentFilms);
        int recentSeries = Math.max(0, AppCache.recentSeries);

        // Zipping pairs the two results once both are done; an error from either goes to
        // FilmsLoadCallback 11.
        Single groupsTask = Single.fromCallable(new CountsOrContentTask(2, userId, profileId, appDb));
        Single countsTask = Single.fromCallable(new CountsOrContentTask(1, userId, profileId, appDb));
        BiFunction zipper = Pair::new;
        // Load both in the background, then deliver the combined result on the main thread
        Single zipped = Single.zip(groupsTask, countsTask, zipper).subscribeOn(Schedulers.io());
        Scheduler mainScheduler = Schedulers.from(getMainExecutor());
        zipped.observeOn(mainScheduler).subscribe(
                new FilmsUpdateConsumer(this, filmCountsCopy, seriesCountsCopy, totalFilms, totalSeries, favoriteFilms, favoriteSeries, recentFilms, recentSeries),
                new FilmsLoadCallback(this, 11));
    }

    /**
     * Current static menu width: a positive layout width first, which is what the menu animations
     * set, else the measured width while visible, else 0. Example: when collapsed it returns
     * collapsedMenuWidth.
     */
    public final float getStaticMenuWidth() { if (leftPanel == null) return 0f; ViewGroup.LayoutParams lp = leftPanel.getLayoutParams(); if (lp != null && lp.width > 0) return lp.width; if (leftPanel.getVisibility() == View.VISIBLE) { int width = leftPanel.getWidth(); if (width > 0) return width; } return 0f; }



    /**
     * Fills the details panel for a film and hides each row whose value is missing. The views fill
     * rows other than their names say, from their binding in onCreate: durationView shows the
     * genre, genreView the release date and directorView the duration.
     */
    public final void bindFilmDetails(FilmEntity film) {
        LinearLayout leftColumn = findViewById(R.id.noteContainer);
        LinearLayout rightColumn = findViewById(R.id.genresContainer);
        LinearLayout leftColumn2 = findViewById(R.id.releaseDateContainer);
        LinearLayout rightColumn2 = findViewById(R.id.durationContainer);
        LinearLayout leftColumn3 = findViewById(R.id.directorContainer);
        LinearLayout rightColumn3 = findViewById(R.id.castContainer);
        this.titleView.setText(film.title);
        this.titleView.setSelected(true);
        this.titleView.setVisibility((film.title == null || film.title.isEmpty()) ? View.GONE : View.VISIBLE);
        if (film.plot == null || film.plot.isEmpty()) {
            this.filmSummaryText.setVisibility(View.GONE);
        } else {
            this.filmSummaryText.setText(film.plot);
            this.filmSummaryText.setVisibility(View.VISIBLE);
        }
        if (film.rating != null && !film.rating.isEmpty()) {
            try {
                // Example: "7.4" gives 3.7 stars and the note text formatted from 7.4; "0" or
                // "abc" hides the whole rating row.
                float rating = Float.parseFloat(film.rating);
                if (rating > 0.0f) {
                    // The rating bar shows a 0-5 scale for a 0-10 rating
                    float displayRating = rating / 2.0f;
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.VISIBLE);
                        this.ratingBar.setRating(displayRating);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.VISIBLE);
                        noteValueText.setText(getString(R.string.text_1f10, rating));
                    }
                    leftColumn.setVisibility(View.VISIBLE);
                } else {
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.GONE);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.GONE);
                    }
                    leftColumn.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                if (this.ratingBar != null) {
                    this.ratingBar.setVisibility(View.GONE);
                }
                if (this.noteValueText != null) {
                    this.noteValueText.setVisibility(View.GONE);
                }
                leftColumn.setVisibility(View.GONE);
            }
        } else {
            if (this.ratingBar != null) {
                this.ratingBar.setVisibility(View.GONE);
            }
            if (this.noteValueText != null) {
                this.noteValueText.setVisibility(View.GONE);
            }
            leftColumn.setVisibility(View.GONE);
        }
        if (film.genre != null && !film.genre.isEmpty()) {
            this.durationView.setText(film.genre);
            rightColumn.setVisibility(View.VISIBLE);
        } else {
            rightColumn.setVisibility(View.GONE);
        }
        if (film.releaseDate != null && !film.releaseDate.isEmpty()) {
            this.genreView.setText(DateUtils.formatReleaseDate(film.releaseDate));
            leftColumn2.setVisibility(View.VISIBLE);
        } else {
            leftColumn2.setVisibility(View.GONE);
        }
        if (film.duration != null && !film.duration.isEmpty()) {
            String durationLabel = film.duration;
            if (film.duration != null && !film.duration.isEmpty()) {
                // Duration is stored as "hours:minutes"
                String[] parts = film.duration.split(":");
                if (parts.length >= 2) {
                    try {
                        int hours = Integer.parseInt(parts[0]);
                        int minutes = Integer.parseInt(parts[1]);
                        // Example: "1:45" gives "1h45min", "0:50" gives "50min" and "2:05" gives
                        // "2h05min"; a value without a colon, or with non-numbers, is shown as
                        // stored.
                        durationLabel = hours == 0 ? String.format("%dmin", minutes) : String.format("%dh%02dmin", hours, minutes);
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else {
                durationLabel = "";
            }
            this.directorView.setText(durationLabel);
            rightColumn2.setVisibility(View.VISIBLE);
        } else {
            rightColumn2.setVisibility(View.GONE);
        }
        if (film.director != null && !film.director.isEmpty()) {
            this.directorText.setText(film.director);
            leftColumn3.setVisibility(View.VISIBLE);
        } else {
            leftColumn3.setVisibility(View.GONE);
        }
        if (film.cast == null || film.cast.isEmpty()) {
            rightColumn3.setVisibility(View.GONE);
            return;
        }
        String[] castArray = film.cast.split(",");
        String castLabel;
        // More than three names keeps the first three, trimmed: "A, B, C, D" gives "A, B, C".
        // Three or fewer keep the stored text as it is.
        if (castArray.length > 3) {
            castLabel = castArray[0].trim() + ", " + castArray[1].trim() + ", " + castArray[2].trim();
        } else {
            castLabel = film.cast;
        }
        this.castText.setText(castLabel);
        rightColumn3.setVisibility(View.VISIBLE);
    }

    /**
     * Series version of bindFilmDetails: the same view pairing and rating halving, with the
     * duration row showing the run time per episode when it is above 0.
     */
    public final void bindSerieDetails(SerieEntity serie) {
        LinearLayout leftColumn = findViewById(R.id.noteContainer);
        LinearLayout rightColumn = findViewById(R.id.genresContainer);
        LinearLayout leftColumn2 = findViewById(R.id.releaseDateContainer);
        LinearLayout rightColumn2 = findViewById(R.id.durationContainer);
        LinearLayout leftColumn3 = findViewById(R.id.directorContainer);
        LinearLayout rightColumn3 = findViewById(R.id.castContainer);
        this.titleView.setText(serie.title);
        this.titleView.setSelected(true);
        this.titleView.setVisibility((serie.title == null || serie.title.isEmpty()) ? View.GONE : View.VISIBLE);
        if (serie.plot == null || serie.plot.isEmpty()) {
            this.filmSummaryText.setVisibility(View.GONE);
        } else {
            this.filmSummaryText.setText(serie.plot);
            this.filmSummaryText.setVisibility(View.VISIBLE);
        }
        if (serie.rating != null && !serie.rating.isEmpty()) {
            try {
                float rating = Float.parseFloat(serie.rating);
                if (rating > 0.0f) {
                    float displayRating = rating / 2.0f;
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.VISIBLE);
                        this.ratingBar.setRating(displayRating);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.VISIBLE);
                        noteValueText.setText(getString(R.string.text_1f10, rating));
                    }
                    leftColumn.setVisibility(View.VISIBLE);
                } else {
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.GONE);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.GONE);
                    }
                    leftColumn.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                if (this.ratingBar != null) {
                    this.ratingBar.setVisibility(View.GONE);
                }
                if (this.noteValueText != null) {
                    this.noteValueText.setVisibility(View.GONE);
                }
                leftColumn.setVisibility(View.GONE);
            }
        } else {
            if (this.ratingBar != null) {
                this.ratingBar.setVisibility(View.GONE);
            }
            if (this.noteValueText != null) {
                this.noteValueText.setVisibility(View.GONE);
            }
            leftColumn.setVisibility(View.GONE);
        }
        if (serie.genre != null && !serie.genre.isEmpty()) {
            this.durationView.setText(serie.genre);
            rightColumn.setVisibility(View.VISIBLE);
        } else {
            rightColumn.setVisibility(View.GONE);
        }
        if (serie.releaseDate != null && !serie.releaseDate.isEmpty()) {
            this.genreView.setText(DateUtils.formatReleaseDate(serie.releaseDate));
            leftColumn2.setVisibility(View.VISIBLE);
        } else {
            leftColumn2.setVisibility(View.GONE);
        }
        if (serie.episodeRunTime > 0) {
            this.directorView.setText(getString(R.string.text_dure_par_pisode) + " " + serie.episodeRunTime + getString(R.string.text_min));
            rightColumn2.setVisibility(View.VISIBLE);
        } else {
            rightColumn2.setVisibility(View.GONE);
        }
        if (serie.director != null && !serie.director.isEmpty()) {
            this.directorText.setText(serie.director);
            leftColumn3.setVisibility(View.VISIBLE);
        } else {
            leftColumn3.setVisibility(View.GONE);
        }
        if (serie.cast == null || serie.cast.isEmpty()) {
            rightColumn3.setVisibility(View.GONE);
            return;
        }
        String[] castArray = serie.cast.split(",");
        String castLabel;
        if (castArray.length > 3) {
            castLabel = castArray[0].trim() + ", " + castArray[1].trim() + ", " + castArray[2].trim();
        } else {
            castLabel = serie.cast;
        }
        this.castText.setText(castLabel);
        rightColumn3.setVisibility(View.VISIBLE);
    }

    /**
     * Scopes a preference key to the session by appending user and profile ids: "lastGroup"
     * becomes "lastGroup_u3_p7". When either id is -1 the base key comes back unchanged.
     */
    public final String buildCacheKey(String baseKey) {
        if (this.countsStore == null) {
            this.countsStore = SessionManager2.getInstance(this);
        }
        long currentUserId = this.countsStore != null ? this.countsStore.getUserId() : -1;
        long currentProfileId = this.countsStore != null ? this.countsStore.getProfileId() : -1;
        if (currentUserId == -1 || currentProfileId == -1) {
            return baseKey;
        }
        return baseKey + "_u" + currentUserId + "_p" + currentProfileId;
    }

    /**
     * Clears the grid, the selection and the content cache, runs the background reset task, and
     * reloads groups and counts.
     */
    public final void resetContent() {
        if (this.adapter != null) {
            this.adapter.setItems(new ArrayList<>());
        }

        this.currentCategory = null;
        this.contentType = null;
        this.currentGroupId2 = null;
        this.columnCount = 0;
        this.cache.clear();
        this.executor.execute(new FilmsBackgroundTask(this, 0));

        loadGroupData();
    }

    /**
     * Picks the menu entry matching what the grid shows. A null type is guessed from the first
     * item. Films and series win over the favourites and history flags, and with nothing known the
     * films entry is the default.
     */
    public final View findContentMenuIcon() {
        boolean z;
        String str = this.contentType;
        Log.d("FilmsActivity", "🎯 getStaticMenuIconForContentType - currentContentType: '" + str + "', isShowingFavorites: " + this.favoritesMode + ", isShowingHistory: " + this.historyMode);
        if (str == null && this.adapter != null && this.adapter.items.size() > 0) {
            Object currentItem = this.adapter.getItem(0);
            if (currentItem instanceof FilmEntity) {
                str = "films";
            } else if (currentItem instanceof SerieEntity) {
                str = "series";
            }
        }
        String str2 = "menuSeriesClickable";
        View target = null;
        if ("series".equals(str)) {
            target = findViewById(R.id.menuSeriesClickable);
        } else if ("films".equals(str)) {
            target = findViewById(R.id.menuFilmsClickable);
            str2 = "menuFilmsClickable";
        } else if (this.favoritesMode) {
            target = findViewById(R.id.menuFavorisClickable);
            str2 = "menuFavorisClickable";
        } else if (this.historyMode) {
            target = findViewById(R.id.menuHistoryClickable);
            str2 = "menuHistoryClickable";
        } else {
            target = findViewById(R.id.menuFilmsClickable);
            str2 = "menuFilmsClickable (défaut)";
        }

        if (target != null && target.getId() == R.id.menuProfileClickable) {
            Log.e("FilmsActivity", "🚨 Paramètres: contentType='" + str + "', isShowingFavorites=" + this.favoritesMode + ", isShowingHistory=" + this.historyMode);
        }

        if (target != null) {
            z = true;
        } else {
            z = false;
        }
        Log.d("FilmsActivity", "🎯 Icône cible déterminée: " + str2 + " (trouvée: " + z + ")");
        return target;
    }

    /**
     * Example: size 10, selectedIndex 12 and focusedIndex 3 give 3; both out of range give 0, as
     * does size 0.
     */
    public final int clampPosition(int size) {
        int i = this.selectedIndex;
        if (i < 0 || i >= size) {
            int i2 = this.focusedIndex;
            i = (i2 < 0 || i2 >= size) ? 0 : i2;
        }
        return i;
    }

    @Override
    public final void onItemFocusChanged(int position, View v, boolean hasFocus) {
        if (this.adapter == null) {
            return;
        }
        if (hasFocus) {
            this.selectedIndex = position;
            // An out-of-range position gives a null item and so a null key.
            Object item = (position < 0 || position >= this.adapter.items.size()) ? null : this.adapter.getItem(position);
            String itemInfo = "item_inconnu";
            if (item instanceof FilmEntity) {
                itemInfo = "Film[" + ((FilmEntity) item).id + "] " + ((FilmEntity) item).title;
            } else if (item instanceof SerieEntity) {
                itemInfo = "Serie[" + ((SerieEntity) item).id + "] " + ((SerieEntity) item).title;
            }
            Log.d("FadeMove", "Focus reçu pour position " + position + " -> " + itemInfo);

            if (this.dataLoader != null) {
                this.delayHandler.removeCallbacks(this.dataLoader);
            }
            this.focusedViewRef = new WeakReference<>(v);
            this.activeGroup = buildCacheKey(item);

            // Only act once focus has rested on the item for a moment
            this.dataLoader = new DelayedActionRunnable(this, position, 0);
            this.delayHandler.postDelayed(this.dataLoader, 400);

        } else if (v != null && this.focusedViewRef != null && this.focusedViewRef.get() == v) {
            Log.d("FadeMove", "Perte de focus sur vue planifiée, annulation du runnable");
            this.delayHandler.removeCallbacks(this.dataLoader);
            this.dataLoader = null;
            this.focusedViewRef = null;
            this.activeGroup = null;
        }
    }

    /**
     * Builds the visible group list for a type: playlist groups plus the user's custom groups not
     * already in it, filtered by the user's visibility map, sorted by sort key then by name
     * ignoring case, with the all group added when enabled. For films and series, groups without
     * content are dropped. Any exception gives an empty list.
     */
    public final List<GroupEntity> loadGroups(final AppDatabase db, String groupType) {
        try {
            // currentProfileId holds the session's playlist id and is used as such in the queries
            // below.
            long currentProfileId = SessionManager2.getInstance(this).getPlaylistId();
            long currentUserId = SessionManager2.getInstance(this).getUserId();
            if (currentProfileId == -1 || currentUserId == -1) {
                return new ArrayList<>();
            }
            String key = normalizeTypeKey(groupType);
            String groupType2 = "VOD";
            if ("series".equalsIgnoreCase(key)) {
                groupType2 = "SERIE";
            } else if ("live".equalsIgnoreCase(key)) {
                groupType2 = "LIVE";
            }

            List<GroupEntity> groups = new ArrayList<>(groupDao.listByPlaylistType(currentProfileId, groupType2));
            List<GroupEntity> allUserGroups = groupDao.listCustomByUserPlaylistType(currentUserId, currentProfileId, groupType2);

            Set<Long> existingGroupIds = new HashSet<>();
            for (GroupEntity group : groups) {
                if (group != null) {
                    existingGroupIds.add(group.getId());
                }
            }

            // Add the user's own groups that the profile does not already have
            for (GroupEntity group : allUserGroups) {
                if (group == null || existingGroupIds.contains(group.getId())) {
                    continue;
                }
                // Custom groups are forced visible before the visibility filter runs.
                group.setVisible(true);
                groups.add(group);
                existingGroupIds.add(group.getId());
            }

            if (groups.isEmpty()) {
                return new ArrayList<>();
            }
            LinkedHashMap visibilityMap = groupVisibilityDao.getVisibilityMap(currentUserId);

            Comparator<GroupEntity> groupComparator = Comparator.comparingInt(new GroupSortKey(2))
                    .thenComparing(new GroupNameKey(4), String.CASE_INSENSITIVE_ORDER);

            boolean vodAllGroupEnabled = isVodAllGroupEnabled(key);
            List<GroupEntity> result = groups.stream()
                    .filter(new GroupVisibilityFilter(visibilityMap, vodAllGroupEnabled))
                    .sorted(groupComparator)
                    .collect(Collectors.toList());
            // The all group is added only when the filtered list lacks one, then the list is
            // sorted again.
            if (vodAllGroupEnabled && !result.stream().anyMatch(new AllGroupPredicate(3))) {
                result.add(createAllGroup(currentProfileId, currentUserId, groupType2));
                result.sort(groupComparator);
            }

            if (!"VOD".equalsIgnoreCase(groupType2) && !"SERIE".equalsIgnoreCase(groupType2)) {
                return result;
            }
            List<GroupEntity> filmAvailabilityGroups = new ArrayList<>();
            for (GroupEntity entity : result) {
                // Each check may run a count query, so this step costs one query per group.
                if (hasContentForGroup(db, entity, currentUserId, currentProfileId, groupType2)) {
                    filmAvailabilityGroups.add(entity);
                }
            }
            return filmAvailabilityGroups;
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * Custom name, else original name, else the unknown-group text; empty names count as missing.
     */
    public final String groupDisplayName(GroupEntity group) {
        if (group == null) {
            return getString(R.string.text_groupe_inconnu);
        }
        if (group.getCustomName() != null && !group.getCustomName().isEmpty()) {
            return group.getCustomName();
        }
        if (group.getOriginalName() != null && !group.getOriginalName().isEmpty()) {
            return group.getOriginalName();
        }
        return getString(R.string.text_groupe_inconnu);
    }

    /**
     * Opens the item at position when the adapter has one there.
     */
    @Override
    public final void onPositionSelected(int position) {
        if (this.adapter != null) {
            Object item = this.adapter.getItem(position);
            if (item != null) {
                openItem(item);
            }
        }
    }

    /**
     * Handles Back from the grid and returns false unless focus is in the grid. With animations on
     * it scrolls the group list to the selection. Otherwise it fades the menu labels and then runs
     * the type's action, or focuses the type's menu entry; in favourites or history it focuses
     * that menu entry.
     */
    public final boolean requestContentFocus() {
        if ((this.recyclerView2 == null || !this.recyclerView2.hasFocus()) && !isInRecyclerView(getCurrentFocus())) {
            return false;
        }
        if (this.animationsEnabled) {
            scrollToSelectedItem();
            return true;
        } else if (!this.favoritesMode && !this.historyMode) {
            String str = null;
            if ("films".equals(this.contentType) || "series".equals(this.contentType)) {
                str = this.contentType;
            } else if (this.contentType == null && this.adapter != null && this.adapter.items.size() > 0) {
                Object firstItem = this.adapter.getItem(0);
                if (firstItem instanceof FilmEntity) {
                    str = "films";
                } else if (firstItem instanceof SerieEntity) {
                    str = "series";
                }
            }
            if (str != null) {
                fadeOutMenu(new ContentTypeRunnable(this, str, 2));
                return true;
            } else {
                View contentMenuIcon = findContentMenuIcon();
                if (contentMenuIcon != null) {
                    contentMenuIcon.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            View contentMenuIcon2 = findContentMenuIcon();
            if (contentMenuIcon2 != null) {
                contentMenuIcon2.requestFocus();
                return true;
            }
            return false;
        }
    }

    /**
     * Moves focus one row up or down in the group list, scrolling first when the target is not
     * laid out and focusing it from a posted task after layout.
     */
    public final boolean handleDpadNavigation(int keyCode) {
        if (this.recyclerView == null || this.recyclerView.getAdapter() == null) {
            return false;
        }
        View currentFocus = this.recyclerView.getFocusedChild();
        // No focused row: the first row gets focus if the list holds focus, and the key is
        // consumed either way.
        if (currentFocus == null) {
            if (this.recyclerView.hasFocus()) {
                View firstChild = this.recyclerView.getLayoutManager().findViewByPosition(0);
                if (firstChild != null) {
                    firstChild.requestFocus();
                }
            }
            return true;
        }
        int position = this.recyclerView.getChildAdapterPosition(currentFocus);
        if (position == -1) {
            return false;
        }
        int itemCount = this.recyclerView.getAdapter().getItemCount();
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // At the last row Down is consumed without moving, and Up likewise at the first
                // row.
                if (position < itemCount - 1) {
                    int nextPos = position + 1;
                    boolean needScroll = layoutManager.findViewByPosition(nextPos) == null;
                    if (needScroll) {
                        if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                            ((StickyFocusLinearLayoutManager) layoutManager).ensurePositionVisible(this.recyclerView, nextPos);
                        } else {
                            layoutManager.scrollToPosition(nextPos);
                        }
                    }
                    this.recyclerView.post(new ScrollRunnable(layoutManager, nextPos, 5));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (position > 0) {
                    int prevPos = position - 1;
                    boolean needScroll2 = layoutManager.findViewByPosition(prevPos) == null;
                    if (needScroll2) {
                        if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                            ((StickyFocusLinearLayoutManager) layoutManager).ensurePositionVisible(this.recyclerView, prevPos);
                        } else {
                            layoutManager.scrollToPosition(prevPos);
                        }
                    }
                    this.recyclerView.post(new ScrollRunnable(layoutManager, prevPos, 4));
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Puts focus back after a pause. A pending view wins and is cleared; an empty grid just takes
     * focus itself.
     */
    public final void restoreFocus() {
        if (this.pendingFocusView != null) {
            View toFocus = this.pendingFocusView;
            this.pendingFocusView = null;
            toFocus.post(new ViewActionRunnable(toFocus, 4));
            return;
        }
        if (this.recyclerView2 == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView2.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            this.recyclerView2.post(new PostedFocusRunnable(this.recyclerView2, 4));
            return;
        }
        // Wait until the adapter reports it is ready before moving focus
        if (adapter instanceof ActiveStateProvider) {
            ActiveStateProvider activeStateAdapter = (ActiveStateProvider) adapter;
            if (!activeStateAdapter.isActive()) {
                this.awaitingActive = true;
                // Retried every 150 ms until the adapter is active, with awaitingActive set
                // meanwhile.
                this.recyclerView2.postDelayed(new FilmsUiTask2(this, 17), 150);
                return;
            }
        }
        this.awaitingActive = false;
        // A remembered opened item takes priority over the plain position.
        if (restorePendingItemFocus()) {
            return;
        }

        if (this.gridMode && this.categoryAdapter != null) {
            this.recyclerView2.post(new FilmsUiTask2(this, 18));
            return;
        }
        // Flat grid: clampPosition picks the item, and selectedIndex and focusedIndex are set to
        // it so later restores agree.
        int position = clampPosition(adapter.getItemCount());
        this.recyclerView2.post(new DelayedActionRunnable(this, position, 8));
        this.selectedIndex = position;
        this.focusedIndex = position;
    }

    /**
     * Resets the scale of a header button and shows its caption while focused: the playlist label
     * for the filter button, refreshed on focus, and the custom-groups label for the manage
     * button. It then passes through onFocusChange, which records the button as detailPanel.
     */
    public final void onTabFocusChange(View view, boolean hasFocus) {
        view.animate().cancel();
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        if (hasFocus) {
            this.searchButtonView = view;
            if (view == this.filterButton) {
                this.updateCount();
            }
        }
        if (view == filterButton && activePlaylistLabel != null) {
            activePlaylistLabel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            activePlaylistLabel.setSelected(hasFocus);
        } else if (view == manageGroupsButton && customGroupsLabel != null) {
            customGroupsLabel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            customGroupsLabel.setSelected(hasFocus);
        }
        onFocusChange(view, hasFocus);

    }


    // Replace le focus sur l'élément (film ou série) mémorisé avant l'ouverture d'un écran enfant
    public final boolean restorePendingItemFocus() {
        if (pendingFocusItemId > 0 && this.recyclerView2 != null) {
            if (gridMode && categoryAdapter != null) {
                ArrayList list = allItems;
                // In grouped mode with an empty group list, the search falls through to the flat
                // grid below. Once allItems exist and none holds the item, it returns false without
                // checking the grid.
                if (!list.isEmpty()) {
                    // In grouped mode a match sets currentGroup and selectedGroupPosition before
                    // focus is posted.
                    for (Object entry : list) {
                        PagedListState group = (PagedListState) entry;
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
                            // A film matches only when the series flag is off and the ids agree; a
                            // series only when the flag is on and the ids agree.
                            if (!serie && o instanceof FilmEntity) {
                                if (((FilmEntity) o).id != pendingFocusItemId) {
                                    continue;
                                }
                            } else if (!serie || !(o instanceof SerieEntity)
                                    || ((SerieEntity) o).id != pendingFocusItemId) {
                                continue;
                            }
                            currentGroup = group;
                            selectedGroupPosition = Math.max(0, i);
                            this.recyclerView2.post(new GroupFocusRunnable(this, group, 19));
                            return true;
                        }
                    }
                    return false;
                }
            }
            // Flat grid: only the flat adapter's items are searched.
            RecyclerView.Adapter adapter = this.recyclerView2.getAdapter();
            if (!(adapter instanceof EntityList)) {
                return false;
            }
            ArrayList list = new ArrayList<>(((EntityList) adapter).items);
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
            // Focus lands after layout through the post; lastFocusedIndex and selectedIndex follow
            // the found position right away.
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
                RecyclerView menuList = this.recyclerView;
                if (menuList != null && integratedMenuAdapter != null) {
                    View focusedChild = menuList.getFocusedChild();
                    // No focused row yet: ActivityRunnable 27 is posted and the key is consumed.
                    if (focusedChild == null) {
                        this.recyclerView.post(new ActivityRunnable(this, 27));
                    } else {
                        int position = menuList.getChildAdapterPosition(focusedChild);
                        if (position != -1) {
                            int itemCount = integratedMenuAdapter.getItemCount();
                            LinearLayoutManager layoutManager =
                                    (LinearLayoutManager) this.recyclerView.getLayoutManager();
                            if (layoutManager != null) {
                                LogMessageBuilder.appendAndLog(
                                        LogMessageBuilder.start("handleIntegratedMenuVerticalNavigation: keyCode=",
                                                keyCode, position, ", currentPosition=", ", itemCount="),
                                        itemCount, TAG);
                                if (keyCode == 19) {
                                    if (position > 0) {
                                        int target = position - 1;
                                        if (layoutManager.findViewByPosition(target) == null) {
                                            if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                                                ((StickyFocusLinearLayoutManager) layoutManager)
                                                        .scrollToPositionWithFocus(this.recyclerView, target);
                                            } else {
                                                layoutManager.scrollToPosition(target);
                                            }
                                        }
                                        this.recyclerView.post(new FocusPositionRunnable(layoutManager, target, 2));
                                    } else {
                                        // En haut de la liste : remonter vers le premier bouton visible
                                        View headerTarget;
                                        // Header buttons are tried in the order search, filter,
                                        // manage; with none shown and focusable, the list shows
                                        // its top-edge effect.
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
                                            FocusEdgeEffects.onTopEdge(this.recyclerView);
                                        }
                                    }
                                } else if (keyCode == 20) {
                                    if (position < itemCount - 1) {
                                        int target = position + 1;
                                        if (layoutManager.findViewByPosition(target) == null) {
                                            if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                                                ((StickyFocusLinearLayoutManager) layoutManager)
                                                        .scrollToPositionWithFocus(this.recyclerView, target);
                                            } else {
                                                layoutManager.scrollToPosition(target);
                                            }
                                        }
                                        this.recyclerView.post(new FocusPositionRunnable(layoutManager, target, 3));
                                    } else {
                                        FocusEdgeEffects.onBottomEdge(this.recyclerView);
                                    }
                                }
                            }
                        }
                    }
                }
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
                if (adapter instanceof EntityList ? !((EntityList) adapter).isReady() : adapter.getItemCount() <= 0) {
                    // focusRequested lets focusGridIfPending move focus once the items are there.
                    focusRequested = true;
                    return true;
                }
                focusRequested = false;
                if (adapter == categoryAdapter) {
                    restoreScrollPosition();
                } else {
                    restoreScrollPosition();
                }
                // The follow-up step runs 50 ms later, after the scroll has been applied.
                mainHandler.postDelayed(new ActivityRunnable(this, 13), 50L);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Picks where focus goes when the drawer closes: drawerReturnFocusView if focusable, else the
     * grid item at selectedIndex, else the first visible grid item if focusable, else the grid;
     * with an empty grid, the films menu entry. Focus is requested from a post, after the current
     * event.
     */
    public final void focusFirstMenuItem() {
        View target;
        if (drawerReturnFocusView != null && drawerReturnFocusView.isFocusable()) {
            target = drawerReturnFocusView;
        } else if (recyclerView2 != null && recyclerView2.getAdapter() != null
                && recyclerView2.getAdapter().getItemCount() > 0) {
            RecyclerView.ViewHolder holder = recyclerView2.findViewHolderForAdapterPosition(selectedIndex);
            target = holder != null ? holder.itemView : null;
            if (target == null) {
                RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    int firstPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    if (firstPosition != -1) {
                        target = layoutManager.findViewByPosition(firstPosition);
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
            target.post(new ViewActionRunnable(target, 3));   // requestFocus()
        }
    }

    /**
     * Opens a film or series in the background after noting its id in pendingFocusItemId, so focus
     * can return to it afterwards. Without a session only a toast shows.
     */
    public final void openItem(Object item) {
        long profileId = SessionManager2.getInstance(this).getProfileId();
        long playlistId = SessionManager2.getInstance(this).getPlaylistId();
        if (profileId != -1L && playlistId != -1L) {
            if (item instanceof FilmEntity) {
                FilmEntity entity = (FilmEntity) item;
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

    /**
     * Restores full opacity at once on the header text and every text in the visible group rows,
     * undoing fadeOutEmptyViews.
     */
    public final void showAllViews() {
        if (emptyDetailText != null) {
            setTextAlpha(emptyDetailText, 1f, 0L, false);
        }
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                setTextAlpha(child, 1f, 0L, false);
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
        EntityList adapter = this.adapter;
        // Another adapter on the grid, such as the grouped one, leaves the request waiting.
        if (grid.getAdapter() != adapter) {
            return;
        }
        if (adapter.items.size() == 0) {
            return;
        }
        // No jump while more items load, while scrolling, or while the user is on the menu; the
        // request stays pending.
        if (isLoadingMore || scrollingInProgress || isMenuItemFocused()) {
            return;
        }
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
            // Focus has moved elsewhere since the request, so the request is dropped rather than
            // pulling focus away.
            if (!insideGrid && currentFocus != this.recyclerView2) {
                focusRequested = false;
                return;
            }
        }
        int position = clampPosition(adapter.items.size());
        focusRequested = false;
        this.recyclerView2.post(new PositionRunnable(this, position, 9));
    }

    /**
     * Runs a task on the pool, making a new four-thread pool when there is none or it was shut
     * down, for example after onDestroy. The task is wrapped in RunnableWrapper kind 1.
     */
    public final void runInBackground(Runnable runnable) {
        ExecutorService service = executor;
        if (service == null || service.isShutdown()) {
            service = Executors.newFixedThreadPool(4);
            executor = service;
        }
        service.execute(new RunnableWrapper(runnable, 1));
    }

    /** Same as handleGridVerticalNavigation (the card key listeners' name). */
    public final boolean handleGridNavigation(RecyclerView view, int keyCode) {
        return handleGridVerticalNavigation(view, keyCode);
    }

    /** Moves focus through the details panel with the arrows; false when there is nowhere to go. */
    public final boolean navigateDetails(int keyCode) {
        if (detailPanel == null) return false;
        // Any key other than Up or Down searches to the right. The result is whether the next view
        // took focus.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : View.FOCUS_RIGHT;
        View focused = detailPanel.findFocus();
        View next = focused != null ? focused.focusSearch(direction) : detailPanel.focusSearch(direction);
        return next != null && next.requestFocus();
    }

    /** Same as runAfterCollapse: the action runs once the side panel's transition ends. */
    public final void runWithTransition(Runnable action) {
        runAfterCollapse(action);
    }

    /** Same as handleDpadNavigation: up and down through the rows of the list. */
    public final boolean navigateRows(int keyCode) {
        return handleDpadNavigation(keyCode);
    }

    // Navigation haut/bas dans la grille ; en première ligne, le focus remonte vers les boutons du header
    public final boolean handleGridVerticalNavigation(RecyclerView view, int keyCode) {
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
        // A horizontal row in the grouped view handles its own keys, so false leaves them to it.
        if (gridMode && layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getOrientation() == 0) {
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
        int position = view.getChildAdapterPosition(focusedChild);
        if (position == -1) {
            return false;
        }
        int spanCount = manager.getSpanCount();
        int itemCount = view.getAdapter() != null ? view.getAdapter().getItemCount() : 0;
        if (keyCode == 19) {
            // Only the first row leaves the grid upward; the column picks the header button above
            // it: columns 0-1 the clear button when shown, else search; 4 and up sort; 2-3 the
            // filter button when shown, else search. Example: six columns, position 3 goes to
            // filter.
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
            return false;
        }
        if (keyCode == 20) {
            int below = position + spanCount;
            // Down from the last row is consumed so focus does not leave the grid; a row below
            // that is not laid out is also consumed without moving.
            if (below >= itemCount) {
                return true;
            }
            View belowView = manager.findViewByPosition(below);
            if (belowView != null && belowView.isFocusable()) {
                belowView.requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Stops a running layout animation and any view animation on the grid; failures are logged,
     * never thrown.
     */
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

    /**
     * Builds the flat grid: six columns, 20 cached views, change animations off so rebinding an
     * item does not cross-fade, bottom padding of grid_peek_height, the flat adapter with its data
     * observer, and a Glide preloader on scroll. The watched badge follows
     * "watched_movies_badge_enabled", default false.
     */
    public final void setupFilmRecyclerView() {
        recyclerView2 = findViewById(com.oscar.flix.R.id.rvFilmThumbnails);
        recyclerView2.setHasFixedSize(true);
        recyclerView2.setItemViewCacheSize(20);
        recyclerView2.setDrawingCacheEnabled(true);
        recyclerView2.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView2.setFocusable(true);
        recyclerView2.setFocusableInTouchMode(true);
        ((SimpleItemAnimator) recyclerView2.getItemAnimator()).setSupportsChangeAnimations(false);
        gridLayoutManager = new GridLayoutManager(this, 6);
        getResources().getDimensionPixelSize(com.oscar.flix.R.dimen.grid_spacing_vertical);
        getResources().getDimension(com.oscar.flix.R.dimen.grid_item_height);
        int peekHeight = getResources().getDimensionPixelSize(com.oscar.flix.R.dimen.grid_peek_height);
        recyclerView2.setPadding(recyclerView2.getPaddingLeft(), recyclerView2.getPaddingTop(),
                recyclerView2.getPaddingRight(), peekHeight);
        recyclerView2.setLayoutManager(gridLayoutManager);
        adapter = new EntityList(this, this, new ArrayList<>(), 1);
        // The observer is removed again in onDestroy.
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView2.setAdapter(adapter);
        FilmPreloadProvider preloadProvider = new FilmPreloadProvider(adapter, 11);
        preloader = new h_2(Glide.with((android.app.Activity) this), preloadProvider, adapter.sizeProvider);
        recyclerView2.addOnScrollListener(preloader);
        adapter.setOnFocusChangeListener(this);
        boolean badgeEnabled = getApplicationContext().getSharedPreferences("IPTVPrefs", 0)
                .getBoolean("watched_movies_badge_enabled", false);
        showWatchedBadge = badgeEnabled;
        if (adapter != null && adapter.watchedBadgeEnabled != badgeEnabled) {
            adapter.watchedBadgeEnabled = badgeEnabled;
            adapter.notifyDataSetChanged();
        }
        if (categoryAdapter != null) {
            categoryAdapter.setWatchedBadgeEnabled(badgeEnabled);
        }
        if (adapter != null) {
            adapter.itemCallback = this;
        }
        adapter.screenCallback = this;
    }

    /**
     * True when the focused view is one of the eight static-menu entries.
     */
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
            if (currentFocus.getId() == menuId) {
                return true;
            }
        }
        return false;
    }

    // Vrai si la réponse correspond encore à la requête, au groupe et au filtre courants
    public final boolean isRequestCurrent(long requestId, long groupId, String filter) {
        // Example: token 5 goes with a request, the user picks another group (token 6), and the
        // late answer carrying 5 is rejected. A changed group id or filter rejects it as well.
        return requestCounter.get() == requestId && currentGroupId == groupId && Objects.equals(currentFilter, filter);
    }

    /**
     * Acts only when emptyStateVisible is set: hides the message and shows the grid.
     */
    public final void hideEmptyState() {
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

    /**
     * True when key is null, no active key is set, or the two are equal.
     */
    public final boolean matchesActiveCategory(String key) {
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
        // Code 3 updates the watched mark whatever the result code.
        if (requestCode == 3) {
            if (data != null && data.hasExtra("filmId") && data.hasExtra("isWatched")) {
                int filmId = data.getIntExtra("filmId", -1);
                boolean watched = data.getBooleanExtra("isWatched", false);
                if (filmId != -1) {
                    setFilmWatched(filmId, watched);
                }
            }
            handled = true;
        } else if (resultCode == -1 && data != null) {
            if (requestCode == 1) {
                int serieId = data.getIntExtra("serieId", -1);
                boolean favorite = data.getBooleanExtra("isFavorite", false);
                if (serieId != -1) {
                    if (currentCategory != null && currentCategory.equals("Favoris") && !favorite) {
                        showFavorites();
                    }
                    handled = true;
                }
            } else if (requestCode == 2) {
                int filmId = data.getIntExtra("filmId", -1);
                boolean favorite = data.getBooleanExtra("isFavorite", false);
                if (filmId != -1) {
                    if (data.hasExtra("isWatched")) {
                        setFilmWatched(filmId, data.getBooleanExtra("isWatched", false));
                    }
                    if (currentCategory != null && currentCategory.equals("Favoris") && !favorite) {
                        showFavorites();
                    }
                    handled = true;
                }
            }
        } else if (requestCode == 1 || requestCode == 2) {
            handled = true;
        }
        // Code 4 reloads by profile id and, on OK, by user id followed by a full refresh; focus
        // returns to the profile container.
        if (requestCode == 4) {
            long profileId = countsStore.getProfileId();
            if (profileId != -1L) {
                loadInBackground(profileId);
            }
            if (resultCode == -1) {
                loadInBackground(countsStore.getUserId());
                refreshContent();
            }
            drawerReturnFocusView = profileContainer;
            handled = true;
        }
        // When the opened item cannot be focused again, focus goes to drawerReturnFocusView or the
        // grid 200 ms later.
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
        if (integratedMenuOpen) {
            closeIntegratedMenu(new FilmsUiTask2(this, 15));
            return;
        }
        if (OverlayManager.isShowing()) {
            OverlayManager.dismiss();
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            focusFirstMenuItem();
            drawerLayout.closeDrawers();
        } else {
            if (consumeBackPress()) {
                return;
            }
            // Double appui sur retour en moins de 600 ms pour quitter
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastBackPressTime < 600L) {
                finishAffinity();
            } else {
                lastBackPressTime = currentTimeMillis;
                Toast.makeText(this, getString(com.oscar.flix.R.string.toast_press_again_to_exit), Toast.LENGTH_SHORT).show();
            }
        }
    }


    // ================= DRAWER =================


    // ================= ADAPTER =================


    // ================= DETAIL PANEL =================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: database and session, the grid and group list, the detail
        // views, the integrated group menu, the static side menu, search and sort, then observers
        // and receivers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.films_screen);

        // Records this screen as the last one shown; a failure here is ignored.
        try {
            SharedPreferences prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
            prefs.edit().putString("last_screen", "films").apply();
        } catch (Exception ignored) {}

        Intent intent = getIntent();
        // A network flag in the intent is copied into AppState; otherwise the shared AppState
        // value is used.
        if (intent != null && intent.hasExtra("networkConnected")) {
            isNetworkConnected = intent.getBooleanExtra("networkConnected", true);
            AppState.networkConnected = isNetworkConnected;
        } else {
            isNetworkConnected = AppState.networkConnected;
        }

        database = AppDatabase.getInstance(this);
        groupDao = database.groupDao();
        groupVisibilityDao = database.groupVisibilityDao();
        // Four worker threads for database and network loads.
        executor = Executors.newFixedThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());

        countsStore = SessionManager2.getInstance(this);
        userDao = database.userDao();
        filmAdapter = new k2(database, 2);

        // Started early so the group picker cache fills while the rest is set up.
        refreshGroupCounts();

        recyclerView2 = findViewById(R.id.rvFilmThumbnails);
        drawerLayout = findViewById(R.id.drawer_layout);

        recyclerView = findViewById(R.id.recyclerViewGroups);
        if (recyclerView != null) {
            StickyFocusLinearLayoutManager linearLayoutManager = new StickyFocusLinearLayoutManager();
            linearLayoutManager.setInitialPrefetchItemCount(4);
            linearLayoutManager.setFocusAnchorRatio(0.5f);
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        searchView = findViewById(R.id.searchView);

        btnSort = findViewById(R.id.btnSort);

        viewModeContainer = findViewById(R.id.viewModeContainer);
        viewModeButton = findViewById(R.id.btnViewMode);

        // The view-mode toggle starts hidden and disabled; updateViewModeToggleVisibility enables
        // it for the all group.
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

        // These bindings pair fields with other-named views: genreView holds the release date,
        // durationView the genres and directorView the duration; bindFilmDetails and
        // bindSerieDetails rely on this pairing.
        genreView = findViewById(R.id.tvFilmReleaseDate);
        durationView = findViewById(R.id.tvFilmGenres);
        directorView = findViewById(R.id.tvFilmDuration);
        directorText = findViewById(R.id.tvFilmDirector);
        castText = findViewById(R.id.tvFilmCast);
        ratingBar = findViewById(R.id.tvFilmNote);
        noteValueText = findViewById(R.id.tvFilmNoteValue);

        // The position label shows an initialising text until the first count is written.
        if (categoryPositionText == null)
            categoryPositionText = findViewById(R.id.tvCategoryPosition);
        if(categoryPositionText!=null) {
            categoryPositionText.setVisibility(View.VISIBLE);
            categoryPositionText.setTextSize(14);
            categoryPositionText.setTextColor(ContextCompat.getColor(this,android.R.color.white));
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
            setupFilmRecyclerView();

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

            // Integrated group menu buttons, switch playlist and manage custom groups, each get
            // click, focus and key handling and explicit D-pad neighbours.
            if (integratedFilmsMenuRoot != null) {
                integratedFilmsMenuRecyclerView = integratedFilmsMenuRoot.findViewById(R.id.integrated_films_menu_recycler_view);
                integratedFilmsMenuTitle = integratedFilmsMenuRoot.findViewById(R.id.integrated_films_menu_title);
                integratedFilmsSwitchPlaylistButton = integratedFilmsMenuRoot.findViewById(R.id.group_action_switch_playlist);
                manageGroupsButton = integratedFilmsMenuRoot.findViewById(R.id.group_action_manage_custom_groups);
                activePlaylistLabel = integratedFilmsMenuRoot.findViewById(R.id.active_playlist_label);
                customGroupsLabel = integratedFilmsMenuRoot.findViewById(R.id.custom_groups_label);

                if (integratedFilmsSwitchPlaylistButton != null) {
                    integratedFilmsSwitchPlaylistButton.setOnClickListener(new FilmsClickListener(this, 0));
                    integratedFilmsSwitchPlaylistButton.setOnFocusChangeListener(new FilmsFocusListener(this,0));
                    integratedFilmsSwitchPlaylistButton.setNextFocusRightId(R.id.group_action_manage_custom_groups);
                    integratedFilmsSwitchPlaylistButton.setNextFocusLeftId(R.id.menuFilmsClickable);
                    integratedFilmsSwitchPlaylistButton.setNextFocusDownId(R.id.integrated_films_menu_recycler_view);

                    integratedFilmsSwitchPlaylistButton.setOnKeyListener(new KeyListener2(this, 0));
                }

                if (manageGroupsButton != null) {
                    manageGroupsButton.setOnClickListener(new FilmsClickListener(this, 1));
                    manageGroupsButton.setOnFocusChangeListener(new FilmsFocusListener(this,1));
                    manageGroupsButton.setNextFocusLeftId(R.id.group_action_switch_playlist);
                    manageGroupsButton.setNextFocusDownId(R.id.integrated_films_menu_recycler_view);
                    manageGroupsButton.setOnKeyListener(new KeyListener2(this, 1));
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
                manageGroupsButton = null;
                activePlaylistLabel = null;
                customGroupsLabel = null;
            }

            // 250 dp in pixels, the start value of every details-panel collapse.
            detailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250,getResources().getDisplayMetrics());

            // Both drawer buttons follow show_drawer_buttons, shown by default; onResume applies
            // it again.
            boolean showButtons = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                    .getBoolean(PREF_SHOW_DRAWER_BUTTONS, true);

            int visibility = showButtons? View.VISIBLE : View.GONE;
            if (integratedFilmsSwitchPlaylistButton != null) integratedFilmsSwitchPlaylistButton.setVisibility(visibility);
            if (manageGroupsButton != null) manageGroupsButton.setVisibility(visibility);
        }

        setupFilmRecyclerView();

        View staticMenu = findViewById(R.id.static_menu);
        layout_parent = staticMenu;
        leftPanel = staticMenu;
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

                // Reordering happens only when all three exist and are not already channels,
                // films, series in that order. Example: films at 1, channels at 2 and series at 3
                // are moved to just after the profile entry in the right order.
                boolean badOrder = iChaines < 0 || iFilms < 0 || iSeries < 0 || !(iChaines < iFilms && iFilms < iSeries);
                if (badOrder) {
                    // Detach
                    View[] trio = new View[]{chaines, films, series};
                    for (View v : trio) {
                        ViewParent p = v.getParent();
                        if (p instanceof ViewGroup) {
                            ((ViewGroup) p).removeView(v);
                        }
                    }
                    // Insert after profile clickable
                    View profileClickable = staticGroup.findViewById(R.id.menuProfileClickable);
                    int insertIndex = 0;
                    if (profileClickable != null) {
                        int p = staticGroup.indexOfChild(profileClickable);
                        if (p >= 0) insertIndex = p + 1;
                    }
                    for (int i = 0; i < trio.length; i++) {
                        int idx = Math.min(insertIndex + i, staticGroup.getChildCount());
                        staticGroup.addView(trio[i], idx);
                    }
                }
            }
        }

        // Label order matches menuItems and indicatorViews below, index by index.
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

        // The profile entry has no indicator, hence the null first slot.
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

        // Difference between the expanded and collapsed menu widths.
        deltaWidth = drawerWidthPx - collapsedMenuWidth;
        // ================= FOCUS MENU =================

        for (View item : menuItems) {
            if (item != null) {
                item.setFocusable(true);
                item.setFocusableInTouchMode(true);
            }
        }
        configureMenuFocusOrder();

        // A one-element array lets the focus listener keep and change one expanded state shared by
        // all entries.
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

        // Each click kind selects the action of its menu entry.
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
        // Native query handling is off; the search view acts as a button whose click and icon open
        // the app's own search.
        searchView.setOnSuggestionListener(null);
        searchView.setOnSearchClickListener(new FilmsClickListener(this, 12));

// loupe
        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        if (searchIcon != null) {
            searchIcon.setFocusable(true);
            searchIcon.setFocusableInTouchMode(true);

            searchIcon.setImageTintList(
                    ContextCompat.getColorStateList(this, R.color.icon_selector)
            );

            searchIcon.setOnClickListener(new FilmsClickListener(this, 13));

            searchIcon.setOnFocusChangeListener(
                    new FocusChangeListener(this, searchIcon,4)
            );

            searchIcon.setOnKeyListener(new KeyListener2(this, 4));
        }

        searchView.setOnClickListener(new FilmsClickListener(this, 14));

        // The sort button gets its own key and click kinds.
        btnSort = (ImageButton) findViewById(R.id.btnSort);

        btnSort.setOnKeyListener(new KeyListener2(this, 3));

        btnSort.setOnClickListener(new FilmsClickListener(this, 10));

        // focusRequested starts true, so the menu opens expanded; isAnimatingOut is raised only
        // around applyMenuWidth.
        if(focusRequested) {
            isAnimatingOut = true;
            applyMenuWidth();
            isAnimatingOut = false;
            menuExpanded = true;
        }

        logFocusState("onCreate:afterSetup");

        String initialType = null;
        if (intent != null && intent.hasExtra("initialContentType")) {
            initialType = intent.getStringExtra("initialContentType");
        }
        // Without an intent type, the stored last type sets contentType.
        if (initialType == null) {
            SharedPreferences prefs = getSharedPreferences("WaveIPTVPrefs", MODE_PRIVATE);
            initialType = readPreference(prefs, PREF_LAST_CONTENT_TYPE);
        }
        if (initialType != null) {
            contentType = initialType;
            hasContentType = true;
        }

        // Focus starts on the menu entry for the content type.
        focusContentView();

        setFilterVisible(false);

        getIntent().getBundleExtra("preloadedData");

        // LiveData observers are tied to this activity's lifecycle and stop when it is destroyed.
        FavoriteRepository.getInstance(this).favorites
                .observe(this, new LiveDataObserver3(this, 0));

        FavoriteRepository.getInstance(this).updates
                .observe(this, new LiveDataObserver3(this, 1));

        ((LiveData) ImageCacheLoader.getInstance().images).observe(this, new LiveDataObserver3(this, 3)
        );

        ((LiveData) ImageCacheLoader.getInstance().loadingState).observe(this, new LiveDataObserver3(this, 4)
        );

        updateClearButton();

        // groupCounts gets two observers, kind 6 here and kind 2 further down.
        countsStore.groupCounts.observe(
                this,
                new LiveDataObserver3(this, 6)
        );

        LocalBroadcastManager broadcaster =
                LocalBroadcastManager.getInstance(this);
        broadcaster.registerReceiver(
                groupVisibilityReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED")
        );

        LocalBroadcastManager broadcaster2 =
                LocalBroadcastManager.getInstance(this);
        broadcaster2.registerReceiver(
                contentWatchedReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED")
        );

        if (groupNameReceiver == null) {
            groupNameReceiver = new FilmsReceiver(this, 3);

        }
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        groupNameReceiver,
                        new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED")
                );

        groupOrderReceiver = new FilmsReceiver(this, 4);

        // The order receiver is registered on the context, not through LocalBroadcastManager, and
        // exported, so broadcasts from outside the app reach it; the others stay local.
        registerReceiver(
                groupOrderReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED"), RECEIVER_EXPORTED
        );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        groupsUpdatedReceiver,
                        new IntentFilter("com.albevo.wave_iptv.ACTION_GROUPS_UPDATED")
                );

        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(new FilmsDrawerListener(this, 1));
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

        try {
            // If the view model cannot be obtained, updateViewModel stays null, which skips the
            // update checks below and in onResume.
            updateViewModel = new ViewModelProvider(this).get(UpdateViewModel.class);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ActivityCallbackRunnable(this, handler, 9));
        } catch (Exception e) {
            updateViewModel = null;
        }

        // If an update finished since the last one seen, groups and counts reload once and its
        // completion time is remembered.
        if (updateViewModel != null) {

            UpdateState holder =
                    updateViewModel.progressState.getValue();

            if (holder != null && !holder.isUpdating &&
                    holder.completedAt > 0L &&
                    holder.completedAt > lastCompletedTime) {

                loadGroupData();

                lastCompletedTime = holder.completedAt;
            }
        }
    }



    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        if (subscriptions != null) {
            subscriptions.clear();
        }

        // shutdown lets queued tasks finish; backgroundExecutor at the end uses shutdownNow, which
        // interrupts the running task.
        if (executor != null) {
            executor.shutdown();
        }

        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
        }
        uiHandler.removeCallbacksAndMessages(null);

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(groupVisibilityReceiver);
        } catch (IllegalArgumentException ignored) {}
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(contentWatchedReceiver);
        } catch (IllegalArgumentException ignored) {}
        try {
            unregisterReceiver(groupsUpdatedReceiver);
        } catch (IllegalArgumentException ignored) {}

        if (adapter != null) {
            try {
                adapter.unregisterAdapterDataObserver(adapterObserver);
            } catch (IllegalStateException ignored) {
            }
        }

        if (groupNameReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(groupNameReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (groupOrderReceiver != null) {
            try {
                unregisterReceiver(groupOrderReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }

        Boolean isCurrentlyProcessing = null;

        if (updateViewModel != null) {
            try {
                UpdateState currentState = updateViewModel.progressState.getValue();
                isCurrentlyProcessing = currentState != null ? currentState.isUpdating : false;
            } catch (Exception e) {
                isCurrentlyProcessing = false;
            }
        }

        if (database != null) {
            // Keep the database flag while an update is still running
            if (isCurrentlyProcessing != null && isCurrentlyProcessing) {
            } else {
                SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("db_in_use_by_ui", false);
                editor.apply();
            }

            database = null;
        }

        if (groupPickerPopup != null) {
            groupPickerPopup.dismiss();
            groupPickerPopup = null;
        }
        backgroundExecutor.shutdownNow();
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            detailPanel = v;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right from the group list closes the drawer and focuses the grid.
                if (drawerLayout.isDrawerOpen(GravityCompat.START) && recyclerView.hasFocus()) {
                    drawerLayout.closeDrawers();
                    requestListFocus();
                    return true;
                }

                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        // Right on these menu entries opens the drawer, and menuFocusRequested
                        // tells requestListFocus to reuse focusedIndex later; profile, favourites
                        // and history are not in the list.
                        int[] menuIds = {
                                R.id.menuFilmsClickable,
                                R.id.menuSeriesClickable,
                                R.id.menuChainesClickable,
                                R.id.menuSearchClickable,
                                R.id.menuSettingsClickable,
                        };

                        for (int id : menuIds) {
                            if (currentFocus.getId() == id) {
                                menuFocusRequested = true;
                                drawerLayout.openDrawer(GravityCompat.START);
                                return true;
                            }
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                    if (drawerReturnFocusView != null) {
                        drawerReturnFocusView.requestFocus();
                    }
                    return true;
                }

                if (recyclerView2 != null && recyclerView2.hasFocus()) {
                    View focusedChild = recyclerView2.getFocusedChild();
                    if (focusedChild != null) {
                        lastFocusedPosition = recyclerView2.getChildAdapterPosition(focusedChild);
                        RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
                        if (layoutManager instanceof GridLayoutManager && lastFocusedPosition != -1) {
                            // Example: six columns, position 12 gives 12 % 6 = 0, the first
                            // column.
                            int columns = ((GridLayoutManager) layoutManager).getSpanCount();
                            // From the first column, move focus back to the side menu
                            if (columns > 0 && lastFocusedPosition % columns == 0) {
                                View menuIcon = findContentMenuIcon();
                                if (menuIcon != null) {
                                    menuIcon.requestFocus();
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_BACK:
                // A repeated Back, as when the key is held, opens the exit dialog at once.
                if (event.getRepeatCount() >= 1) {
                    showExitDialog();
                    return true;
                } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    animateMenuVisibility(false, menuLabels, null);
                    drawerLayout.closeDrawers();
                    return true;
                } else {
                    if (requestContentFocus()) {
                        return true;
                    }
                }
                break;


            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null && currentFocus.getId() == R.id.recyclerViewGroups) {
                    drawerLayout.closeDrawers();
                    return true;
                }

                // Center or Enter on the search icon opens the global search.
                if (currentFocus == searchView.findViewById(R.id.search_button)) {
                    openGlobalSearch();
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Navigation basique vers la ligne suivante dans la grille
                if (!gridMode && recyclerView2.hasFocus() && recyclerView2.getLayoutManager() instanceof GridLayoutManager) {
                    View focusedChild = recyclerView2.getFocusedChild();
                    if (focusedChild != null) {
                        int pos = recyclerView2.getChildAdapterPosition(focusedChild);
                        GridLayoutManager glm = gridLayoutManager;
                        // Six columns are assumed when the layout manager field is null; a next
                        // row not laid out falls through to the default handling.
                        int columns = glm != null ? glm.getSpanCount() : 6;
                        int nextPos = pos + columns;
                        if (nextPos < adapter.items.size()) {
                            View nextView = recyclerView2.getLayoutManager().findViewByPosition(nextPos);
                            if (nextView != null) {
                                nextView.requestFocus();
                                return true;
                            }
                        }
                    }
                }
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Drops the group, watched-content and group name/order receivers that onResume registers. */
    private void unregisterGroupReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupVisibilityReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentWatchedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupsUpdatedReceiver);
        if (groupNameReceiver != null) {
            try {
                LocalBroadcastManager
                        .getInstance(this)
                        .unregisterReceiver(groupNameReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (groupOrderReceiver != null) {
            // Context receivers throw IllegalArgumentException when not registered, so these calls
            // are guarded.
            try {
                unregisterReceiver(groupOrderReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (groupPickerPopup != null) {
            groupPickerPopup.dismiss();
            groupPickerPopup = null;
        }

        View focused = recyclerView2.getFocusedChild();
        if (focused != null) {
            lastFocusedPosition = recyclerView2.getChildAdapterPosition(focused);
        } else {
            lastFocusedPosition = RecyclerView.NO_POSITION;
        }
        // onResume restores focus once when this is set.
        resumeFocusPending = true;

        unregisterGroupReceivers();

        SharedPreferences prefs = getSharedPreferences("WaveIPTVPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (currentGroupName != null && contentType != null) {
            migratePreferenceKey(editor, "lastGroup", currentGroupName);
            migratePreferenceKey(editor, "lastContentType", contentType);
        }

        RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            firstVisiblePosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            if (firstVisiblePosition != -1) {
                // Key example: "lastFirstVisiblePosition_films_Action"; unlike the group keys it
                // is not scoped to the user.
                editor.putInt("lastFirstVisiblePosition_" + contentType + "_" + currentGroupName, firstVisiblePosition);
            }
        }

        editor.apply();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            openedGroupManagement = false;
            if (restoredSelection != null) selectedGroupName = restoredSelection;
            refreshContent();
        }

        SharedPreferences menuPrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        boolean showProfileInMenu = menuPrefs.getBoolean("show_profile_in_menu", true);

        if (profileContainer != null) {
            // INVISIBLE keeps the profile entry's space, so the rest of the menu does not shift.
            profileContainer.setVisibility(showProfileInMenu ? View.VISIBLE : View.INVISIBLE);

            configureMenuFocusOrder();
        }

        SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        boolean showDrawerButtons = prefs.getBoolean("show_drawer_buttons", true);

        int visibility = showDrawerButtons ? View.VISIBLE : View.GONE;

        View currentFocus = getCurrentFocus();
        // Taken before the buttons are hidden, since a hidden button loses focus.
        boolean hadFocusOnFilterOrManage = !showDrawerButtons && (currentFocus == filterButton || currentFocus == manageGroupsButton);

        if (filterButton != null) {
            filterButton.setVisibility(visibility);
        }
        if (manageGroupsButton != null) {
            manageGroupsButton.setVisibility(visibility);
        }

        if (!showDrawerButtons) {
            if (activePlaylistLabel != null) {
                activePlaylistLabel.setVisibility(View.GONE);
            }
            if (customGroupsLabel != null) {
                customGroupsLabel.setVisibility(View.GONE);
            }
        }


        if (hadFocusOnFilterOrManage && animationsEnabled) {
            scrollToSelectedItem();
        }

        final SharedPreferences sp = getApplicationContext().getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        showWatchedBadge = sp.getBoolean("watched_movies_badge_enabled", false);
        if (adapter != null && adapter.watchedBadgeEnabled != showWatchedBadge) {
            adapter.watchedBadgeEnabled = showWatchedBadge;
            adapter.notifyDataSetChanged();
        }
        if (categoryAdapter != null) {
            categoryAdapter.setWatchedBadgeEnabled(showWatchedBadge);
        }

        refreshGroupCounts();

        if (updateViewModel != null) {
            UpdateState currentState = updateViewModel.progressState.getValue();

            // Reloads only if an update finished after the last one seen.
            if (currentState != null && !currentState.isUpdating && currentState.completedAt > 0L) {
                if (currentState.completedAt > lastCompletedTime) {
                    loadGroupData();
                    lastCompletedTime = currentState.completedAt;
                }
            }
        }

        mainHandler.post(new GroupLoader(this, 0));

        // Registrations left from onCreate are dropped first, so each receiver is registered once.
        unregisterGroupReceivers();

        LocalBroadcastManager.getInstance(this).registerReceiver(groupVisibilityReceiver, new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(groupsUpdatedReceiver, new IntentFilter("com.albevo.wave_iptv.ACTION_GROUPS_UPDATED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(contentWatchedReceiver, new IntentFilter("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED"));
        if (groupNameReceiver == null) {
            groupNameReceiver = new FilmsReceiver(this, 1);
        }
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        groupNameReceiver,
                        new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED"));
        if (groupOrderReceiver == null) {
            groupOrderReceiver = new FilmsReceiver(
                    this,
                    2
            );
        }
        registerReceiver(
                groupOrderReceiver,
                new IntentFilter("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED"),
                Context.RECEIVER_EXPORTED);


        // allGroupEnabled is a one-shot request to reload the content on resume.
        if (allGroupEnabled) {
            loadFilmsContent();
            allGroupEnabled = false;
        }

        if (resumeFocusPending) {
            resumeFocusPending = false;
            restoreFocus();
        }

        updateClearButton();
        updateViewModeToggleVisibility();

        // The content is refreshed either way; with pending ids the last title transition is also
        // replayed.
        if (!PendingIds.takePending().isEmpty()) {
            refreshContent();
            if (animationsEnabled && lastFocusKey != null && !lastFocusKey.isEmpty()) {
                startTitleTransition(lastFocusKey);
            }
        } else {
            refreshContent();
        }
    }

    /**
     * Hides the eight static-menu labels at once, without animation.
     */
    public final void hideMenuTexts() {

        TextView tvMenuProfileName = findViewById(R.id.tvMenuProfileName);
        TextView tvMenuFilmsText = findViewById(R.id.tvMenuFilmsText);
        TextView tvMenuSeriesText = findViewById(R.id.tvMenuSeriesText);
        TextView tvMenuChainesText = findViewById(R.id.tvMenuChainesText);
        TextView tvMenuFavorisText = findViewById(R.id.tvMenuFavorisText);
        TextView tvMenuHistoryText = findViewById(R.id.tvMenuHistoryText);
        TextView tvMenuSearchText = findViewById(R.id.tvMenuSearchText);
        TextView tvMenuSettingsText = findViewById(R.id.tvMenuSettingsText);

        if (tvMenuProfileName != null) {
            tvMenuProfileName.setVisibility(View.GONE);
        }

        if (tvMenuFilmsText != null) {
            tvMenuFilmsText.setVisibility(View.GONE);
        }

        if (tvMenuSeriesText != null) {
            tvMenuSeriesText.setVisibility(View.GONE);
        }

        if (tvMenuChainesText != null) {
            tvMenuChainesText.setVisibility(View.GONE);
        }
        if (tvMenuFavorisText != null) {
            tvMenuFavorisText.setVisibility(View.GONE);
        }

        if (tvMenuHistoryText != null) {
            tvMenuHistoryText.setVisibility(View.GONE);
        }

        if (tvMenuSearchText != null) {
            tvMenuSearchText.setVisibility(View.GONE);
        }

        if (tvMenuSettingsText != null) {
            tvMenuSettingsText.setVisibility(View.GONE);
        }
    }

    /**
     * True when the all group of films or series is shown outside favourites and history, which is
     * when the grouped view applies. The argument is a type and is normalized first.
     */
    public final boolean isVodGroupVisible(String groupName) {
        String name = normalizeTypeKey(groupName);
        return isAllGroup(currentGroupId) &&
                ("films".equalsIgnoreCase(name) || "series".equalsIgnoreCase(name)) &&
                !favoritesMode &&
                !historyMode;
    }

    /**
     * Fades all eight labels from 1 to 0 over 50 ms, then hands onEnd to the end listener.
     */
    public final void fadeOutMenu(Runnable onEnd) {

        TextView tvMenuProfileName = findViewById(R.id.tvMenuProfileName);
        TextView tvMenuFilmsText = findViewById(R.id.tvMenuFilmsText);
        TextView tvMenuSeriesText = findViewById(R.id.tvMenuSeriesText);
        TextView tvMenuChainesText = findViewById(R.id.tvMenuChainesText);
        TextView tvMenuFavorisText = findViewById(R.id.tvMenuFavorisText);
        TextView tvMenuHistoryText = findViewById(R.id.tvMenuHistoryText);

        TextView tvMenuSearchText = findViewById(R.id.tvMenuSearchText);

        TextView tvMenuSettingsText = findViewById(R.id.tvMenuSettingsText);

        final TextView[] allTextViews = {tvMenuProfileName, tvMenuFilmsText, tvMenuSeriesText, tvMenuChainesText, tvMenuFavorisText, tvMenuHistoryText, tvMenuSearchText, tvMenuSettingsText};
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeAnimator.setDuration(50L);
        fadeAnimator.setInterpolator(new AccelerateInterpolator());

        fadeAnimator.addUpdateListener(new AlphaUpdateListener(allTextViews, 1));

        fadeAnimator.addListener(new FilmsHolderCallback(allTextViews, onEnd, false, 1));

        fadeAnimator.start();
    }

    /**
     * Confirmation dialog for clearing history: cancel dismisses it, confirm runs
     * FilterOptionClickListener 0 with the dialog.
     */
    public final void showClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AudioOffsetDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_clear_history, null);
        builder.setView(dialogView);

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        AlertDialog dialog = builder.create();

        btnCancel.setOnClickListener(new DialogDismissListener4(dialog, 3));

        btnConfirm.setOnClickListener(new FilterOptionClickListener(this, dialog, 0));

        dialog.show();
    }

    /**
     * Clears the content cache and countsPreloaded, so loadGroupData really reloads instead of
     * only rebinding, then runs the content refresh task on the pool, made anew as one thread if
     * it was shut down.
     */
    public final void refreshContent() {
        cache.clear();
        countsPreloaded = false;

        loadGroupData();

        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }

        executor.execute(new FilmsUiTask2(this, 16));
    }

    /**
     * Shows the empty message for the favourites filter and hides the grid; an unknown filter
     * value keeps the previous text.
     */
    public final void showEmptyFavorites() {

        if (favoritesFilter.equals("all")) {
            emptyMessageText.setText(getString(R.string.btn_aucun_favori_trouve));
        } else if (favoritesFilter.equals("films")) {
            emptyMessageText.setText(getString(R.string.btn_aucun_film_favori_trouve));
        } else if (favoritesFilter.equals("series")) {
            emptyMessageText.setText(getString(R.string.btn_aucune_serie_favorite_trouvee));
        }

        emptyMessageText.setVisibility(View.VISIBLE);
        recyclerView2.setVisibility(View.GONE);
    }

    /**
     * The all group exists only for films and series, and only when "vod_all_group_enabled" is on,
     * which it is not by default.
     */
    public final boolean isVodAllGroupEnabled(String name) {
        return ("films".equalsIgnoreCase(name) || "series".equalsIgnoreCase(name))
                && getSharedPreferences("IPTVPrefs", MODE_PRIVATE).getBoolean("vod_all_group_enabled", false);
    }

    /**
     * Picks the empty message from the group name: favourites, history by type, no name (offline
     * or no content), offline, or the group name in the format. It also unlocks the group and
     * hides the grid.
     */
    public final void showEmptyMessage(String message) {
        groupLocked = false;
        String realMessage = null;
        if ("Favoris".equals(message)) {
            realMessage = getString(R.string.btn_vous_navez_pas_de_favoris);
        } else if ("Historique de lecture".equals(message)) {
            if ("series".equals(contentType)) {
                realMessage = getString(R.string.btn_vous_navez_pas_encore_regarde_de_serie);
            } else if ("films".equals(contentType)) {
                realMessage = getString(R.string.btn_vous_navez_pas_encore_regarde_de_film);
            } else {
                realMessage = getString(R.string.text_votre_historique_de_lecture);
            }
        } else if (message == null) {
            if (!isNetworkConnected) {
                realMessage = getString(R.string.btn_vous_netes_pas_connecte_a_internet);
            } else {
                realMessage = getString(R.string.text_aucun_contenu_disponible);
            }
        } else if (!isNetworkConnected) {
            realMessage = getString(R.string.btn_vous_netes_pas_connecte_a_internet);
        } else {
            realMessage = getString(R.string.btn_aucun_contenu_dans_le_groupe_format, message);
        }
        emptyMessageText.setText(realMessage);
        emptyMessageText.setVisibility(View.VISIBLE);
        if (recyclerView2 != null) {
            recyclerView2.setVisibility(View.GONE);
        }
    }

    /**
     * Dims the details panel to 0.65 over 120 ms and back over 180 ms, attaching after to the
     * fade-out. A panel that is missing, detached or not yet laid out skips the animation: after
     * runs at once and alpha returns to 1.
     */
    public final void pulseDetailsThen(Runnable after) {
        View details = findViewById(R.id.rlSelectedFilmDetails);
        if (details == null || !details.isAttachedToWindow() || details.getWidth() == 0 || details.getHeight() == 0) {
            after.run();
            if (details != null) details.setAlpha(1f);
            return;
        }
        // A running pulse is cancelled, so quick focus changes restart it instead of stacking.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        details.animate().cancel();

        // A hardware layer keeps the alpha change cheap; the end listener receives the panel.
        details.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        details.setAlpha(1f);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(details, View.ALPHA, 1f, 0.65f);
        fadeOut.setDuration(120);
        fadeOut.setInterpolator(decelerateInterpolator);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(details, View.ALPHA, 0.65f, 1f);
        fadeIn.setDuration(180);
        fadeIn.setInterpolator(decelerateInterpolator);

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeOut, fadeIn);
        fadeOut.addListener(new AnimationEndAction(after, 1));

        animatorSet.addListener(new FilmsHolderCallback(this, details, 3));
        animatorSet.start();
    }

    // True when the given value differs from the stored baseline id or time
    public final boolean isChangedSince(Long current, long groupId) {
        // Example: baselineId 12 and baselineTime 500: (500, 12) gives false, (500, 13) or (600,
        // 12) give true, and a null current always gives false.
        return current != null && (groupId != baselineId || !current.equals(baselineTime));
    }

    /**
     * Exits at once when "exit_without_confirmation" is on, which is its default. Otherwise builds
     * the exit dialog, unless one is already showing, and focuses confirm.
     */
    public final void showExitDialog() {
        boolean exitWithoutConfirmation = false;
        try {
            SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
            exitWithoutConfirmation = prefs.getBoolean("exit_without_confirmation", true);
        } catch (Exception e) {
        }

        if (exitWithoutConfirmation) {
            if (exitDialog != null && exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            finishAffinity();
            return;
        }

        if (exitDialog != null && exitDialog.isShowing()) {
            return; // already visible
        }

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_exit_app, null);

        TextView tvExitTitle = dialogView.findViewById(R.id.tvExitTitle);
        TextView tvExitMessage = dialogView.findViewById(R.id.tvExitMessage);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setView(dialogView);
        builder.setCancelable(true);

        exitDialog = builder.create();

        if (btnCancel != null) {
            btnCancel.setOnClickListener(new FilmsClickListener(this, 6));
        }

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(new FilmsClickListener(this, 7));
        }

        exitDialog.show();

        if (btnConfirm != null) {
            btnConfirm.requestFocus();
        }
    }




    /**
     * Hands a new item list to the flat adapter, with the fall-down layout animation when
     * animateLayout is on outside grouped mode. A destroyed or finishing activity ignores the
     * call.
     */
    public final void updateList(@NonNull List items, boolean resetScrollPosition) {
        if (recyclerView2 == null || adapter == null || isDestroyed() || isFinishing()) {
            return;
        }
        
        if (recyclerView2 != null) {
            // IMPORTANT : Annuler toutes les animations en cours AVANT de modifier l'adapter
            cancelRecyclerAnimations();
            
            // Définir l'animation layout seulement si activée ET si on n'est pas en mode grille
            if (animateLayout && !gridMode) {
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
                if (recyclerView2.getLayoutAnimation() != null) {
                    recyclerView2.scheduleLayoutAnimation();
                }
            } catch (Exception e) {
                Log.w("FilmsActivity", "Erreur lors du déclenchement de l'animation layout", e);
                cancelRecyclerAnimations();
            }
        }
        
        // The scroll reset is posted 100 ms later so it runs after the update.
        if (resetScrollPosition) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new FilmsUiTask2(this, 7), 100);
        }
    }


    /**
     * Walks up the parents of view; true when the grid is one of them. The grid itself as the
     * argument gives false.
     */
    public final boolean isInRecyclerView(View view) {
        if (view == null || recyclerView2 == null) return false;
        
        // Remonte la hiérarchie des parents jusqu'à trouver le RecyclerView
        ViewGroup parent = (ViewGroup) view.getParent();
        while (parent != null) {
            if (parent == recyclerView2) {
                return true;
            }
            if (!(parent.getParent() instanceof ViewGroup)) break;
            parent = (ViewGroup) parent.getParent();
        }
        return false;
    }


    /**
     * Filter dialog for favourites: the current favoritesFilter gets the check, the selected
     * background and focus; each option runs its FilterOptionClickListener kind (2 all, 3 films, 4
     * series).
     */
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

    /**
     * Shows or hides the filter container; showFavorites and showHistory show it, applyGroupFilter
     * hides it.
     */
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
        Intent intent = new Intent(this, GlobalSearchActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    
    
    /**
     * groups is shown after FilmsAdapter.filterGroups. The count in the header uses the list
     * as received, so it can be larger than the number of rows shown.
     */
    public final void updateGroups(ArrayList groups, String type, boolean applySavedLocks, long requestToken, @Nullable GroupsLoadedTask onComplete) {
        // With applySavedLocks, a result whose token is not the latest transition stamp is
        // dropped, onComplete included.
        if(applySavedLocks&&lastTransitionTime.get()!=requestToken)return;
        if(recyclerView!=null) {
            preloadGroupCounts();
            // First result: the adapter takes the groups as given.
            if (groupsAdapter == null) {
                groupsAdapter = new FilmsAdapter(this, this, groups, new FilmsLoadCallback(this, 6));
                recyclerView.setAdapter(groupsAdapter);
            } else {
                if (!sameGroups((ArrayList) groupsAdapter.groups, groups)) {
                    ArrayList rawGroups = new ArrayList<>(groups);
                    ArrayList filteredGroups = FilmsAdapter.filterGroups(rawGroups);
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
            // When groups for the shown type change, the current content reloads on the pool.
            if(currentCategory!=null&&contentType!=null&&contentType.equals(type)) {
                executor.execute(new FilmsUiTask2(this, 29));
            }
        }
        int count=groups.size();
        if (emptyDetailText != null) {
            String resName = "groupes_series";
            if (type.equals("films")) {
                resName = "groupes_films";
            }
            // The header string is looked up by name, "groupes_films" or "groupes_series".
            String baseText = getString(getResources().getIdentifier(resName, "string", getPackageName()));
            emptyDetailText.setText(baseText + " (" + count + ")");
        }
        // onComplete also runs when recyclerView is null. It is skipped only by the
        // stale-token return.
        if (onComplete != null) {
            onComplete.run();
        }
    }


    /**
     * Affiche un dialogue de filtre pour l'historique (mêmes options que les favoris)
     */
    public final void showHistoryFilterDialog() {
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
     * Ids of 0 or below are ignored. Every copy of the film in pendingItems, allItems and the
     * category rows is updated, since the same id can appear several times.
     */
    public final void setFilmWatched(int filmId, boolean watched) {
        if (filmId <= 0) return;
        boolean handled = false;
        boolean currentlyWatched = false;
        boolean foundInState = false;

        // Current state: first in pendingItems, then in the category lists
        for (Object item : pendingItems) {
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
            for (PagedListState state : (ArrayList<PagedListState>) allItems) {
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

        // A request to unmark is dropped when the stored copy is already watched, so only marking,
        // or unmarking an unwatched copy, goes on.
        if (!watched && currentlyWatched) {
            return;
        }

        for (Object item : pendingItems) {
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

        for (PagedListState state : (ArrayList<PagedListState>) allItems) {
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

        // Marking watched always reaches the adapters, even when no stored copy changed, so items
        // held only by an adapter are updated too.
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
                            film.watched = watched;
                            changed = true;
                        }
                    }
                }
                if (!changed) {
                    continue;
                }
                // A row with its own presenter adapter updates that adapter; otherwise the whole
                // row is rebound.
                PagingPresenter result = (PagingPresenter) categoryAdapter.presenters.get(state.id);
                if (result != null && result.adapter != null) {
                    result.adapter.setWatched(filmId, watched);
                } else {
                    int index = currentStates.indexOf(state);
                    if (index >= 0) {
                        categoryAdapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    /** Shows the group's content again (a group that is not locked, or was just unlocked). */
    public final void showRecyclerView() {
        groupLocked = false;
        if (emptyMessageText != null) {
            emptyMessageText.setVisibility(View.GONE);
        }
        if (recyclerView2 != null) {
            recyclerView2.setVisibility(View.VISIBLE);
        }
    }

    /** Content type of a group's type: "films" for VOD groups, "series" otherwise. */
    public static String getTypeLabel(String groupType) {
        return "VOD".equals(groupType) ? "films" : "series";
    }

    /**
     * Shows the locked text with the group's display name, hides the grid and clears the details.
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
     * Focuses the flat grid item at position, retrying while it is not laid out. When found, its
     * poster is preloaded at IMMEDIATE priority and the item is selected for the details panel.
     */
    public final void focusItemAt(int position, int retryCount) {
        if (recyclerView2 == null || recyclerView2.getAdapter() != adapter) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View itemView = layoutManager.findViewByPosition(position);

        if (itemView != null) {
            itemView.requestFocus();

            if (position >= 0 && position < adapter.items.size()) {
                Object item = adapter.getItem(position);

                String posterUrl = null;
                if (item instanceof FilmEntity) {
                    posterUrl = ((FilmEntity) item).posterUrl;
                } else if (item instanceof SerieEntity) {
                    posterUrl = ((SerieEntity) item).cover;
                }

                if (posterUrl != null && !posterUrl.isEmpty() && !posterUrl.isEmpty()) {
                    // Précharge l'image en priorité immédiate
                    RequestBuilder request = Glide.with((android.app.Activity) this).load(posterUrl)
                            .apply(defaultImageOptions().diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.IMMEDIATE));
                    request.preload();
                }

                selectItem(item);
            }
            return;
        }

        // A count of 5 or more stops retrying: scrollPending is set, the grid takes focus and
        // FilmsUiTask2 26 runs 120 ms later. Each earlier try scrolls to the position and posts
        // FocusRetryTask with the count after 100 ms.
        if (retryCount >= 5) {
            scrollPending = true;
            ensureListFocus();
            recyclerView2.postDelayed(new FilmsUiTask2(this, 26), 120);
            return;
        }

        recyclerView2.scrollToPosition(position);
        recyclerView2.postDelayed(new FocusRetryTask(position,retryCount, 0, this), 100);
        return;
    }
    
    /**
     * Switches the grid to favourites: indicator shown, history indicator hidden, the flat adapter
     * emptied and attached if another was on the grid, then the load runs on a new one-thread
     * executor handed to FilmsDbTask.
     */
    public final void showFavorites() {
        favoritesMode=true;
        historyMode=false;
        currentCategory = "Favoris";
        contentType = "favoris";
        currentGroupId2 = buildGroupKey(-3, "Favoris", "favoris");

        if (favorisIndicator != null) {
            favorisIndicator.setVisibility(View.VISIBLE);
        }
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }

        setFilterVisible(true);

        if (gridMode) {
            exitGroupMode();
        }

        if (recyclerView2.getAdapter() != adapter) {
            adapter.setItems(new ArrayList<>());
            recyclerView2.setAdapter(adapter);
            adapter.setOnFocusChangeListener(this);
            adapter.itemListener = this;
            adapter.positionListener = this;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        CompletableFuture.runAsync(new FilmsDbTask(this, executor, 2), executor);
    }


    /**
     * Sorts the flat items by sortOption. With a view, the order is ascending only when its switch
     * exists and is checked; without a view it is ascending. Example: ("title", switch checked)
     * sorts by title ascending. A comparator failure leaves the grid as it is.
     */
    public final void sortItems(View view, String sortOption) {
        boolean ascending = true;
        if (view != null) {
            SwitchCompat sortSwitch = view.findViewById(R.id.switchSortOrder);
            if (sortSwitch == null || !sortSwitch.isChecked()) {
                ascending = false;
            }
        }
        // Sans option de tri : tri par date d'ajout, switch ignoré
        final boolean finalAscending = !sortOption.isEmpty() && ascending;
        final String finalSortOption = sortOption.isEmpty() ? "date_ajout" : sortOption;
        Log.d("FilmsActivity", "Début du tri - allMediaItems contient: " + (pendingItems != null ? pendingItems.size() : "null") + " éléments");

        if (pendingItems == null || pendingItems.isEmpty()) return;

        // A copy is sorted, so pendingItems keeps its order. The sorted copy is handed to the UI
        // thread.
        ArrayList sortedItems = new ArrayList(pendingItems);
        boolean isHistory = (!favoritesMode&&(currentCategory != null && currentCategory.equals(getString(R.string.text_historique_de_lecture))));
        try {
            Collections.sort(sortedItems, new MediaItemComparator(this,  finalSortOption,  finalAscending));
            runOnUiThread(new FilmsUpdateTask(this, sortedItems, 0));
        } catch (Exception e) {
        }
    }

    /** Title shown for a film or series: its title, else its name; null for other items. */
    public static String extractTitle(Object item) {
        if (item instanceof FilmEntity) {
            FilmEntity film = (FilmEntity) item;
            return film.title != null ? film.title : film.name;
        }
        if (item instanceof SerieEntity) {
            SerieEntity serie = (SerieEntity) item;
            return serie.title != null ? serie.title : serie.name;
        }
        return null;
    }

    /** True while the session has an active playlist. */
    public final boolean hasValidPlaylist(long groupId) {
        return countsStore != null && countsStore.getPlaylistId() != -1L;
    }

    /** Back first leaves the grouped view; true when it did. */
    public final boolean consumeBackPress() {
        if (!gridMode) {
            return false;
        }
        exitGroupMode();
        return true;
    }

    /** Closes the integrated groups menu of the drawer, then runs the follow-up step. */
    public final void closeIntegratedMenu(Runnable after) {
        integratedMenuOpen = false;
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        // after runs right away, while the drawer may still be closing.
        if (after != null) {
            after.run();
        }
    }
}
