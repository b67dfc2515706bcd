/*
 * Bundles a kind code, a target object, an integer position and an untyped payload into one
 * Runnable, and run() turns them into one of many small UI or bookkeeping actions chosen by the
 * kind. Callers build an instance with either constructor and usually post it to a Handler, a View
 * or runOnUiThread; run() then casts target and payload to the types that branch expects. The
 * meaning of position changes with the kind: a request code, an adapter position, a progress
 * value, a season index, a splash mode or a group id. A target or payload of the wrong type for
 * its kind fails with a ClassCastException only when run() executes.
 */
package androidx.activity

import android.content.Intent
import android.content.IntentSender
import android.os.SystemClock
import android.support.v4.os.d_2
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.activity.result.ActivityResultCallback
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.InlineHelpers
import androidx.media3.exoplayer.audio.i_2
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fa.ChannelCache
import app.ui.ChannelNavigatorAdapter
import app.ui.ChannelSchedule
import app.ui.ChannelSwitchTask3
import app.ui.FocusScrollTask
import app.ui.MultiDispatcher
import app.ui.PlayerAnimationListener
import app.ui.ProgressBroadcastReceiver
import app.ui.SearchResultsAdapter
import app.ui.VisibilityTask
import com.oscar.flix.R
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.SerieDetailsActivity
import com.albevo.wave_iptv.SettingsActivity
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.utils.recyclerview.TopSnappingLinearLayoutManager
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.internal.Ref
import relay.ResultRelay

/**
 * Stateless apart from its four immutable fields, so one instance can be posted, run, or run again
 * with the same effect on the same inputs.
 */
class o_2 : Runnable {
    /**
     * Selects the branch in run(): 1 and 4 through 20 have their own branches, and every other
     * value, including 2 and 3, falls into the else branch.
     */
    val kind: Int
    /**
     * The object the action works on; its required type depends on kind and is cast unchecked in
     * run().
     */
    val target: Any?
    val position: Int
    /**
     * Extra argument whose type also depends on kind; several branches accept null here and others
     * cast it to a non-null type.
     */
    val payload: Any?

    // regroup the various handlers into a single task
    constructor(
        target: Any?, position: Int, payload: Any?, kind: Int
    ) {
        // All four fields are set from the arguments unchanged; no kind is validated here.
        this.kind = kind
        this.target = target
        this.position = position
        this.payload = payload
    }

    /**
     * Fills the same fields as the first constructor, with position and payload taking swapped
     * places in the parameter list.
     */
    constructor(
        target: Any?, payload: Any?, position: Int, kind: Int
    ) {
        this.kind = kind
        this.target = target
        this.payload = payload
        this.position = position
    }

