/*
 * Runs a horizontal favorites strip over the TV player. Construction inflates the panel into the
 * container, wires the slide animations and key handling, and starts a repeating one-minute task
 * on a single-thread scheduler. Favorites come from the database for the active user and playlist,
 * capped by a stored preference. The current program for each channel comes from a small LRU cache
 * that is refilled from the EPG table. scheduleRefresh uses two volatile flags so it queues
 * nothing while a refresh is running or already pending.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import app.session.SessionManager2
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors

class FavoritesPanelManager(
    @JvmField
    val activity: VideoPlayerActivity_TV,
    val container: ViewGroup,
    val listener: SidePanelListener
) : FavoritesAdapterCallback {

    @JvmField
    val database: AppDatabase = AppDatabase.getInstance(activity.applicationContext)

    val panelView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_panel_layout, container, false)
    @JvmField
    val recyclerView: RecyclerView = panelView.findViewById(R.id.favoritesRecyclerView)
    @JvmField
    val emptyMessage: TextView? = panelView.findViewById(R.id.favoritesEmptyMessage)
    @JvmField
    val loadingIndicator: ProgressBar? = panelView.findViewById(R.id.favoritesLoadingIndicator)


    /**
     * All scheduled and executed jobs here share this one thread, so they run one after another
     * and never overlap.
     */
    @JvmField
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    var isVisible: Boolean = false

    val showAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom)
    val hideAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom)

    @JvmField
    val adapter: FavoritesAdapter

    /**
     * Holds up to 30 current programs, keyed by EPG channel id. An entry is evicted once its
     * program is no longer current or a lookup finds no row for it.
     */
    val epgCache = androidx.collection.LruCache<String, EPGEntity>(30)

    // Anti-concurrence du pipeline refresh favoris.
    @Volatile
    var isRefreshing = false
    /**
     * Set before the refresh task is queued, so later requests are ignored until the flag is
     * cleared.
     */
    @Volatile
    var pendingFavoritesRefresh = false
    var popup: PopupWindow? = null

    init {


        // The same listener type gets 0 for the show animation and 1 for the hide animation.
        showAnimation.setAnimationListener(PanelAnimationListener(this, 0))

        hideAnimation.setAnimationListener(PanelAnimationListener(this, 1))

        adapter = FavoritesAdapter(activity, this)
        adapter.setHasStableIds(true)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        (recyclerView.itemAnimator)?.changeDuration = 0L
        recyclerView.setOnKeyListener(app.customgroups.FocusKeyListener(this, 4))


        // Adding a view that already has a parent throws, so the panel is attached only when it is
        // still detached.
        if (panelView.parent == null) {
            container.addView(panelView)
        }


        Log.d(TAG, "Démarrage du timer de mise à jour EPG/Progression pour les favoris.")
        // The first run comes after 60 seconds and then every 60 seconds. At a fixed rate, a slow
        // run delays the next one instead of overlapping it.
        scheduler.scheduleAtFixedRate(FavoritesTask(this, 1), 60, 60, TimeUnit.SECONDS)
    }

    /**
     * Returns an empty list when either the user id or the playlist id is -1, or when the query
     * fails.
     */
    fun queryFavorites(): List<ChaineTVEntity> {
        val activeProfileId = SessionManager2.getInstance(activity.applicationContext).getUserId()
        val activePlaylistId = SessionManager2.getInstance(activity.applicationContext).getActivePlaylistId()

        if (activeProfileId == -1L || activePlaylistId == -1L) {
             val emptyList: List<ChaineTVEntity> = ArrayList()

             return emptyList
        }

        return try {
            val maxFavorites = try {
                val prefs = activity.applicationContext
                    .getSharedPreferences("IPTVPrefs", android.content.Context.MODE_PRIVATE)
                prefs.getInt("favorites_max_count", 50)
            } catch (e: Exception) {
                50
            }
            // The stored limit defaults to 50, also when reading it fails, and is clamped to
            // 1..100. For example, 0 becomes 1 and 250 becomes 100.
            val safeMax = maxFavorites.coerceIn(1, 100)
            database.channelDao().getFavorites(safeMax, activeProfileId, activePlaylistId)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur chargement favoris depuis DB", e)
            ArrayList()

        }
    }

    /**
     * Maps each EPG channel id to its current program. Valid cache hits are served first, and all
     * misses go to the database in one query. Ids with no current program are left out of the
     * result.
     */
    fun loadEpgForChannels(epgChannelIds: List<String>?): HashMap<String, EPGEntity> {
        val epgMap = HashMap<String, EPGEntity>()
        if (epgChannelIds.isNullOrEmpty()) {
            return epgMap
        }

        val nowMillis = System.currentTimeMillis()
        // Shift "now" by the configured offset before comparing it with the EPG start/stop times.
        val offsetMs = app.util.TimeZoneSettings.offsetDeltaMinutes(activity.applicationContext) * 60_000L
        // Example: an offset of 60 minutes is 3,600,000 ms, so "now" becomes one hour earlier than
        // the clock.
        val userNowMillis = nowMillis - offsetMs

        val missingIds = ArrayList<String>()
        for (id in epgChannelIds) {
            val cached = epgCache.get(id)
            if (cached != null) {
                val isValid = try {
                    // The pattern ends in a numeric zone, so the offset written in each string
                    // decides the parsed instant.
                    val sdf = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.getDefault())
                    sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    val start = sdf.parse(cached.startTime)!!.time
                    val stop = sdf.parse(cached.stopTime)!!.time
                    // A program counts as current in the half-open range [start, stop), so it
                    // stops matching exactly at its stop time.
                    userNowMillis >= start && userNowMillis < stop
                } catch (e: Exception) { false }
                if (isValid) epgMap[id] = cached
                else { missingIds.add(id); epgCache.remove(id) }
            } else {
                missingIds.add(id)
            }
        }

        if (missingIds.isNotEmpty()) {
            try {
                val sdf = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
                sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                // The shifted time goes to findCurrentPrograms as a UTC string in the same pattern
                // used to parse cached entries.
                val nowFormatted = sdf.format(java.util.Date(userNowMillis))

                // The lookup is keyed by the active playlist id. When that id is -1, misses stay
                // out of both the result and the cache.
                val profileId = SessionManager2.getInstance(activity.applicationContext).getActivePlaylistId()
                if (profileId != -1L) {
                    val fetchedEntries = database.epgDao().findCurrentPrograms(profileId, missingIds, nowFormatted)
                    // Rows without a channel key are dropped. When two rows share a key, the later
                    // row wins.
                    val fetchedMap = fetchedEntries.stream()
                        .filter { it.channelKey != null }
                        .collect(Collectors.toMap(
                            { it.channelKey!! },
                            { it },
                            { first, second -> second }
                        ))
                    for (id in missingIds) {
                        val entry = fetchedMap[id]
                        if (entry != null) { epgMap[id] = entry; epgCache.put(id, entry) }
                        else epgCache.remove(id)
                    }
                }
            } catch (e: Exception) {
                // A failed query still returns the cache hits already placed in the map.
                Log.e(TAG, "Erreur fetch EPG depuis DB pour favoris", e)
            }
        }
        return epgMap
    }

    fun showPanel() {
        if (!this.isVisible) {
            // Only while the panel is hidden, this opens the premium-section dialog titled with
            // the favorites string and passes DelegatingHandler with mode 10.
            app.util.AppUtils.showPremiumSectionDialog(
                activity,
                activity.getString(R.string.favoris),
                app.listener.DelegatingHandler(this, 10)
            )
        }
    }
    /**
     * Closes any popup first, then starts the slide-out; isVisible is not changed here.
     */
    fun hidePanel() { if (this.isVisible) { dismissPopup(); panelView.startAnimation(hideAnimation); } }

    /**
     * The reference is cleared only after a popup that is showing has been dismissed.
     */
    fun dismissPopup() { popup?.takeIf { it.isShowing }?.let { it.dismiss(); popup = null } }

    /**
     * Shows the loading indicator and hides the empty message, keeping the list visible only while
     * a refresh runs. It then queues ChannelFavTask mode 0 with the player position and the
     * wall-clock time captured at the call.
     */
    fun updateProgress(playerPositionMs: Int) {
        val currentWallClockMillis = System.currentTimeMillis()
        loadingIndicator?.visibility = View.VISIBLE
        emptyMessage?.visibility = View.GONE
        if (!isRefreshing) recyclerView.visibility = View.GONE else recyclerView.visibility = View.VISIBLE
        scheduler.execute(
            ChannelFavTask(
                this,
                playerPositionMs,
                0,
                currentWallClockMillis
            )
        )
    }

    /**
     * Demande un refresh du panel des favoris, sauf si un refresh est déjà en cours ou en attente.
     */
    fun scheduleRefresh() {
        if (!isRefreshing && !pendingFavoritesRefresh) {
            pendingFavoritesRefresh = true
            scheduler.execute(FavoritesTask(this, 3))
        }
    }

    fun refreshIfVisible() {
        if (this.isVisible && !activity.isFinishing && !activity.isDestroyed) {
            // Unlike the scheduler tasks, mode 5 runs on the main thread, and only while the panel
            // is visible and the activity is still alive.
            Handler(Looper.getMainLooper()).post(FavoritesTask(this, 5))
        }
    }

    companion object {
        private const val TAG = "ChannelFavManager"

        @JvmStatic
        fun unwrapChannels(panelEntries: List<CountProvider>?): ArrayList<ChannelEntry2> {
            val channels = ArrayList<ChannelEntry2>()
            if (panelEntries != null) {
                for (entry in panelEntries) {
                    if (entry is ChannelItem) channels.add(entry.entry)
                }
            }
            return channels
        }

        @JvmStatic
        fun wrapChannels(channels: List<ChaineTVEntity>): ArrayList<ChannelEntry2> {
            val wrapped = ArrayList<ChannelEntry2>()
            for (ch in channels) {
                val item = ChannelEntry2()
                item.currentProgram = null
                item.startMillis = 0L
                item.endMillis = 0L
                item.progress = 0
                item.channel = ch
                wrapped.add(item)
            }
            return wrapped
        }
    }
}
