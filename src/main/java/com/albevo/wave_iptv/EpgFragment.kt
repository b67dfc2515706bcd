/*
 * Drives a TV programme guide: it picks a channel group or Favourites, loads that group's channels
 * and their programmes for a day from the local database, and opens a chosen programme live or as
 * catch-up. A group click first passes a lock check. openGroup then records the choice, and
 * loadGroup reads channels and programmes on an IO coroutine, caches them under a (playlist,
 * group, day) key and hands them to showGroupData on the main thread. showGroupData drops results
 * for a group that is no longer selected. Favourites use the fixed id FAVORITES_GROUP_ID on the
 * same path. The inherited `state` switches the guide between loading, content and error, and many
 * small methods only forward to these loaders and to a few focus helpers.
 */
package com.albevo.wave_iptv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.GuideState
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.GroupCacheStore
import app.session.SessionManager2
import fa.ChannelCache
import app.ui.ChannelGroupAdapter
import app.ui.ChannelSchedule
import app.ui.LoadingState
import app.ui.ContentState
import app.ui.EpgAdapter2
import app.ui.EpgKeyListener
import app.ui.EpgListener2
import app.ui.ErrorState
import app.ui.GroupCountCache
import app.ui.InitialGroupLoader
import app.ui.LoadState
import app.ui.LockedMessage
import app.ui.ProgramEntry
import app.ui.SimpleChannel
import app.ui.ToggleFavoriteAction
import app.ui.applyChannelGroups
import com.albevo.wave_iptv.entity.GroupEntity
import com.oscar.flix.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import androidx.leanback.widget.k2

/**
 * Live TV home: the programme guide of the selected group (or Favourites) for the selected day,
 * with the group list beside it, now/next details of the focused programme and the way into the
 * live player.
 */
class EpgFragment : ProgramGuideFragment<ProgramEntry>(), EpgListener2 {