    /**
     * Runs the selected action on whichever thread executes it; apart from kind 14, every branch
     * reads or changes views and so relies on being run on the main thread.
     */
    override fun run() {
        when (kind) {
            1 -> {
                // Kind 1 reports a failed IntentSender launch: position is the request code and
                // payload the SendIntentException.
                val registry = target as androidx.activity.result.ActivityResultRegistry
                val exception: IntentSender.SendIntentException =
                    payload as IntentSender.SendIntentException

                // Result code 0 is Activity.RESULT_CANCELED; the exception goes under the action
                // and extra names of the AndroidX intent-sender contract, so the registered
                // callback gets a cancelled result with the failure attached.
                registry.dispatchResult(
                    position,
                    0,
                    Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception),
                )
            }

            4 -> {

                // Kind 4 handles a channel becoming selected in the navigator list: position is
                // its row, and payload is the channel, which may be null.
                val adapter = target as ChannelNavigatorAdapter
                val host = adapter.activity
                val entity = payload as ChaineTVEntity?
                host.focusedChannel = entity
                val navigator = host.channelNavigatorAdapter
                val realIndex = position
                // Moves the navigator highlight first, so the later selectedPosition check sees
                // this row unless another selection replaces it.
                navigator?.setSelectedPosition(realIndex)
                // The program list is rebuilt only when navigator programmes are on and the
                // adapter holds a non-empty list.
                if (host.navigatorProgramsEnabled) {
                    val listAdapter = host.channelNavigatorAdapter
                    if (listAdapter != null) {
                        val cachePrograms = listAdapter.currentList
                        if (cachePrograms != null && cachePrograms.isNotEmpty()) {
                            val playbackGroupId = host.getPlaybackGroupId()
                            // A playback group of -1 means there is none, and the program list is
                            // then left unchanged.
                            if (playbackGroupId != -1L) {
                                // Favorites playback sends -999; otherwise the last selected group,
                                // the menu's group, or the current channel's playlist is used.
                                val preferredGroupId: Long = if (host.favoritesPlayback) -999L
                                else if (host.hasLastSelectedGroup && host.lastSelectedGroupId > 0L) host.lastSelectedGroupId
                                else {
                                    // A selected group of -999 (favourites) or above zero is used
                                    // as is; zero or other negatives fall back to a positive
                                    // last-selected id, then the current channel's playlist id,
                                    // then -1. Example: not in favourites playback,
                                    // hasLastSelectedGroup false, selected group 0 and
                                    // lastSelectedGroupId 12 give 12.
                                    val selectedGroupId = host.getSelectedGroupId()
                                    if (selectedGroupId != -999L && selectedGroupId <= 0L) {
                                        // This inner fallback can run while hasLastSelectedGroup
                                        // is false, so a positive lastSelectedGroupId is still
                                        // used here.
                                        if (host.lastSelectedGroupId > 0L) host.lastSelectedGroupId
                                        else host.currentChannel?.playlistId ?: -1L
                                    } else selectedGroupId
                                }

                                // Appel final, toujours avec preferredGroupId
                                host.applyNavigatorProgramList(
                                    cachePrograms,
                                    realIndex,
                                    preferredGroupId,
                                    playbackGroupId
                                )
                            }
                        }
                    }
                }

                // Load the EPG if this channel is still the selected one
                val currentNavigator = host.channelNavigatorAdapter
                // Only if the navigator still has this row selected; when a quicker selection has
                // moved it, the EPG for this channel is not loaded.
                if (currentNavigator != null && realIndex == currentNavigator.selectedPosition) {
                    // Update navigator immediately
                    host.refreshNavigator()

                    val currentTime = System.currentTimeMillis()
                    // The EPG cache is keyed on the playback group at this moment, not on the
                    // preferred group computed above.
                    val effectiveEpgPlaylistId = host.getPlaybackGroupId()

                    // Cache lookup keyed on the channel and the playback group.
                    val cacheKey = VideoPlayerActivity_TV.buildEpgCacheKey(entity, effectiveEpgPlaylistId)
                    // A hit is a pair whose second element is the full programme list for this key
                    // at currentTime; null means a miss.
                    val cachedEpg = host.getCachedEpgEntry(currentTime, cacheKey)

                    // Cache hit: render the cached programmes immediately.
                    if (cachedEpg != null) {
                        // On a hit the list is shown at once, with no debounce delay.
                        val fullProgrammesList = cachedEpg.second

                        // Without a program adapter nothing is rendered, but the loading view is
                        // still hidden below.
                        if (host.programAdapter != null) {
                            host.epgLoadingView?.visibility = View.GONE
                            host.epgEmptyView?.visibility = View.GONE
                            host.programListView?.visibility =
                                View.VISIBLE

                            // Copying into a new ArrayList keeps the adapter from holding the
                            // cached list object itself.
                            val programsList = ArrayList(fullProgrammesList)
                            host.programAdapter.setPrograms(programsList)

                            // An empty list is shown with no current programme marked and no
                            // scroll.
                            if (host.programListView != null && host.programAdapter != null && programsList.isNotEmpty()) {
                                val currentProgramIndex = host.findCurrentProgramIndex(programsList)
                                host.programAdapter.setCurrentProgramPosition(currentProgramIndex)
                                // Posting defers the focus and scroll until after the current
                                // message, once the new list has been given to the adapter.
                                host.programListView.post(
                                    FocusScrollTask(
                                        host,
                                        currentProgramIndex, 7
                                    )
                                )
                            }
                        }

                        // Runs on every hit, so the loading view is hidden even when no adapter
                        // exists.
                        host.epgLoadingView?.visibility = View.GONE
                    } else {
                        // Cache miss: debounce rapid channel switches before loading.
                        host.selectedTrack = ChannelSwitchTask3(host, entity, 4)
                        // Debounce on a miss: the first switch (lastChannelSwitchTime still 0)
                        // loads at once; later, switches at most 220 ms apart wait 110 ms, others
                        // 15 ms. Example: switches at uptimes 1000 and 1150 give an interval of
                        // 150 and a 110 ms delay; 1000 and 1500 give 15 ms.
                        val now = SystemClock.uptimeMillis()
                        val delayMs = if (host.lastChannelSwitchTime == 0L) {
                            host.lastChannelSwitchTime = now
                            0L
                        } else {
                            val interval = now - host.lastChannelSwitchTime
                            host.lastChannelSwitchTime = now
                            if (interval <= 220L) 110L else 15L
                        }
                        // Only the very first switch reaches the synchronous call, since every
                        // later one gets a delay of 15 or 110 ms.
                        if (delayMs <= 0L) {
                            host.selectedTrack.run()
                        } else {
                            // The task stored in selectedTrack is posted to the main handler;
                            // earlier posted tasks are not removed by this branch.
                            host.mainHandler.postDelayed(host.selectedTrack, delayMs)
                        }
                    }

                }
                // Clear the pending scroll on the navigator
                adapter.pendingScroll = null
            }

            5 -> {

                // Kind 5 centres a tab: payload is its LinearLayoutManager and position the tab's
                // row.
                val fragment = target as ChannelVisibilityManagementFragment
                val layoutManager = payload as LinearLayoutManager
                val itemView = layoutManager.findViewByPosition(position)
                // The offset places the item in the middle of the tab list; with a list 1000 px
                // wide and an item 200 px wide it is 400. Nothing happens when the item is not
                // laid out.
                if (itemView != null) layoutManager.scrollToPositionWithOffset(
                    position,
                    (fragment.tabsRecyclerView.width - itemView.width) / 2,
                )
            }

            6 -> {
                // Static read kept for class initialization
                val initMarker = EpgFragment.lastStreamIndex

                // Kind 6 focuses the programme airing now within one guide row: target is the
                // outer grid, payload the schedule, position the row.
                val programGuideGrid = target as RecyclerView
                val schedule = payload as ChannelSchedule
                val pos = position

                // The grid takes focus first, so the fallback below still leaves focus inside the
                // guide.
                if (!programGuideGrid.hasFocus()) programGuideGrid.requestFocus()
                // Returns null when the row is not laid out, and then only the fallback runs.
                val rowHolder = programGuideGrid.findViewHolderForAdapterPosition(pos)
                val rowView = rowHolder?.itemView
                // inner recycler
                val inner = rowView?.findViewById<RecyclerView>(R.id.row)
                if (inner != null) {
                    val now = System.currentTimeMillis()
                    val targetIndex = Ref.IntRef()
                    // A negative index means no programme covers now; the first item is then used
                    // if the inner list has any items.
                    targetIndex.element = schedule.findProgramIndexAt(pos, now)
                    if (targetIndex.element < 0) {
                        val innerAdapter = inner.adapter
                        if ((innerAdapter?.itemCount ?: 0) > 0) targetIndex.element = 0
                    }
                    if (targetIndex.element >= 0) {
                        // When the inner layout manager is not a LinearLayoutManager both bounds
                        // default to 0, so only index 0 counts as visible.
                        val firstVisible = (inner.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                        val lastVisible = (inner.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 0
                        val index = targetIndex.element
                        if (index in firstVisible..lastVisible) {
                            // A visible index is focused at once; a null view holder leaves focus
                            // where it is.
                            val viewToFocus = inner.findViewHolderForAdapterPosition(index)?.itemView
                            viewToFocus?.requestFocus()
                        } else {
                            // Off-screen targets are scrolled to first, and the mutable IntRef,
                            // not a copied int, goes with the grid, inner list and row view to a
                            // follow-up run 150 ms later.
                            inner.scrollToPosition(index)
                            inner.postDelayed(
                                i_2(
                                    8,
                                    programGuideGrid,
                                    inner,
                                    targetIndex,
                                    rowView,
                                ), 150
                            )
                        }
                        // Returning skips the row-level fallback whenever a target index exists.
                        return
                    }
                }
                // fallback
                val parent = rowView
                // Reached when the row has no inner list or no programme can be chosen: the row
                // gets focus, else the grid.
                if (parent != null) parent.requestFocus() else programGuideGrid.requestFocus()
            }

            7 -> {
                val initMarker = EpgFragment.lastStreamIndex

                // Kind 7 restores focus in the EPG grid: target is a channel key (may be null),
                // payload the fragment, position a fallback row.
                val selectedKey = target as String?
                val epgFragment = payload as EpgFragment
                val pos = position

                if (selectedKey != null) {
                    // The extension below gives -1 when the grid adapter or its program manager is
                    // missing, as well as for an unknown key.
                    val found = epgFragment.gridAdapter.indexOfChannel(selectedKey)
                    if (found >= 0) {
                        val rv = epgFragment.recyclerView
                        // findViewByPosition returns null for rows not laid out, and then no view
                        // is focused.
                        val itemView = (rv?.layoutManager as? GridLayoutManager)?.findViewByPosition(found)
                        itemView?.requestFocus()
                    } else if (pos >= 0) {
                        val rv = epgFragment.recyclerView
                        (rv?.layoutManager as? GridLayoutManager)?.findViewByPosition(pos)?.requestFocus()
                    }
                } else if (pos >= 0) {
                    val rv = epgFragment.recyclerView
                    (rv?.layoutManager as? GridLayoutManager)?.findViewByPosition(pos)?.requestFocus()
                }
            }

            8 -> {
                val interpolator = FilmsActivity.decelerateInterpolator
                val detailActivity = target as FilmsActivity
                val targetMoviePosition = position
                // Kind 8 focuses a film at position through the grid layout manager in payload,
                // which may be null.
                detailActivity.focusItemAt(payload as GridLayoutManager?, targetMoviePosition)
            }

            9 -> {
                val interpolator = FilmsActivity.decelerateInterpolator
                val detailActivity = target as FilmsActivity
                val targetSeriePosition = position
                // Kind 9 does the same for a series through a linear layout manager.
                detailActivity.focusItemAt(payload as LinearLayoutManager?, targetSeriePosition)
            }

            10 -> {

                // Kind 10 restores focus after more search results load, trying in order the old
                // position, the last item's key, then the first visible row.
                val searchActivity = target as GlobalSearchActivity
                val recyclerView = searchActivity.resultsRecycler
                // Without an adapter nothing is focused, which makes the !! on the next line safe
                // from null.
                if (recyclerView.adapter == null) return

                val itemCount = recyclerView.adapter!!.itemCount
                val previousPosition = position
                val lastItem = payload

                // Essayer d'abord par position
                if (previousPosition != RecyclerView.NO_POSITION && previousPosition < itemCount) {
                    // The position is only tried when it is valid and below the item count; a view
                    // holder that is missing or not focusable moves on to the key.
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(previousPosition)
                    if (viewHolder?.itemView?.isFocusable == true) {
                        viewHolder.itemView.requestFocus()
                        Log.d(
                            "GlobalSearchActivity",
                            "loadMoreResults - Focus RESTAURÉ (par position) sur: $previousPosition",
                        )
                        return
                    }
                }

                // Fallback : essayer par ID de l'item
                if (lastItem != null && searchActivity.resultsAdapter != null) {
                    // Looking the item up by key finds it again even when new results have shifted
                    // its position.
                    val itemId = SearchResultsAdapter.getItemKey(lastItem)
                    val newPosition =
                        searchActivity.resultsAdapter.findPositionByKey(itemId)
                    if (newPosition != RecyclerView.NO_POSITION) {
                        val vh = recyclerView.findViewHolderForAdapterPosition(newPosition)
                        if (vh?.itemView?.isFocusable == true) {
                            vh.itemView.requestFocus()
                            Log.d(
                                "GlobalSearchActivity",
                                "loadMoreResults - Focus RESTAURÉ (par ID) sur: $newPosition",
                            )
                            return
                        }
                    }
                }

                // Dernier recours : focus sur le premier élément visible
                val lm = recyclerView.layoutManager
                // The last resort applies only to a GridLayoutManager; any other layout manager
                // leaves focus unchanged.
                if (lm is GridLayoutManager) {
                    val firstVisible = lm.findFirstVisibleItemPosition()
                    if (firstVisible != RecyclerView.NO_POSITION) {
                        val vh =
                            recyclerView.findViewHolderForAdapterPosition(firstVisible)
                        if (vh?.itemView?.isFocusable == true) {
                            vh.itemView.requestFocus()
                            Log.w(
                                "GlobalSearchActivity",
                                "loadMoreResults - Focus RESTAURÉ (fallback) sur première visible: $firstVisible",
                            )
                        }
                    }
                }
            }

            11 -> {
                // Kind 11 forwards a progress value and message to the general playlist fragment
                // held by the receiver.
                val fragment = (target as ProgressBroadcastReceiver).target as PlaylistGeneralFragment
                val txt = payload as String?
                fragment.updateProgress(position, txt)
            }

            // Kind 12 updates the settings fragment's progress UI: position is the percentage and
            // payload the message.
            12 -> {
                val fragment = (target as ProgressBroadcastReceiver).target as PlaylistSettingsFragment
                // position contient la progression, payload contient le message
                val p = position
                val text = payload as String?
                if (!fragment.isAdded || fragment.isDetached) return
                // Shows the progress UI only when hidden, so repeated updates do not call
                // showProgress again.
                if (!fragment.progressVisible) {
                    fragment.showProgress()
                }
                // A null message keeps the previous text, while the bar is always set to the new
                // value.
                fragment.progressText?.let { tv -> if (text != null) tv.text = text }
                fragment.progressBar?.progress = p
            }

            13 -> {
                val flag = SerieDetailsActivity.DEFAULT_STATE
                val seriesActivity = target as SerieDetailsActivity
                val recycler = payload as RecyclerView?
                val itemPosition = position
                // Kind 13 scrolls to and focuses the item at position in the given list, with an
                // offset of 0.
                seriesActivity.scrollAndFocus(recycler, itemPosition, 0)
            }

            14 -> {
                // Kind 14 chooses the episode for the start or resume button of the season in
                // position; the button in payload may be null.
                val button = payload as Button?
                val flag = SerieDetailsActivity.DEFAULT_STATE
                val seriesActivity = target as SerieDetailsActivity
                val seasonIndex = position
                // Recherche ciblée de l'épisode à afficher sur le bouton
                try {
                    var episodeBase: EpisodeEntity? = null
                    var hasSavedProgress = false

                    // Recherche d'abord une progression sauvegardée en base
                    val savedProgress = seriesActivity.database.episodeProgressDao().findLastProgressOfSeason(
                        seriesActivity.userId,
                        seriesActivity.playlistId,
                        seasonIndex.toString(),
                    )

                    // Saved progress counts only when its episode still exists; only then is it
                    // stored in episodeProgressMap and hasSavedProgress set.
                    if (savedProgress != null) {
                        // Si on a une progression sauvegardée, chercher l'épisode correspondant
                        episodeBase = seriesActivity.database.episodeDao().findEpisode(
                                seriesActivity.userId,
                                seriesActivity.playlistId,
                                savedProgress.episodeId,
                            )
                        if (episodeBase != null) {
                            // Mettre à jour le cache local
                            seriesActivity.episodeProgressMap.put(
                                savedProgress.episodeId,
                                savedProgress,
                            )
                            hasSavedProgress = true
                        }
                    }

                    // Option 1: Sans épisode trouvé, chercher le premier épisode de la saison
                    if (episodeBase == null) {
                        // With no progress, or progress whose episode is gone, the first episode
                        // of the season is used.
                        episodeBase = seriesActivity.database.episodeDao()
                            .findFirstEpisodeOfSeason(seriesActivity.userId, seriesActivity.playlistId, seasonIndex.toString())
                    }

                    // Option 2: Si toujours pas trouvé, requête de repli
                    val hasFallbackEpisode = (if (episodeBase == null) seriesActivity.database.episodeDao()
                        .findFallbackEpisode(seriesActivity.userId, seriesActivity.playlistId, seasonIndex.toString())
                    else null) != null

                    // Mise à jour de l'interface avec les informations trouvées
                    seriesActivity.runOnUiThread(
                        VisibilityTask(seriesActivity, episodeBase, button, hasSavedProgress, hasFallbackEpisode)
                    )
                } catch (e: Exception) {
                    // An exception from any query is logged and no UI update is posted, so the
                    // button stays as it was.
                    android.util.Log.e(
                        "SerieDetailsActivity",
                        "setupStartResumeButtonFast - Erreur recherche épisode rapide",
                        e,
                    )
                }
            }

            15 -> {
                val index = SettingsActivity.defaultIndex
                val fragment = target as PlaylistGeneralFragment
                val message = payload as String?
                val progress = position
                // Kind 15 calls the same updateProgress as kind 11, but with the fragment passed
                // directly as target.
                fragment.updateProgress(progress, message)
            }

            16 -> {
                val initMarker = SplashActivity.initFlag
                val splash = target as SplashActivity
                val onReady = payload as Runnable?

                val mode = position
                // Kind 16 keeps the splash on screen for a minimum time: mode 2 means 2800 ms and
                // any other mode 4200 ms.
                val minDuration = if (mode == 2) 2800L else 4200L
                val now = SystemClock.elapsedRealtime()
                val startedAt = splash.startElapsedRealtime
                // Time still owed, never negative. Example: in mode 2, started 1000 ms ago, 1800
                // ms remain; started 3000 ms ago, 0.
                val remaining = maxOf(0L, minDuration - (now - startedAt))

                val launchTask = d_2(splash, onReady, mode, 2)
                if (remaining > 0L) {
                    // A launch already pending is removed before the new one is stored, so only
                    // the latest launch task runs.
                    splash.pendingLaunch?.let(splash.launchHandler::removeCallbacks)
                    splash.pendingLaunch = launchTask
                    splash.launchHandler.postDelayed(launchTask, remaining)
                } else {
                    // With no time left the launch task runs synchronously, and any earlier
                    // pending launch is left posted.
                    launchTask.run()
                }
            }

            17 -> {
                // Kind 17 focuses a related-content item after a scroll; payload is its
                // LinearLayoutManager.
                val activity = target as PlayerAnimationListener
                val layoutManager = payload as LinearLayoutManager
                val targetPosition = position
                val targetView = layoutManager.findViewByPosition(targetPosition)
                if (targetView != null) {
                    Log.d(
                        "VideoPlayerActivity",
                        "[RelatedContent] Tentative de focus sur l'item à l'index $targetPosition",
                    )
                    targetView.requestFocus()
                } else {
                    InlineHelpers.logWarning(
                        targetPosition,
                        "[RelatedContent] Item à l'index ",
                        " non trouvé après scroll pour focus. Focus sur RV.",
                        "VideoPlayerActivity",
                    )
                    // When the item is not laid out, the related list itself takes focus so focus
                    // stays in that area.
                    activity.activity.relatedRecyclerView?.requestFocus()
                }
            }

            18 -> {
                // Kind 18 runs after a delay to focus a row in the category list following a day
                // change, and checks again everything that may have changed since it was posted.
                val VP_TV = target as VideoPlayerActivity_TV
                val targetPosition: Int = position

                // Without the list or its layout manager the branch only logs and returns.
                if (VP_TV.categoryRecyclerView == null || VP_TV.categoryRecyclerView.getLayoutManager() == null) {
                    Log.w(
                        "VideoPlayerActivity_TV",
                        "focusProgramListAfterDayChange (delayed): RV, LM ou Adapter devenu null.",
                    )
                    return
                }
                val currentAdapter = VP_TV.channelAdapter3
                if (currentAdapter != null) {
                    // Vérifier à nouveau si la position cible est toujours valide après le délai
                    if (targetPosition >= currentAdapter.itemCount) {
                        // A position beyond the current item count gives focus to the list
                        // instead.
                        InlineHelpers.logWarning(
                            targetPosition,
                            "focusProgramListAfterDayChange (delayed): Position cible ",
                            " devenue invalide.",
                            "VideoPlayerActivity_TV",
                        )
                        VP_TV.categoryRecyclerView.requestFocus()
                        return
                    }

                    // The payload is cast only after the checks, so it is not read on early
                    // returns.
                    val layoutManager = payload as LinearLayoutManager
                    // Null when the row is not laid out, and the list then takes focus instead.
                    val targetView: View? = layoutManager.findViewByPosition(targetPosition)
                    if (targetView != null) {
                        targetView.requestFocus()
                    } else {
                        InlineHelpers.logWarning(
                            targetPosition,
                            "focusProgramListAfterDayChange (delayed): Vue non trouvée à index ",
                            ". Focus sur RV.",
                            "VideoPlayerActivity_TV",
                        )
                        VP_TV.categoryRecyclerView.requestFocus()
                    }
                } else {
                    Log.w(
                        "VideoPlayerActivity_TV",
                        "focusProgramListAfterDayChange (delayed): RV, LM ou Adapter devenu null.",
                    )
                }
            }

            19 -> {
                // Kind 19 switches the player to favourites: payload is the favourite channels and
                // position the index of the current one.
                val targetVP_TV = target as VideoPlayerActivity_TV
                // The recent ids are rebuilt from scratch, skipping null entries.
                targetVP_TV.recentChannelIds.clear()
                val favChannels = payload as ArrayList<ChaineTVEntity?>
                for (chaine in favChannels) {
                    if (chaine != null) {
                        targetVP_TV.recentChannelIds.add(chaine.channelId)
                    }
                }
                val originalGroup = ChannelCache.currentGroup
                // Logs de diagnostic
                Log.d("ChannelCache", "=== setFavoritesMode CALLED ===")
                val currentIndex = position
                Log.d(
                    "ChannelCache",
                    ("setFavoritesMode: Activation du mode favoris avec " + favChannels.size + " chaînes"),
                )
                // Activation du mode favoris, ignorée si la session est invalide
                if (!ChannelCache.isSessionValid()) {
                    // With an invalid session the cache is left untouched, but the index, group
                    // fields, current channel and flag below are still set.
                    Log.e("ChannelCache", "setFavoritesMode: Session invalide, opération IGNORÉE")
                } else {
                    // The group before favourites is saved only when entering favourites mode, so
                    // repeated calls do not overwrite it with the favourites key.
                    if (!ChannelCache.favoritesMode) {
                        ChannelCache.groupBeforeFavorites = ChannelCache.currentGroup
                        Log.d(
                            "ChannelCache",
                            "setFavoritesMode: Sauvegarde du groupe original: '" + ChannelCache.groupBeforeFavorites + "'",
                        )
                    }
                    ChannelCache.favoritesMode = true
                    // -999 is the favourites group id, the same value kind 4 checks for.
                    ChannelCache.currentGroup = "groupId:-999"
                    ChannelCache.setLastSelectedGroupId(-999L)
                    // Null entries are dropped before the list is stored in the cache.
                    ChannelCache.setChannels(favChannels.filterNotNull())
                    try {
                        ChannelCache.setCurrentGroup("groupId:-999")
                    } catch (e: Exception) {
                    }
                    Log.i(
                        "ChannelCache",
                        ("setFavoritesMode: Mode favoris activé avec " + favChannels.size + " chaînes"),
                    )
                    Log.d("ChannelCache", "=== setFavoritesMode FINISHED ===")
                }
                val newGroup = ChannelCache.currentGroup
                // The current index is set to position on both paths, even when the session was
                // invalid.
                ChannelCache.setCurrentChannelIndex(position)

                try {
                    targetVP_TV.currentGroupId = -999L
                    targetVP_TV.currentGroupKey = targetVP_TV.getString(R.string.favoris)
                } catch (e: Exception) {
                }
                // Initialiser currentChannelEntity avec la chaîne actuelle
                if ((currentIndex >= 0) && (currentIndex < favChannels.size)) {
                    // The index is bounds-checked first; the entry at that index may still be
                    // null.
                    targetVP_TV.setCurrentChannel(favChannels[currentIndex])
                    Log.d(
                        "VideoPlayerActivity_TV",
                        ("initializeFavoritesCache (UI): currentChannelEntity initialisé avec: " + VideoPlayerActivity_TV.getChannelName(
                            targetVP_TV.currentChannel,
                        ) + " (ID: " + targetVP_TV.currentChannel!!.channelId + ")"),
                    )
                }

                // The flag is set even when the cache change above was skipped.
                targetVP_TV.inFavoritesMode = true
                Log.i(
                    "VideoPlayerActivity_TV",
                    ("initializeFavoritesCache (UI): Cache favoris initialisé avec " + favChannels.size + " chaînes, index=" + currentIndex),
                )
            }

            20 -> {
                val itemEtat = target as ResultRelay
                val notifyType = payload as Serializable?
                val groupID = position
                // Kind 20 forwards position as the first argument and payload as the second to the
                // relay's listener.
                itemEtat.listener.onResult(groupID, notifyType)
            }

            else -> {
                // Any other kind snaps an item of a TopSnappingLinearLayoutManager; position is
                // the item and payload the RecyclerView passed on to snapChildToTop.
                val llManager =
                    target as TopSnappingLinearLayoutManager
                val offset = position
                val child = llManager.findViewByPosition(offset)
                // Nothing happens when that item is not laid out.
                if (child != null) {
                    val outAnchor = payload as RecyclerView?
                    llManager.snapChildToTop(
                        outAnchor,
                        child,
                        false,
                    )
                }
            }
        }
    }
}

/** Row of the channel with this key in the guide's grid adapter, or -1 without an adapter or a match. */
private fun app.ui.GridAdapter?.indexOfChannel(channelKey: String): Int =
    this?.programManager?.indexOfChannel(channelKey) ?: -1