    companion object {
        /**
         * Every Log call in this class uses this tag.
         */
        const val TAG = "com.albevo.wave_iptv.EpgFragment"
        /** Stored group id that stands for the Favourites group. */
        const val FAVORITES_GROUP_ID = -999L

        /**
         * A static field shared by all instances and by Java callers; it starts at -1.
         */
        @JvmField var lastStreamIndex: Int = -1

        /**
         * SimpleDateFormat keeps mutable parse state and must not be shared between threads. The
         * ThreadLocal gives each thread, IO coroutine threads included, its own formatter.
         */
        private val xmltvFormat = ThreadLocal.withInitial {
            // Output is fourteen digits from year down to second, a space and the offset, which is
            // always +0000 because the zone is UTC.
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        /**
         * Lets Java code map a LoadState onto the fragment's guide state.
         */
        @JvmStatic
        fun applyLoadState(fragment: EpgFragment, state: LoadState) = fragment.applyLoadState(state)

        /**
         * Matches both the fixed Favourites id and this instance's favoritesGroupId, which starts
         * equal to it; a null group never counts as Favourites.
         */
        @JvmStatic
        fun isFavoriteEntity(fragment: EpgFragment, group: GroupEntity?): Boolean =
            group != null && (group.id == FAVORITES_GROUP_ID || group.id == fragment.favoritesGroupId)

        @JvmStatic
        fun isViewInside(view: View?, container: View?): Boolean {
            // With a null view or container there is nothing to compare, so containment is false.
            if (view == null || container == null) return false
            // The walk starts at the view itself, so a view counts as inside itself.
            var current: View? = view
            while (current != null) {
                if (current === container) return true
                // The loop ends at the first parent that is not a View, such as the view root, and
                // then returns false.
                current = current.parent as? View
            }
            return false
        }

        /**
         * hasFocus is true when the container itself or any of its descendants holds focus.
         */
        @JvmStatic
        fun hasFocusInside(container: View?): Boolean = container != null && container.hasFocus()

        /**
         * Returns the view only while it is on screen and focusable, so callers can chain several
         * candidates with ?:.
         */
        @JvmStatic
        fun asFocusable(view: View?): View? = view?.takeIf { it.isShown && it.isFocusable }

        @JvmStatic
        fun describeView(view: View?): String {
            if (view == null) return "null"
            // The resource name is looked up only for views that have an id. An id with no
            // resource entry, such as one generated at runtime, makes the lookup throw, and the
            // raw number is shown instead.
            val name = try { if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "no-id" } catch (e: Exception) { "id=${view.id}" }
            // The result looks like "TextView(title)", or "TextView(no-id)" when the view has no
            // id.
            return view.javaClass.simpleName + "(" + name + ")"
        }

        /**
         * Candidates are tried in argument order, and null ones are skipped by asFocusable; the
         * result is null when none is shown and focusable.
         */
        @JvmStatic
        fun findHeaderFocusTarget(vararg candidates: View?): View? = candidates.firstOrNull { asFocusable(it) != null }

        /**
         * 0 is the value that collapseStaticMenu stores in staticMenuState.
         */
        @JvmStatic
        fun isCollapsed(state: Int): Boolean = state == 0

        /** Groups of one type ("LIVE", "VOD", ...) of the playlist, in stored order. */
        @JvmStatic
        fun loadGroupEntities(fragment: EpgFragment, userId: Long, playlistId: Long, type: String): List<GroupEntity> =
            fragment.database.groupDao().listByPlaylistType(playlistId, type) ?: emptyList()

        /**
         * True only for the exact (playlist, group, day) key. A different day of the same group is
         * a miss.
         */
        @JvmStatic
        fun findCachedSchedule(fragment: EpgFragment, playlistId: Long, groupId: Long, date: LocalDate): Boolean =
            fragment.findCachedEpg(playlistId, groupId, date) != null

        /** Loads a group's channels and programmes into the cache without showing them. */
        @JvmStatic
        fun preloadEpgForGroup(fragment: EpgFragment, playlistId: Long, groupId: Long, date: LocalDate) {
            // Performs the same reads and cache write as loadGroup, but on the caller's thread and
            // without touching the selection, the state or the views.
            val channels = fragment.loadChannelsFromDatabase(fragment.sessionManager.getActiveUserId(), playlistId, groupId)
            val programs = fragment.loadProgramsFor(playlistId, channels, date)
            // The write takes the map's lock because IO coroutines write the cache while the main
            // thread reads it.
            synchronized(fragment.epgCache) { fragment.epgCache[Triple(playlistId, groupId, date)] = channels to programs }
        }

        @JvmStatic
        fun restoreFocus(fragment: EpgFragment, recyclerView: RecyclerView, channelId: String?, position: Int) {
            // The channel id wins when it is in the current list; otherwise the given position is
            // used. Example: id found at 5 gives 5; id absent with position 2 gives 2; id absent
            // with -1 does nothing.
            val index = channelId?.let { fragment.programManager.indexOfChannel(it) }?.takeIf { it >= 0 } ?: position
            if (index < 0) return
            // Scrolling first makes the list lay out the target row.
            recyclerView.scrollToPosition(index)
            // The focus request is posted so that it runs after the layout from the scroll, when a
            // view holder for the position can exist; if none is bound by then, no focus is
            // requested.
            recyclerView.post { recyclerView.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
        }

        /**
         * openEntry and openFullscreen both call openProgram, so each one opens catch-up or live
         * in the same way.
         */
        @JvmStatic
        fun openEntry(fragment: EpgFragment, entry: ProgramEntry, url: String?) = fragment.openProgram(entry, url)

        @JvmStatic
        fun openFullscreen(fragment: EpgFragment, entry: ProgramEntry, url: String?) = fragment.openProgram(entry, url)

        /**
         * Formats epoch milliseconds as a UTC XMLTV-style timestamp with the calling thread's
         * formatter; loadProgramsFor uses these strings as its query bounds.
         */
        fun xmltvTime(millis: Long): String = xmltvFormat.get()!!.format(java.util.Date(millis))
    }

    // ---- services ----
    val database: AppDatabase by lazy { AppDatabase.getInstance(requireContext().applicationContext) }
    /**
     * These services are created on first access from the application context. The fragment must
     * be attached at that moment, or requireContext throws.
     */
    val sessionManager: SessionManager2 by lazy { SessionManager2.getInstance(requireContext().applicationContext) }
    val groupVisibilityDao by lazy { database.groupVisibilityDao() }
    val headerLayoutManager: Lazy<Any?> = lazy { null }

    // ---- handlers and timing ----
    @JvmField val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Posts to the main looper, as uiHandler and focusHandler2 do; onDestroyView empties all three
     * queues.
     */
    @JvmField val backgroundHandler = Handler(Looper.getMainLooper())
    @JvmField val focusHandler2 = Handler(Looper.getMainLooper())
    @JvmField var autoRefreshEnabled = true
    /**
     * Thirty minutes, kept as milliseconds.
     */
    @JvmField var cacheExpiryMillis = TimeUnit.MINUTES.toMillis(30)
    /**
     * refreshIfNeeded reloads the selected group once more than this five-minute span has passed
     * since lastLoadTime.
     */
    @JvmField var cacheTtlMillis = TimeUnit.MINUTES.toMillis(5)
    @JvmField var defaultDurationMillis = 400L
    /**
     * While this is 0, the time since it is always larger than cacheTtlMillis, so refreshIfNeeded
     * reloads.
     */
    @JvmField var lastLoadTime = 0L
    /**
     * Set by updateLastActivityTime.
     */
    @JvmField var lastPlaybackTime = 0L
    /**
     * Set by refreshGridPrograms each time the grid rows are rebuilt.
     */
    @JvmField var lastRefreshMillis = 0L
    @JvmField var cacheTimestamp = 0L
    @JvmField var lastDayOffset = 0
    @JvmField var pendingRunnable: Runnable? = null
    @JvmField var pendingScrollRunnable: Runnable? = null
    /**
     * Holds one job per group id. loadGroup cancels the earlier job of the same group before it
     * starts a new one, while loads of other groups keep running.
     */
    val epgLoadJobs = HashMap<Any, Job>()
    /**
     * The key is (playlist id, group id, day). The value is the channel list plus that day's
     * programmes keyed by channel id string, as loadProgramsFor builds them. Every access locks
     * the map itself.
     */
    val epgCache = HashMap<Triple<Long, Long, LocalDate>, Pair<List<ChaineTVEntity>, Map<String, List<EPGEntity>>>>()
    @JvmField var epgLoadCounter = false

    // ---- selection ----
    @JvmField var selectedGroupId = -1L
    /**
     * The name of the open group: its custom name if set, else its original name; for Favourites,
     * the localized favourites string.
     */
    @JvmField var currentFilter: String? = null
    @JvmField var customContext = false
    /**
     * True while Favourites is shown. showGroupData uses it to accept Favourites results and to
     * pick the empty-list message, and onDateSelected uses it to reload Favourites for a new day.
     */
    @JvmField var favoritesActive = false
    @JvmField var favoritesActive2 = false
    @JvmField var favoritesRequested = false
    @JvmField var favoritesGroupSelected = false
    /**
     * Starts at the fixed Favourites id; isFavoriteEntity and onGroupClick(Long) test against both
     * values.
     */
    @JvmField var favoritesGroupId = FAVORITES_GROUP_ID
    @JvmField var defaultChannelId = FAVORITES_GROUP_ID
    @JvmField var navigationTargetId: Any? = null
    @JvmField var requestedGroupId: Long? = null
    /**
     * selectedDate and displayedDate are set together with the inherited currentDate by
     * showGroupData and onDateSelected.
     */
    @JvmField var selectedDate: LocalDate = LocalDate.now()
    @JvmField var displayedDate: LocalDate = LocalDate.now()
    @JvmField var currentDate2: LocalDate? = null
    @JvmField var pendingFocusIndex: Int? = null
    @JvmField var errorCode: Int? = null
    @JvmField var offsetMinutes: Int? = null
    @JvmField var selectedChannelIndex = 0
    @JvmField var selectedIndex2 = 0
    @JvmField var focusedPosition = -1
    @JvmField var retryCount = -1
    @JvmField var gridFocusRetries = 0
    /**
     * EPG shows the programme guide and GRID shows the channel tile grid; updateGridView,
     * applyViewMode and getActiveContentView switch on this value.
     */
    @JvmField var viewMode = EpgAdapter2.EPG
    /**
     * 0 means collapsed, as isCollapsed tests; collapseStaticMenu resets it to 0.
     */
    @JvmField var staticMenuState = 0
    @JvmField var resumeState: Any? = null
    /**
     * The channel id that getDefaultChannelPositionOrNull, matchesChannelQuery and focusChannel
     * look for; setNowPlaying and syncPlayingChannelFromCache assign it.
     */
    @JvmField var channelId: String? = null
    @JvmField var currentStreamUrl2: String? = null
    @JvmField var selectedEntry: ProgramEntry? = null
    /**
     * The last programme passed to onProgramSelected; updateProgressBars and confirmSelection read
     * it.
     */
    @JvmField var currentChannel: ProgramEntry? = null
    @JvmField var currentProgram: ProgramEntry? = null
    @JvmField var currentProgram2: ProgramEntry? = null
    @JvmField var cachedStreamId: Long? = null
    @JvmField var cachedSearchQuery: Long? = null
    @JvmField var cachedStartTime: Long? = null
    @JvmField var cachedEndTime: Long? = null
    /**
     * Released and cleared by stopPreview.
     */
    @JvmField var player: ExoPlayer? = null
    @JvmField var favoriteMode = false
    /**
     * A snapshot of the manager's channels, refilled after each shown load and by
     * refreshChannelIds.
     */
    val channels = ArrayList<SimpleChannel>()
    /**
     * Reads the manager's list on every access, unlike the channels snapshot.
     */
    val currentChannels: List<SimpleChannel> get() = programManager.channels
    val items: List<SimpleChannel> get() = channels
    val channelGroups2 = ArrayList<GroupEntity>()
    /**
     * schedule is captured once, when the fragment is constructed, while guideManager and
     * guideHorizontalController read programManager again on every access.
     */
    @JvmField
    val schedule: ChannelSchedule = programManager
    val guideManager: ChannelSchedule get() = programManager
    val guideHorizontalController: ChannelSchedule get() = programManager
    /**
     * Calls requireGridView on every access, so it throws when no grid is available.
     */
    val guideVerticalController: ProgramGuideGridView get() = requireGridView()
    val epgDate: LocalDate get() = currentDate
    val currentState: GuideState get() = state
    /**
     * Both reading and writing go straight to the inherited state.
     */
    var sessionState: GuideState
        get() = state
        set(value) { state = value }

    // ---- flags ----
    @JvmField var isLoading = false
    @JvmField var isEpgLoading = false
    @JvmField var isError = false
    @JvmField var isPaused = false
    @JvmField var isSilentLoading = false
    @JvmField var isInitializingTimeBar = false
    @JvmField var isFocusPending = false
    @JvmField var isMenuVisible = false
    @JvmField var groupLoading = false
    /**
     * Kept in step with onRequestChildFocus: true while a child of the guide holds focus.
     */
    @JvmField var hasFocus = false
    @JvmField var focusOrderSet = false
    @JvmField var focusRestoreNeeded = false
    @JvmField var focusRestorePending = false
    @JvmField var focusRestored = false
    @JvmField var gridFocusPending = false
    @JvmField var gridRefreshPending = false
    @JvmField var gridSynced = false
    @JvmField var groupFocusPending = false
    @JvmField var integratedMenuFocus = false
    @JvmField var channelChangePending = false
    @JvmField var channelsLoaded = false
    @JvmField var catchupResolved = false
    @JvmField var dateSet = false
    @JvmField var detailsShown = false
    @JvmField var drawerOpen = false
    @JvmField var drawerSyncPending = false
    @JvmField var editMode = false
    /**
     * Set once a load has been shown; canReuseExistingData requires it.
     */
    @JvmField var epgDataLoaded = false
    @JvmField var lockPromptShown = false
    @JvmField var channelsLoading = false

    // ---- views ----
    @JvmField var integratedMenuContainer: View? = null
    /**
     * focusCurrentGroup prefers this list over recyclerViewChannelGroups when both exist.
     */
    @JvmField var categoryRecyclerView: RecyclerView? = null
    /**
     * lateinit: assigned in onViewCreated; any read before that throws.
     */
    lateinit var recyclerViewChannelGroups: RecyclerView
    /**
     * The channel tile grid shown in GRID mode.
     */
    @JvmField var recyclerView: RecyclerView? = null
    @JvmField var channelsMenuItem: View? = null
    @JvmField var actionButton: View? = null
    @JvmField var popupAnchor: View? = null
    /**
     * A one-shot focus target: setPendingScrollTarget sets it and restorePendingMenuFocus uses it
     * once.
     */
    @JvmField var pendingFocusView: View? = null
    @JvmField var channelPopup: android.widget.PopupWindow? = null
    @JvmField var progressBar: ProgressBar? = null
    @JvmField var progressText: TextView? = null
    /**
     * Falls back to the root view; requireView throws when the fragment has no view.
     */
    val channelList: View get() = recyclerView ?: requireView()
    /**
     * Looked up on every access, and null once the view is gone.
     */
    val epgGridView: RecyclerView? get() = view?.findViewById(R.id.programguide_grid)
    /**
     * Builds a new indicator object on each access while the view exists.
     */
    val currentTimeIndicator: TimeIndicator? get() = if (view != null) TimeIndicator() else null
    @JvmField var drawerLayout: DrawerLayout? = null

    // ---- adapters ----
    @JvmField var channelGroupAdapter: ChannelGroupAdapter? = null
    @JvmField var groupAdapter: ChannelGroupAdapter? = null
    val categoryAdapter: ChannelGroupAdapter? get() = groupAdapter
    val epgGroupAdapter: ChannelGroupAdapter? get() = groupAdapter
    /**
     * Prefers channelGroupAdapter when both adapters are set.
     */
    val groupListAdapter: ChannelGroupAdapter? get() = channelGroupAdapter ?: groupAdapter
    val channelAdapter: RecyclerView.Adapter<*>? get() = recyclerView?.adapter
    /**
     * Null when the guide grid is missing or its adapter is not a GridAdapter.
     */
    val gridAdapter: app.ui.GridAdapter? get() = epgGridView?.adapter as? app.ui.GridAdapter

    /**
     * Forwards each time tick to the inherited updateTimeIndicator.
     */
    inner class TimeIndicator {
        fun updateTime(nowMillis: Long) = updateTimeIndicator(nowMillis)
    }

    // ================= lifecycle =================

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // All view fields are assigned before super.onViewCreated runs at the end of this method,
        // so the base class's view setup runs with them in place.
        integratedMenuContainer = view.findViewById(R.id.epg_integrated_menu)
        categoryRecyclerView = view.findViewById(R.id.epg_category_list)
        recyclerViewChannelGroups = view.findViewById(R.id.epg_group_list)
        recyclerView = view.findViewById(R.id.epg_channel_grid)
        channelsMenuItem = view.findViewById(R.id.epg_menu_channels)
        actionButton = view.findViewById(R.id.epg_action_button)
        progressBar = view.findViewById(R.id.epg_detail_progress)
        progressText = view.findViewById(R.id.epg_detail_progress_text)
        // The host activity's drawer, which may be absent; getDrawerLayout looks it up again on
        // demand.
        drawerLayout = activity?.findViewById(R.id.drawer_layout)
        recyclerViewChannelGroups.layoutManager = LinearLayoutManager(requireContext())
        categoryRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        // Four columns of channel tiles, with an adapter bound to this fragment.
        recyclerView?.layoutManager = GridLayoutManager(requireContext(), 4)
        recyclerView?.adapter = app.ui.LiveChannelGridAdapter(this)
        actionButton?.setOnClickListener { switchToFavoritesOrLive() }
        // The tabs share EpgClickListener and differ by kind number: 0 for the time tab, 1 for
        // Favourites and 3 for profiles. switchToFavoritesOrLive reuses kind 1.
        view.findViewById<View>(R.id.epg_tab_time)?.setOnClickListener(app.ui.EpgClickListener(0, this))
        view.findViewById<View>(R.id.epg_tab_favorites)?.setOnClickListener(app.ui.EpgClickListener(1, this))
        // While Favourites is on, this tab leaves it for the first group; otherwise it toggles the
        // group menu.
        view.findViewById<View>(R.id.epg_tab_all)?.setOnClickListener { if (favoritesActive) switchToFavoritesOrLive() else showIntegratedMenu(!isMenuVisible) }
        view.findViewById<View>(R.id.epg_menu_films)?.setOnClickListener { app.ui.FilmsGroupOpener(this, null)() }
        view.findViewById<View>(R.id.epg_menu_profiles)?.setOnClickListener(app.ui.EpgClickListener(3, this))
        // Registered each time the view is created and unregistered in onDestroyView, so there is
        // one registration per view lifetime.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(updateReceiver, IntentFilter("com.albevo.wave_iptv.UPDATE_COMPLETE"))
        super.onViewCreated(view, savedInstanceState)
    }

    /** An update or import that ends shows the new groups, with the counts read again (UpdateService dropped the cached ones). */
    private val updateReceiver = object : BroadcastReceiver() {
        // The isAdded check drops broadcasts that arrive after the fragment has left its activity.
        override fun onReceive(context: Context, intent: Intent) {
            if (!isAdded) return
            // With groupAdapter cleared, refreshGroupCountsSmoothly does nothing until a new
            // adapter is set; the groups are then read again through the same loader as the first
            // load.
            groupAdapter = null
            reloadChannelGroups()
        }
    }

    override fun onResume() {
        super.onResume()
        // Writes "epg" under last_screen in IPTVPrefs each time the guide becomes visible.
        context?.getSharedPreferences("IPTVPrefs", 0)?.edit()?.putString("last_screen", "epg")?.apply()
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver)
        // Dropping pending posts keeps delayed retries, focus requests and filter refreshes from
        // running against a destroyed view.
        uiHandler.removeCallbacksAndMessages(null)
        focusHandler2.removeCallbacksAndMessages(null)
        backgroundHandler.removeCallbacksAndMessages(null)
        // Releases any preview player along with the view.
        stopPreview()
        super.onDestroyView()
    }

    /** First load: the session's visible live groups, then the saved group or Favourites. */
    override fun loadSchedules() {
        // The loading state is shown before the asynchronous load starts.
        state = LoadingState.INSTANCE
        // ChannelCache notifies its LiveData on a session change, which only the main thread may do.
        ChannelCache.setActiveSession(sessionManager.getActiveUserId(), sessionManager.getActivePlaylistId())
        // The coroutine belongs to the view's lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { InitialGroupLoader(this@EpgFragment).invoke(this) }
    }

    /**
     * Both error reports show the same generic fetch message.
     */
    fun reportMissingSession() {
        state = ErrorState(getString(R.string.programguide_error_fetching_content))
    }

    fun reportLoadError() {
        state = ErrorState(getString(R.string.programguide_error_fetching_content))
    }

    /**
     * Null when channelId is null or is not among the current channels.
     */
    override fun getDefaultChannelPositionOrNull(): Int? = programManager.channels.indexOfFirst { it.id == channelId }.takeIf { it >= 0 }

    // ================= groups =================

    /**
     * A locked group asks for the parental PIN first, as in the films home (cancelling shows it
     * locked); one that only took the focus (prompt false) stays closed with a hint. An answer that
     * comes after another group was chosen is dropped.
     */
    fun onGroupClick(group: GroupEntity, prompt: Boolean = true) {
        // The store maps each user and playlist scope to the group ids already opened there; a
        // group in that set opens at once, with no lock check.
        val store = GroupCacheStore.getInstance(requireContext())
        val userId = sessionManager.getActiveUserId()
        val playlistId = sessionManager.getActivePlaylistId()
        val opened = (store.groupIdsByScope as Map<*, *>)[GroupCacheStore.scopeKey(userId, playlistId)] as Set<*>?
        if (opened?.contains(group.id) == true) return openGroup(group)
        // A snapshot of the selection: if the user picks another group while the lock answer is
        // pending, the answer is ignored.
        val before = selectedGroupId
        store.addGroup(userId, playlistId, group.id) { locked ->
            if (!isAdded || selectedGroupId != before) return@addGroup
            if (!locked) openGroup(group)
            else if (!prompt) app.ui.EpgFragmentCallback2(4, this).invoke()
            else com.bumptech.glide.ParentalPinDialogs.askForPin(requireActivity(), userId, getString(R.string.dialog_unlock_group_title, groupDisplayName(group)),
                getString(R.string.dialog_unlock_group_message), getString(R.string.dialog_unlock_group_button),
                { store.save(userId, playlistId, group.id); openGroup(group) },
                app.customgroups.MultiActionClickListener(androidx.fragment.app.g_2(6, this, null, group, app.ui.EpgFragmentCallback2(4, this)), 6), null)
        }
    }

    /**
     * Leaves Favourites, records the group's name and custom flag, saves the choice in the session
     * and in ChannelCache, highlights it in both adapters, then loads it for the current day.
     */
    private fun openGroup(group: GroupEntity) {
        favoritesActive = false
        favoritesActive2 = false
        selectedGroupId = group.id
        currentFilter = group.customName ?: group.originalName
        customContext = group.isCustom
        // Stores false, so isLastEpgFavorites reports that Favourites was not the last choice.
        saveLastIsFavorites(false)
        val playlistId = sessionManager.getActivePlaylistId()
        sessionManager.saveSelectedGroupId(playlistId, group.id)
        ChannelCache.setLastSelectedGroupId(group.id)
        channelGroupAdapter?.selectGroupById(group.id)
        groupAdapter?.selectGroupById(group.id)
        loadGroup(group.id, currentDate)
    }

    fun onGroupClick(groupId: Long, prompt: Boolean = true) {
        // Either Favourites id skips the lock check and loads the favourite channels.
        if (groupId == FAVORITES_GROUP_ID || groupId == favoritesGroupId) {
            loadFavoriteChannels(currentDate, true)
            return
        }
        // Looks in the menu's group list first, then in the adapter's list.
        val group = channelGroups2.find { it.id == groupId } ?: groupAdapter?.groups?.find { it.id == groupId }
        // An id found in neither list is still loaded, but without the lock check and without
        // openGroup's bookkeeping.
        if (group != null) onGroupClick(group, prompt) else {
            selectedGroupId = groupId
            loadGroup(groupId, currentDate)
        }
    }

    /**
     * Only records the requested id; nothing is loaded.
     */
    fun onSelectionChanged(group: GroupEntity, reason: Int) {
        setRequestedGroupId(group.id)
    }

    fun onCategorySelectionChanged() {}

    /**
     * A selection from the category list calls with prompt false, so a locked group shows a hint
     * instead of the PIN dialog.
     */
    fun onCategorySelectedByClick(groupId: Long) = onGroupClick(groupId, false)

    fun onGroupClicked(group: GroupEntity) = onGroupClick(group)

    fun onGroupLongClicked(group: GroupEntity) {}

    fun centerFamilyLockedGroup() = focusCurrentGroup()

    /**
     * Runs the normal group click path, lock check included.
     */
    suspend fun loadGroupPrograms(group: GroupEntity, fromDay: Long, toDay: Long, categoryId: Long) = onGroupClick(group)

    fun setRequestedGroupId(groupId: Long?) { requestedGroupId = groupId }

    fun updateCustomGroupFlag(groupId: Long, group: GroupEntity?) {
        // Takes the given group's flag first, then the flag from the menu list, and defaults to
        // false.
        customContext = group?.isCustom ?: channelGroups2.find { it.id == groupId }?.isCustom ?: false
    }

    /**
     * Example: token 5, groupId 7 and selection 5 give true, so the result for 7 is stale; a null
     * token always gives false.
     */
    fun isGroupChanged(token: Long?, groupId: Long): Boolean = token != null && token != groupId && selectedGroupId != groupId

    /**
     * Data can be reused only when a load was shown for this group and day and the guide still
     * holds channels.
     */
    fun canReuseExistingData(groupId: Long, date: LocalDate): Boolean =
        epgDataLoaded && groupId == selectedGroupId && date == currentDate && programManager.channels.isNotEmpty()

    /**
     * Example: favorites true gives -999; a selected id 12 present in groups gives 12; otherwise
     * the first group's id, or -1 when the list is empty.
     */
    fun resolveGroupId(groups: List<GroupEntity>, favorites: Boolean): Long = when {
        favorites -> FAVORITES_GROUP_ID
        selectedGroupId != -1L && groups.any { it.id == selectedGroupId } -> selectedGroupId
        else -> groups.firstOrNull()?.id ?: -1L
    }

    fun hasAvailableSlots(favoriteCount: Int): Boolean = shouldShowFavoritesGroup(favoriteCount)

    /**
     * The Favourites group is shown only when there is at least one favourite; hasAvailableSlots
     * applies the same rule.
     */
    fun shouldShowFavoritesGroup(favoriteCount: Int): Boolean = favoriteCount > 0

    fun createFavoritesGroup(playlistId: Long): GroupEntity = buildFavoritesGroup(playlistId)

    /**
     * A synthetic group with the fixed id, localized names and type LIVE, so it can sit in the
     * list beside the live groups.
     */
    fun buildFavoritesGroup(playlistId: Long): GroupEntity = GroupEntity().apply {
        id = FAVORITES_GROUP_ID
        this.playlistId = playlistId
        originalName = getString(R.string.favoris)
        customName = getString(R.string.favoris)
        type = "LIVE"
    }

    /**
     * requireContext throws when the fragment is detached, whereas saveLastIsFavorites skips the
     * write.
     */
    fun isLastEpgFavorites(): Boolean =
        requireContext().getSharedPreferences("IPTVPrefs", 0).getBoolean("last_epg_is_favorites", false)

    fun saveLastIsFavorites(value: Boolean) {
        context?.getSharedPreferences("IPTVPrefs", 0)?.edit()?.putBoolean("last_epg_is_favorites", value)?.apply()
    }

    /**
     * Empty when both names are null.
     */
    fun groupDisplayName(group: GroupEntity): String = group.customName ?: group.originalName ?: ""

    /**
     * A null unlocked id never matches.
     */
    fun isGroupUnlocked(unlockedGroupId: Long?, groupId: Long): Boolean = unlockedGroupId == groupId

    fun reloadChannelGroups() {
        // Same loader as loadSchedules, but it neither sets the loading state nor updates
        // ChannelCache's session.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { InitialGroupLoader(this@EpgFragment).invoke(this) }
    }

    fun refreshGroupCountsSmoothly() {
        // The adapter is captured once, so the counts go to it even if groupAdapter is replaced
        // while they are being read.
        val adapter = groupAdapter ?: return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val counts = HashMap<Long, Int>()
            val playlistId = sessionManager.getActivePlaylistId()
            for (group in adapter.groups) {
                // Favourites are counted as resolved favourite channels, custom groups by member
                // entries and other groups by channel rows; a failing channel count becomes 0.
                counts[group.id] = if (group.id == FAVORITES_GROUP_ID) favoriteChannels(playlistId).size
                else if (group.isCustom) database.customGroupEntryDao().countMembers(group.id)
                else try { database.channelDao().countByGroup(playlistId, group.id) } catch (e: Exception) { 0 }
            }
            // The Favourites count is also stored in GroupCountCache.
            counts[FAVORITES_GROUP_ID]?.let { GroupCountCache.putCount(it, FAVORITES_GROUP_ID) }
            // Applied on the main thread, and only while the fragment is still attached.
            withContext(Dispatchers.Main) { if (isAdded) adapter.updateCounts(counts) }
        }
    }

    fun updateGroupMenuItems(playlistId: Long, groupId: Long, groups: List<GroupEntity>) {
        // Replaces the menu's group list and then highlights groupId in the menu adapter.
        channelGroups2.clear()
        channelGroups2.addAll(groups)
        channelGroupAdapter?.updateGroups(groups)
        channelGroupAdapter?.selectGroupById(groupId)
    }

    fun showGroupMenuError(groupId: Long) = showMessage(ErrorState(getString(R.string.programguide_error_fetching_content)))

    fun scheduleDayFilterRefresh() {
        // Posted so the filter updates after the current work finishes; skipped if the fragment
        // has been detached by then.
        uiHandler.post { if (isAdded) updatePartOfDayFilter() }
    }

    fun requestGroupListFocus() = focusCurrentGroup()

    fun focusCurrentGroup() {
        // Position 0 is used when the list has no ChannelGroupAdapter or the adapter gives no
        // position.
        val list = categoryRecyclerView ?: recyclerViewChannelGroups
        val adapter = list.adapter as? ChannelGroupAdapter
        val position = adapter?.findPosition(selectedGroupId) ?: 0
        list.scrollToPosition(position)
        // Posted after the scroll so the row can be bound; if it is not, the list itself takes the
        // focus.
        list.post { list.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() ?: list.requestFocus() }
    }

    // ================= loading =================

    fun loadChannelsFromDatabase(userId: Long, playlistId: Long, groupId: Long): List<ChaineTVEntity> =
        if (groupId == FAVORITES_GROUP_ID) favoriteChannels(playlistId)
        // A custom group holds the channels the user placed in it (custom_group_entries).
        else if (database.groupDao().findById(groupId)?.isCustom == true) k2(database, 2).getGroupChannels(groupId, userId)
        else database.channelDao().findByGroup(playlistId, groupId) ?: emptyList()

    /**
     * Uses the same lookup as loadChannelsFromDatabase.
     */
    fun fetchChannelsForGroup(userId: Long, playlistId: Long, groupId: Long, group: GroupEntity?): List<ChaineTVEntity> =
        loadChannelsFromDatabase(userId, playlistId, groupId)

    /**
     * Every channel of the playlist; a null result from the DAO becomes an empty list.
     */
    fun loadChannelsFromDb(playlistId: Long, startEpoch: Long, endEpoch: Long): List<ChaineTVEntity> =
        database.channelDao().loadByPlaylist(playlistId) ?: emptyList()

    /** The user's favourite channels of the playlist, most recently added first. */
    private fun favoriteChannels(playlistId: Long): List<ChaineTVEntity> {
        val userId = sessionManager.getActiveUserId()
        // With no favourite list, the result is empty.
        val ids = database.chaineFavoriteDao().getFavoriteIds(userId, playlistId) ?: return emptyList()
        // Each id is narrowed with toInt; ids with no channel row for this user and playlist are
        // dropped, and the order of the ids is kept.
        return ids.mapNotNull { database.channelDao().findById(it.toInt(), userId, playlistId) }
    }

    /** Programmes of the day for each channel, keyed by channel id. */
    fun loadProgramsFor(playlistId: Long, channels: List<ChaineTVEntity>, date: LocalDate): Map<String, List<EPGEntity>> {
        // The day runs from midnight to the next midnight in the guide's zone, written as UTC
        // strings for the query. Example: in a zone one hour ahead of UTC, the day starts at 23:00
        // UTC on the previous date.
        val zone = getZoneId()
        val from = xmltvTime(date.atStartOfDay(zone).toInstant().toEpochMilli())
        val to = xmltvTime(date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
        // Only distinct, non-empty tvg ids are queried; when none are left, no query runs and the
        // map is empty.
        val keys = ArrayList(channels.mapNotNull { it.tvgId?.takeIf { key -> key.isNotEmpty() } }.distinct())
        if (keys.isEmpty()) return emptyMap()
        // A null query result counts as no programmes; the rows are then grouped by their channel
        // key.
        val byKey = (database.epgDao().findProgramsForChannels(playlistId, keys, from, to) ?: arrayListOf())
            .groupBy { it.channelKey }
        val result = HashMap<String, List<EPGEntity>>()
        for (channel in channels) {
            // A channel whose tvg id has no programmes gets no entry. Two channels that share a
            // tvg id both get the same list, each under its own channel id string.
            val programs = byKey[channel.tvgId] ?: continue
            result[channel.channelId.toString()] = programs
        }
        return result
    }

    /**
     * Null on a miss; the read takes the map's lock.
     */
    fun findCachedEpg(playlistId: Long, groupId: Long, date: LocalDate): Pair<List<ChaineTVEntity>, Map<String, List<EPGEntity>>>? =
        synchronized(epgCache) { epgCache[Triple(playlistId, groupId, date)] }

    /** Loads a group (or Favourites) for a day on IO and shows it. */
    fun loadGroup(groupId: Long, date: LocalDate) {
        // A detached fragment loads nothing.
        if (!isAdded) return
        val playlistId = sessionManager.getActivePlaylistId()
        val userId = sessionManager.getActiveUserId()
        state = LoadingState.INSTANCE
        // Cancels only the earlier load of this same group.
        epgLoadJobs[groupId]?.cancel()
        epgLoadJobs[groupId] = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val channels = loadChannelsFromDatabase(userId, playlistId, groupId)
                val programs = loadProgramsFor(playlistId, channels, date)
                // Cached before display, so a later lookup finds the data even if showGroupData
                // drops it.
                synchronized(epgCache) { epgCache[Triple(playlistId, groupId, date)] = channels to programs }
                withContext(Dispatchers.Main) { showGroupData(groupId, channels, programs, date) }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e // a newer load of the group replaced this one
                Log.e(TAG, "Erreur lors du chargement du groupe $groupId", e)
                // The error is shown on the main thread, and only while the fragment is attached.
                withContext(Dispatchers.Main) { if (isAdded) state = ErrorState(getString(R.string.programguide_error_fetching_content)) }
            }
        }
    }

    private fun showGroupData(groupId: Long, channels: List<ChaineTVEntity>, programs: Map<String, List<EPGEntity>>, date: LocalDate) {
        // Drops data for a group that is no longer selected, except Favourites data while
        // Favourites is active.
        if (!isAdded || (groupId != selectedGroupId && !(favoritesActive && groupId == FAVORITES_GROUP_ID))) return
        if (channels.isEmpty()) {
            // An empty group shows an error: the no-favourites message in Favourites, the generic
            // fetch message elsewhere.
            state = ErrorState(getString(if (favoritesActive) R.string.text_vous_navez_aucune_chaine_en_favori else R.string.programguide_error_fetching_content))
            return
        }
        currentDate = date
        selectedDate = date
        displayedDate = date
        setData(channels, programs, date)
        // The tile grid is told to rebind after setData changes the guide's channels.
        recyclerView?.adapter?.notifyDataSetChanged()
        this.channels.clear()
        this.channels.addAll(programManager.channels)
        // ChannelCache gets its own copy of the list.
        ChannelCache.setChannels(ArrayList(channels))
        epgDataLoaded = true
        channelsLoaded = true
        state = ContentState.INSTANCE
        // Only today's guide jumps to the current time.
        if (date == LocalDate.now()) programManager.scrollToTime(System.currentTimeMillis())
    }

    fun loadFavoriteChannels(date: LocalDate, resetPosition: Boolean) {
        // Both Favourites flags are set, and the choice is saved as the last selection and as the
        // session group before the shared loader runs.
        favoritesActive = true
        favoritesActive2 = true
        selectedGroupId = FAVORITES_GROUP_ID
        currentFilter = getString(R.string.favoris)
        saveLastIsFavorites(true)
        sessionManager.saveSelectedGroupId(sessionManager.getActivePlaylistId(), FAVORITES_GROUP_ID)
        groupAdapter?.selectGroupById(FAVORITES_GROUP_ID)
        loadGroup(FAVORITES_GROUP_ID, date)
    }

    private fun switchToFavoritesOrLive() {
        if (favoritesActive) {
            // Picks the first menu group, else the adapter's first group that is not Favourites;
            // with neither, nothing happens.
            val first = channelGroups2.firstOrNull() ?: groupAdapter?.groups?.firstOrNull { it.id != FAVORITES_GROUP_ID }
            if (first != null) onGroupClick(first)
        } else {
            // Favourites are premium: the same gate as the Favourites tab.
            app.ui.EpgClickListener(1, this).onClick(actionButton)
        }
    }

    fun refreshGroupEpg(playlistId: Long, groupId: Long, date: LocalDate) {
        // Removing the entry makes later lookups miss; the group is reloaded only when it is the
        // one on screen.
        synchronized(epgCache) { epgCache.remove(Triple(playlistId, groupId, date)) }
        if (groupId == selectedGroupId) loadGroup(groupId, date)
    }

    suspend fun CachedEpgApplyCoroutine(userId: Long, playlistId: Long, groupId: Long, token: Long?, cached: Pair<List<ChaineTVEntity>, Map<String, List<EPGEntity>>>, date: LocalDate) {
        withContext(Dispatchers.Main) {
            // The silent-loading flag is cleared on the main thread, even when the result is then
            // discarded.
            isSilentLoading = false
            // isGroupChanged drops data whose request token no longer matches the selection.
            if (!isGroupChanged(token, groupId)) showGroupData(groupId, cached.first, cached.second, date)
        }
    }

    suspend fun EpgSilentLoadCoroutine(userId: Long, playlistId: Long, groupId: Long, token: Long?, date: LocalDate) {
        // Same reads as loadGroup, but with no loading state and no error handling; exceptions go
        // to the caller.
        val channels = loadChannelsFromDatabase(userId, playlistId, groupId)
        val programs = loadProgramsFor(playlistId, channels, date)
        synchronized(epgCache) { epgCache[Triple(playlistId, groupId, date)] = channels to programs }
        CachedEpgApplyCoroutine(userId, playlistId, groupId, token, channels to programs, date)
    }

    suspend fun ChannelListUiCoroutine(channels: List<*>, groupId: Long, playlistId: Long, requestTime: Long, day: LocalDate, forceReload: Boolean) {
        if (!isAdded) return
        // Shows the channels with an empty programme map.
        setData(channels, emptyMap<String, List<EPGEntity>>(), day)
        state = ContentState.INSTANCE
    }

    fun ChannelLoadErrorCoroutine(forceReload: Boolean, error: Exception) = showChannelLoadError(forceReload, error)

    fun showChannelLoadError(notify: Boolean, error: Exception) {
        Log.e(TAG, "Channel load failed", error)
        // The exception's message is shown when it has one, otherwise the generic fetch message.
        if (isAdded) state = ErrorState(error.message ?: getString(R.string.programguide_error_fetching_content))
    }

    fun applyChannelsFromCacheForRangeInternal(endEpoch: Long, groupId: Long, date: LocalDate, channels: List<*>, channelsByGroup: Any?, notify: Boolean) {
        setData(channels, emptyMap<String, List<EPGEntity>>(), date)
        state = ContentState.INSTANCE
    }

    /**
     * Reloads the selected group for the given day.
     */
    fun loadProgramsForRange(startEpoch: Long, endEpoch: Long, date: LocalDate, utcOffsetMinutes: Int, viewType: Int) = loadGroup(selectedGroupId, date)

    fun loadProgramsForDate(date: LocalDate) = loadGroup(selectedGroupId, date)

    fun loadChannels(activeOnly: Boolean, categoryId: Long?, dateTime: Long, filterType: Any?) =
        loadGroup(categoryId ?: selectedGroupId, if (dateTime > 0) Instant.ofEpochMilli(dateTime).atZone(getZoneId()).toLocalDate() else currentDate)

    fun loadPrograms(dateTime: Long, activeOnly: Boolean, categoryId: Long?, restoreState: Boolean, sort: Long, showProgress: Boolean, searchQuery: String?) {}

    fun getEpgViewType(): Int = viewMode.ordinal

    fun getUtcOffsetMinutes(): Int = getTimeOffsetMinutes()

    fun refreshContent(force: Boolean) = loadGroup(selectedGroupId, currentDate)

    fun refreshIfNeeded() {
        // Example: with the five-minute TTL, six minutes since lastLoadTime triggers a reload;
        // four minutes does not.
        if (System.currentTimeMillis() - lastLoadTime > cacheTtlMillis) refreshContent(false)
    }

    fun refreshGridPrograms() {
        lastRefreshMillis = System.currentTimeMillis()
        // Records the refresh time, then rebuilds the guide rows.
        gridAdapter?.rebuildRows()
    }

    fun refreshProgramsUI() = refreshGridPrograms()

    fun refreshGuideView() = requireGridView().refreshGuide(null)

    fun refreshChannelIds() {
        channels.clear()
        channels.addAll(programManager.channels)
    }

    fun refreshSessionInfo() {
        selectedGroupId = sessionManager.getSelectedGroupId(sessionManager.getActivePlaylistId())
    }

    fun resetGrid() {
        // Clears the guide to no channels for the current day.
        programManager.updateChannels(emptyList<Any>(), emptyMap<Any, Any>(), currentDate, getZoneId(), true)
    }

    fun retryRenderGuide(attempt: Int) {
        // Traced from attempt 0 with no channels: it retries at 1, 2 and 3, 300 ms apart; attempt
        // 3 rebuilds the rows whether or not channels have arrived.
        if (programManager.channels.isEmpty() && attempt < 3) uiHandler.postDelayed({ retryRenderGuide(attempt + 1) }, 300L)
        else gridAdapter?.rebuildRows()
    }

    fun clearLoadingUiIfContentPresent(reason: String) {
        // Switches only when channels exist and the state is not already content.
        if (programManager.channels.isNotEmpty() && state != ContentState.INSTANCE) {
            Log.d(TAG, "clearLoadingUi: $reason")
            state = ContentState.INSTANCE
        }
    }

    fun applyLoadState(loadState: LoadState) {
        // Each LoadState maps to one guide state; ERROR carries the generic fetch message.
        state = when (loadState) {
            LoadState.LOADING -> LoadingState.INSTANCE
            LoadState.READY -> ContentState.INSTANCE
            LoadState.ERROR -> ErrorState(getString(R.string.programguide_error_fetching_content))
        }
    }

    /**
     * This setter and the five after it each assign state directly, with no other effect.
     */
    fun setGuideState(newState: GuideState) { state = newState }
    fun state(newState: GuideState) { state = newState }
    fun applySession(newState: GuideState) { state = newState }
    fun isPlayerReady(newState: GuideState) { state = newState }
    fun updateUiState(newState: GuideState) { state = newState }
    fun showMessage(message: GuideState) { state = message }

    fun updateEpgData(channels: List<*>, programs: Map<*, *>, date: LocalDate) = setData(channels, programs, date)

    fun logEpgDebug(event: String, details: String) = Log.d(TAG, "[EPG] $event $details")

    fun updateLastActivityTime() { lastPlaybackTime = System.currentTimeMillis() }

    // ================= days and time =================

    public override fun onDateSelected(date: LocalDate) {
        // All three dates are set before the reload.
        currentDate = date
        selectedDate = date
        displayedDate = date
        // With no group selected (-1) and Favourites off, only the dates change.
        if (favoritesActive) loadFavoriteChannels(date, false) else if (selectedGroupId != -1L) loadGroup(selectedGroupId, date)
    }

    // JVM name kept clear of the inherited currentDate setter, which does the same.
    @JvmName("assignCurrentDate")
    fun setCurrentDate(date: LocalDate) { currentDate = date }

    fun selectDate(epochMillis: Long) {
        // Only selectedDate changes; nothing is reloaded.
        selectedDate = Instant.ofEpochMilli(epochMillis).atZone(getZoneId()).toLocalDate()
    }

    fun updateDateHeader(epochMillis: Long, label: String?) = updateDateLabel()

    fun scrollToDate(epochMillis: Long) = programManager.scrollToTime(epochMillis)

    fun scrollToCurrentTime() = programManager.scrollToTime(System.currentTimeMillis())

    fun scrollToStart() {
        requireGridView().scrollToPosition(0)
    }

    fun scrollToSelectedChannel() {
        // Nothing happens when the default channel is not in the list.
        val index = getDefaultChannelPositionOrNull() ?: return
        requireGridView().scrollToPosition(index)
    }

    fun updateDayFilterByOffset(dayIndex: Int) {
        selectedDayIndex = dayIndex
        // dayIndex counts from daysBefore days ago. Example: dayIndex equal to daysBefore is
        // today, and daysBefore + 1 is tomorrow.
        val date = LocalDate.now().plusDays((dayIndex - daysBefore).toLong())
        view?.findViewById<View>(R.id.programguide_day_filter)?.findViewById<TextView>(R.id.programguide_filter_title)?.text =
            getDayFormatter().format(date)
    }

    fun updateDayFilterByDate(date: LocalDate) =
        updateDayFilterByOffset(daysBefore + (date.toEpochDay() - LocalDate.now().toEpochDay()).toInt())

    fun currentPartOfDayIndex(): Int = partOfDayIndex

    fun selectedPartOfDay(): Int = partOfDayIndex

    fun updateTimeOfDayFilterLabel(index: Int) {
        // Index 0 is morning, 1 afternoon and 2 evening; any other index leaves the label as it
        // is.
        val labels = listOf(R.string.programguide_part_of_day_morning, R.string.programguide_part_of_day_afternoon, R.string.programguide_part_of_day_evening)
        val label = labels.getOrNull(index) ?: return
        view?.findViewById<View>(R.id.programguide_time_of_day_filter)?.findViewById<TextView>(R.id.programguide_filter_title)?.setText(label)
    }

    fun resetFilterViews() {
        // The offset daysBefore stands for today.
        updateDayFilterByOffset(daysBefore)
        updateTimeOfDayFilterLabel(partOfDayIndex)
    }

    fun setFilterViewsEnabled(enabled: Boolean) {
        view?.findViewById<View>(R.id.programguide_day_filter)?.isEnabled = enabled
        view?.findViewById<View>(R.id.programguide_time_of_day_filter)?.isEnabled = enabled
    }

    fun isFilterControlFocused(): Boolean {
        // With no focused view, neither filter has focus.
        val focused = activity?.currentFocus ?: return false
        return isViewInside(focused, view?.findViewById(R.id.programguide_day_filter)) ||
            isViewInside(focused, view?.findViewById(R.id.programguide_time_of_day_filter))
    }

    fun formatTimeRange(start: Long, end: Long): String {
        // A 24-hour range in the guide's zone, such as "20:00 - 21:30".
        val formatter = DateTimeFormatter.ofPattern("HH:mm")
        val zone: ZoneId = getZoneId()
        return formatter.format(Instant.ofEpochMilli(start).atZone(zone)) + " - " + formatter.format(Instant.ofEpochMilli(end).atZone(zone))
    }

    fun updateProgressBars() {
        // Nothing happens until a programme has been selected.
        val program = currentChannel ?: return
        updateProgramProgress(program, progressBar, null, progressText)
    }

    fun updateProgramProgress(program: ProgramEntry?, bar: ProgressBar?, container: View?, text: TextView?) {
        // Entries with no programme data hide the progress container.
        if (program == null || program.program == null) {
            container?.visibility = View.GONE
            return
        }
        val now = System.currentTimeMillis()
        val airing = program.isCurrent(now)
        container?.visibility = if (airing) View.VISIBLE else View.GONE
        bar?.max = 100
        // coerceAtLeast(1) prevents division by zero. Example: 15 minutes into a 60-minute
        // programme gives (15 × 100) / 60 = 25.
        bar?.progress = if (airing) ((now - program.startTime) * 100 / program.durationMillis().coerceAtLeast(1)).toInt() else 0
        // Minutes left are truncated: 45.9 minutes remaining shows 45. A programme not on air
        // shows its time range instead.
        text?.text = if (airing) getString(R.string.epg_minutes_left, ((program.endTime - now) / 60000).toInt()) else formatTimeRange(program.startTime, program.endTime)
    }

    // ================= programmes =================

    override fun onProgramSelected(program: ProgramEntry) {
        // The three fields are set before the view check, so they hold even without a view.
        currentChannel = program
        selectedEntry = program
        currentProgram2 = program
        val root = view ?: return
        root.findViewById<TextView>(R.id.programguide_detail_title)?.text = program.title ?: getString(R.string.programguide_unavailable_program)
        root.findViewById<TextView>(R.id.programguide_detail_time)?.text = formatTimeRange(program.startTime, program.endTime)
        // For entries whose programme is not an EPGEntity, the description becomes null, which
        // clears the text.
        root.findViewById<TextView>(R.id.programguide_detail_description)?.text = (program.program as? EPGEntity)?.description
        updateProgramProgress(program, progressBar, null, progressText)
    }

    override fun onProgramClicked(program: ProgramEntry) = openProgram(program, null)

    override fun onSelectionChanged(schedule: ProgramEntry?) {
        if (schedule != null) onProgramSelected(schedule)
    }

    override fun onRequestChildFocus(oldFocus: View?, newFocus: View?) {
        // Tracks whether any child of the guide holds focus.
        hasFocus = newFocus != null
    }

    override fun onProgramItemLongClicked(anchorView: View, channelId: String, program: ProgramEntry): Boolean {
        // A long press toggles the channel's favourite; it returns true to consume the press, or
        // false when the entry has no SimpleChannel.
        val channel = program.channel as? SimpleChannel ?: return false
        popupAnchor = anchorView
        toggleFavorite(channel)
        return true
    }

    /** A past programme with catch-up opens its timeshift URL; anything else opens the channel live. */
    fun openProgram(program: ProgramEntry, url: String?) {
        // Entries without a SimpleChannel open nothing.
        val channel = program.channel as? SimpleChannel ?: return
        val epg = program.program as? EPGEntity
        val now = System.currentTimeMillis()
        // Catch-up belongs to the channel (tv_archive); the import leaves EPGEntity.hasArchive false.
        val catchup = if (epg != null && channel.hasTimeshift && program.endTime <= now) buildTimeshiftUrl(channel, program, null) else null
        val intent = Intent(requireContext(), VideoPlayerActivity_TV::class.java).apply {
            // URL precedence: the catch-up URL, then the given url, then the channel's live URL.
            putExtra("videoUrl", catchup ?: url ?: channel.videoUrl)
            putExtra("channelId", channel.id)
            putExtra("channelName", channel.name.toString())
            putExtra("groupId", selectedGroupId)
            putExtra("isFavorites", favoritesActive)
            // Catch-up bounds are sent only along with a catch-up URL.
            if (catchup != null) {
                putExtra("catchupStart", program.startTime)
                putExtra("catchupEnd", program.endTime)
            }
        }
        // The preview player is released before the player activity starts.
        stopPreview()
        startActivity(intent)
    }

    /**
     * Xtream timeshift URL of a past programme: server/timeshift/user/pass/minutes/start/stream.ts,
     * built from the channel's live URL (server/live/user/pass/stream.ext).
     */
    fun buildTimeshiftUrl(channel: SimpleChannel?, program: ProgramEntry?, continuation: Any?): String? {
        // Null without a channel URL or a programme.
        val live = channel?.videoUrl ?: return null
        val entry = program ?: return null
        // The groups are scheme plus host (port included), user, password and a numeric stream id;
        // an optional live/ segment and the extension are skipped. Any other shape, or a
        // non-numeric id, gives null.
        val match = Regex("^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)(?:\\.\\w+)?$").find(live) ?: return null
        val (server, user, pass, stream) = match.destructured
        // Truncated to whole minutes: 90 minutes 40 seconds gives 90.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(entry.durationMillis())
        // The start time is taken in the guide's zone and written as year-month-day, a colon, then
        // hour-minute.
        val start = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").format(Instant.ofEpochMilli(entry.startTime).atZone(getZoneId()))
        return "$server/timeshift/$user/$pass/$minutes/$start/$stream.ts"
    }

    /**
     * A channel, an entry's channel or any other value's text is parsed; non-numeric text gives
     * null.
     */
    fun extractChannelId(channel: Any?): Int? = when (channel) {
        is SimpleChannel -> channel.id.toIntOrNull()
        is ProgramEntry -> (channel.channel as? SimpleChannel)?.id?.toIntOrNull()
        else -> channel?.toString()?.toIntOrNull()
    }

    /**
     * Null for a position with no channel or a non-numeric id.
     */
    fun getItemId(position: Int): Long? = programManager.channelAt(position)?.id?.toLongOrNull()

    /**
     * False for null or for any id other than the stored channelId.
     */
    fun matchesChannelQuery(channelId: String?): Boolean = channelId != null && channelId == this.channelId

    fun bindPrograms(program: ProgramEntry, bar: ProgressBar, container: View, title: TextView) {
        title.text = program.title ?: getString(R.string.programguide_unavailable_program)
        updateProgramProgress(program, bar, container, null)
    }

    fun setNowPlaying(channelName: String?, reason: String, groupId: Long, playlistId: Long) {
        // Stores the given value as channelId, then repaints the channel backgrounds so the
        // marking follows it.
        channelId = channelName
        gridAdapter?.updateChannelBackgrounds()
    }

    fun syncPlayingChannelFromCache() {
        // Takes the id ChannelCache last recorded, which may be null.
        channelId = ChannelCache.getLastSelectedChannelId()
        gridAdapter?.updateChannelBackgrounds()
    }

    /**
     * Stores the given id as the selected group without loading it.
     */
    fun setSelectedChannelId(groupId: Long) { selectedGroupId = groupId }

    // ================= favourites =================

    fun toggleFavorite(channel: SimpleChannel) {
        val userId = sessionManager.getActiveUserId()
        val playlistId = sessionManager.getActivePlaylistId()
        // A non-numeric channel id does nothing.
        val id = channel.id.toIntOrNull() ?: return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The current favourite state is read on IO and passed, with the ids, to
            // ToggleFavoriteAction.
            val wasFavorite = database.chaineFavoriteDao().isFavorite("CHAINE", id.toString(), userId, playlistId)
            ToggleFavoriteAction(this@EpgFragment, wasFavorite, userId, playlistId, id)
        }
    }

    suspend fun FavoriteActionCoroutine(userId: Long, playlistId: Long, request: app.ui.FavoriteRequest): Boolean? = try {
        // toInt throws for a non-numeric id; the catch below turns that into null.
        val id = request.channelId.toInt()
        val wasFavorite = database.chaineFavoriteDao().isFavorite("CHAINE", id.toString(), userId, playlistId)
        ToggleFavoriteAction(this, wasFavorite, userId, playlistId, id)
        // Reports the new state, the inverse of the state read before the action.
        !wasFavorite
    } catch (e: Exception) {
        Log.e(TAG, "Favori", e)
        null
    }

    suspend fun FavoriteUpdateCoroutine(newIsFavorite: Boolean, userId: Long, playlistId: Long, channelId: Long) {
        withContext(Dispatchers.Main) {
            // On the main thread: a toast for added or removed, then the group counts are
            // refreshed.
            showFavoriteToast(if (newIsFavorite) R.string.toast_favori_ajoute else R.string.toast_favori_retire)
            refreshGroupCountsSmoothly()
            // While Favourites is shown, it is reloaded, so a removed channel leaves the guide.
            if (favoritesActive) loadGroup(FAVORITES_GROUP_ID, currentDate)
        }
    }

    fun ensureFavoriteChannel(group: GroupEntity?, select: Boolean, callback: Any?, channelId: Any?, extra: Any?) {
        // Loads Favourites only when asked to select and the group is the Favourites group.
        if (select && group != null && isFavoriteEntity(this, group)) loadFavoriteChannels(currentDate, true)
    }

    fun showFavoriteToast(messageRes: Int) {
        // Skipped when the fragment has no context.
        context?.let { Toast.makeText(it, messageRes, Toast.LENGTH_SHORT).show() }
    }

    // ================= focus, menus and modes =================

    /** The host's side-menu drawer. */
    fun getDrawerLayout(): DrawerLayout = drawerLayout ?: requireActivity().findViewById(R.id.drawer_layout)

    /**
     * GRID mode offers the tile grid and EPG mode the guide; the result is null when that view is
     * not shown or not focusable.
     */
    fun getActiveContentView(): View? = if (viewMode == EpgAdapter2.GRID) asFocusable(recyclerView) else asFocusable(epgGridView)

    fun epgContainer(): View? = view?.findViewById(R.id.programguide_grid)

    override fun programGrid(): RecyclerView = requireGridView()

    /** The programme row (inner list) that holds focus, or null. */
    fun getFocusedRow(): RecyclerView? = requireGridView().focusedChild?.findViewById(R.id.row)

    fun focusView(target: View?, reason: String): Boolean = target?.requestFocus() ?: false

    fun focusChannel(reason: String) {
        // Falls back to the first row when the stored channel is not listed.
        val index = getDefaultChannelPositionOrNull() ?: 0
        restoreFocus(this, requireGridView(), channelId, index)
    }

    fun focusOnChannel(channelId: String): Boolean {
        // Returns false when the channel is not in the current list, leaving focus as it was.
        val index = programManager.indexOfChannel(channelId)
        if (index < 0) return false
        restoreFocus(this, requireGridView(), channelId, index)
        return true
    }

    /**
     * The active content view comes first, then the channels menu item.
     */
    fun focusFirstVisibleControl() {
        (getActiveContentView() ?: asFocusable(channelsMenuItem))?.requestFocus()
    }

    fun restoreFocusBasedOnCache() {
        // Tries the channel ChannelCache last recorded, then the first control that can take
        // focus.
        val id = ChannelCache.getLastSelectedChannelId()
        if (id == null || !focusOnChannel(id)) focusFirstVisibleControl()
    }

    fun restorePendingMenuFocus(): Boolean {
        val target = pendingFocusView ?: return false
        // Cleared before the request, so the target is used only once, even if the request fails.
        pendingFocusView = null
        return target.requestFocus()
    }

    fun setPendingScrollTarget(viewId: Int) {
        pendingFocusView = view?.findViewById(viewId)
    }

    fun retryGridFocus() {
        // The counter grows with each call: the first three calls schedule focusChannel after 200
        // ms, and later calls schedule nothing.
        if (gridFocusRetries++ < 3) uiHandler.postDelayed({ focusChannel("retry") }, 200L)
    }

    fun linkMenuFocusRight() {
        val grid = view?.findViewById<View>(R.id.programguide_grid) ?: return
        // Pressing right in the menu or in the category list moves focus to the guide grid.
        integratedMenuContainer?.nextFocusRightId = grid.id
        categoryRecyclerView?.nextFocusRightId = grid.id
    }

    fun setupFocusNavigation() {
        // Links the focus order first, then attaches the grid's key handling.
        linkMenuFocusRight()
        attachKeyListener()
    }

    fun attachKeyListener() {
        // All six views are needed; if any is missing, no key listener is attached.
        val grid = view?.findViewById<ProgramGuideGridView>(R.id.programguide_grid) ?: return
        val root = view ?: return
        val dayFilter = root.findViewById<View>(R.id.programguide_day_filter) ?: return
        val timeFilter = root.findViewById<View>(R.id.programguide_time_of_day_filter) ?: return
        val favoriteTab = root.findViewById<android.widget.Button>(R.id.epg_tab_favorites) ?: return
        val allChannelsTab = root.findViewById<android.widget.Button>(R.id.epg_tab_all) ?: return
        val timeTab = root.findViewById<android.widget.Button>(R.id.epg_tab_time) ?: return
        grid.setOnKeyListener(EpgKeyListener(grid, this, dayFilter, timeFilter, favoriteTab, allChannelsTab, timeTab))
    }

    fun updateFocusability() {
        val menuShown = integratedMenuContainer?.visibility == View.VISIBLE
        // While the menu is hidden, its list blocks its children, so D-pad focus cannot land in an
        // invisible list.
        categoryRecyclerView?.descendantFocusability = if (menuShown) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    fun showIntegratedMenu(show: Boolean) {
        isMenuVisible = show
        integratedMenuContainer?.visibility = if (show) View.VISIBLE else View.GONE
        // focusCurrentGroup posts its focus request, so the request runs after updateFocusability
        // below has unblocked the list's children.
        if (show) focusCurrentGroup()
        updateFocusability()
    }

    fun collapseStaticMenu(animate: Boolean) {
        // Sets the collapsed value that isCollapsed tests.
        staticMenuState = 0
        showIntegratedMenu(false)
    }

    /** Collapses the static menu, then runs [callback] (a Runnable or a function). */
    fun closeStaticMenuThen(callback: Any?) {
        collapseStaticMenu(true)
        // Callbacks of other types are ignored; the menu still collapses.
        when (callback) {
            is Runnable -> callback.run()
            is Function0<*> -> callback.invoke()
        }
    }

    fun enableHardwareLayer() {
        // Renders the menu container on a hardware layer.
        integratedMenuContainer?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    fun dismissPopups() {
        // The popup reference is dropped along with the window.
        channelPopup?.dismiss()
        channelPopup = null
    }

    fun confirmSelection() {
        // Opens the last selected programme, as a click on it would.
        currentChannel?.let { onProgramClicked(it) }
    }

    /** Applies the view mode to the controls; the views themselves are swapped by ViewModeSwitchAction. */
    fun applyViewMode() {
        // The day and time-of-day filters are enabled only in EPG mode.
        setFilterViewsEnabled(viewMode == EpgAdapter2.EPG)
    }

    /** Shows the view of the current mode at once, without the fade. */
    fun updateGridView(animate: Boolean) {
        val grid = recyclerView
        val guide = view?.findViewById<View>(R.id.programguide_grid)
        // In GRID or EPG mode, exactly one of the two views is visible.
        grid?.visibility = if (viewMode == EpgAdapter2.GRID) View.VISIBLE else View.GONE
        guide?.visibility = if (viewMode == EpgAdapter2.EPG) View.VISIBLE else View.GONE
        applyViewMode()
        // The focus-pending flag is cleared once the views are in place.
        isFocusPending = false
    }

    fun applyResumeState(saved: Any?) {
        // The saved state is consumed once; only a Long group id restores a group.
        resumeState = null
        if (saved is Long) onGroupClick(saved)
    }

    fun fillEmptyState() {
        // An empty guide shows the generic fetch error.
        if (programManager.channels.isEmpty()) state = ErrorState(getString(R.string.programguide_error_fetching_content))
    }

    fun updateChannelList(list: List<*>) {
        // Shows the channels for the current day with no programmes.
        setData(list, emptyMap<String, List<EPGEntity>>(), currentDate)
    }

    fun hidePreviewBadge() {
        view?.findViewById<View>(R.id.epg_preview_badge)?.visibility = View.GONE
    }

    fun showLoadingDots() {
        view?.findViewById<View>(R.id.programguide_loading_message)?.visibility = View.VISIBLE
    }

    fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    fun updateProgress(progress: Int, text: String?) {
        progressBar?.progress = progress
        if (text != null) progressText?.text = text
    }

    fun stopPreview() {
        // Releasing before clearing frees the player's resources.
        player?.release()
        player = null
        favoriteMode = false
    }

    /** Moves focus one step through the channels from the group list's up, down and right keys. */
    fun navigateChannels(keyCode: Int): Boolean {
        // Only up, down and right are handled; other keys return false, so the caller handles
        // them.
        val direction = when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return false
        }
        // The search starts from the focused view inside this fragment; with no focus or no next
        // view, it returns false.
        val next = view?.findFocus()?.focusSearch(direction) ?: return false
        return next.requestFocus()
    }
}
