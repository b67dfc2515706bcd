/*
 * Runs one of twelve jobs for an IPTV client: a step-by-step tutorial dialog, EPG lookups for
 * favourites, history and single channels, a channel visibility update, scrolling the programme
 * guide to the current half-hour slot, list focus handling, programme detail text, and restarting
 * playback. The jobs that query the database (18, 19, 22) hand their results to the main thread,
 * either by posting an i_2 job or by queuing another l_2 with task 23. Task 25 can schedule task
 * 27 with the same Ref.IntRef, which is read only when 27 runs.
 */
package androidx.emoji2.text

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.i_2
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.button.MaterialButton
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.EPGGuideActivity
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

import app.ui.ChannelHistoryAdapter
import app.ui.ChannelVisibilityItem
import app.ui.ChannelGroupAdapter
import app.ui.EpgDetailUpdater
import app.ui.EpgLoadTask
import app.ui.FavoritesPanelManager
import app.ui.NonNullFilter
import app.ui.ProgramEntry

import app.customgroups.ButtonFocusRunnable
import app.customgroups.DispatchClickListener
import app.customgroups.IndicatorNextListener
import app.customgroups.PreviousIndicatorClickListener

import app.util.AppUtils
import app.util.TimeZoneSettings

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.session.SessionManager2

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.function.BinaryOperator
import java.util.function.Function
import java.util.stream.Collectors

import kotlin.jvm.internal.Ref

/**
 * Runnable that runs one of several jobs, chosen by task, with any1 to any3 cast to the types that
 * job needs. A task value that does not match what the fields hold throws ClassCastException when
 * run. Any value outside 17 to 28 falls to the last branch.
 */
class l_2(
    @JvmField val any1: Any?,
    @JvmField val any2: Any?,
    @JvmField val any3: Any?,
    @JvmField val task: Int
) : Runnable {
    /**
     * Each branch reads only the fields it needs, so callers must pack any1 to any3 in the order
     * that branch casts them.
     */
    override fun run() {
         when (task) {
            17 -> {
                val activity = any1 as CustomGroupManagementActivity
                val prefKey = any3 as String
                // The dialog is built only while the activity is alive; otherwise the job does
                // nothing and nothing is saved to prefs.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val prefs = any2 as SharedPreferences
                    val root = activity.layoutInflater.inflate(R.layout.dialog_custom_group_tutorial, null)
                    val flipper = root.findViewById<ViewFlipper>(R.id.tutorialViewFlipper)
                    val counter = root.findViewById<TextView>(R.id.tvTutorialCounter)
                    val skip: View = root.findViewById<MaterialButton>(R.id.btnTutorialSkip)
                    val back = root.findViewById<MaterialButton>(R.id.btnTutorialBack)
                    val next = root.findViewById<MaterialButton>(R.id.btnTutorialNext)
                    val indicators = listOf<TextView>(
                        root.findViewById(R.id.indicatorStep1),
                        root.findViewById(R.id.indicatorStep2),
                        root.findViewById(R.id.indicatorStep3)
                    )
                    // An empty flipper still gives one step, so the step maths in the listeners
                    // and updateTutorialStep never sees zero.
                    val totalSteps = flipper.childCount.coerceAtLeast(1)
                    // One shared IntRef holds the current step, so the back and next listeners and
                    // updateTutorialStep all see the same index after any click.
                    val currentIndex = Ref.IntRef()
                    val builder = AlertDialogBuilder(activity)
                        .setView(root)
                    builder.setCancelable(true)
                    // The dialog is built by the activity's showDialog, and the cancellable and
                    // touch-outside settings are applied here, after that call returns.
                    val dialog = activity.showDialog(builder)
                    dialog.setCanceledOnTouchOutside(true)
                    // Skip gets the prefs and key so it can record the tutorial state before the
                    // dialog closes.
                    skip.setOnClickListener(DispatchClickListener(0, activity, prefs, prefKey, dialog))
                    back.setOnClickListener(
                        PreviousIndicatorClickListener(
                            totalSteps,
                            counter,
                            flipper,
                            back,
                            next,
                            activity,
                            indicators,
                            currentIndex
                        )
                    )
                    // Next also gets prefs, key and dialog, unlike back, so the last step can
                    // finish the tutorial the same way skip does.
                    next.setOnClickListener(
                        IndicatorNextListener(
                            currentIndex,
                            totalSteps,
                            activity,
                            prefs,
                            prefKey,
                            dialog,
                            flipper,
                            counter,
                            back,
                            next,
                            indicators
                        )
                    )
                    // Called once before showing, so the counter, indicators and button states
                    // match step 0 when the dialog first appears.
                    CustomGroupManagementActivity.updateTutorialStep(
                        totalSteps,
                        counter,
                        flipper,
                        back,
                        next,
                        activity,
                        indicators,
                        currentIndex
                    )
                    dialog.show()
                    // Focus is requested 120 ms later through the next button's own queue, giving
                    // the shown dialog time to attach its views.
                    next.postDelayed(ButtonFocusRunnable(next, 0), 120L)
                }

            }

            // Loads EPG data for the favourites panel in this thread, then posts the result to the
            // main looper.
            18 -> {
                val panelManager = any1 as FavoritesPanelManager
                @Suppress("UNCHECKED_CAST")
                val tvgIdsToQuery = any2 as ArrayList<String>
                val channels = any3 as ArrayList<*>
                val epgMap = panelManager.loadEpgForChannels(tvgIdsToQuery)
                // A new Handler on the main looper is used because this job is not tied to a view;
                // the channel list, requested ids and loaded map all travel with the posted i_2.
                Handler(Looper.getMainLooper()).post(
                    i_2(4, panelManager, channels, tvgIdsToQuery, epgMap)
                )
            }

            // Finds the programme airing now for each history channel, reusing cached entries that
            // still cover the current time and fetching the rest from the database.
            19 -> {
                val historyAdapter = any1 as ChannelHistoryAdapter
                val historyChannels = any2 as ArrayList<*>
                val channels = any3 as ArrayList<*>
                val viewResults = HashMap<String, EPGEntity?>()
                val idsToFetch = ArrayList<String>()
                val now = System.currentTimeMillis()
                val delay = TimeZoneSettings.offsetDeltaMinutes(historyAdapter.player)
                // The offset is in minutes; for example an offset of 60 moves the reference time
                // back 3,600,000 ms from the system clock.
                val currentTimeMs = now - delay * 60000L
                val iterator = historyChannels.iterator()
                while (iterator.hasNext()) {
                    val channel = iterator.next() as ChaineTVEntity
                    val tvgId = channel.tvgId
                    // Channels without a tvg id are skipped and are missing from viewResults.
                    if (tvgId == null) continue
                    val cached = historyAdapter.logoCache.get(tvgId) as EPGEntity?
                    if (cached != null) {
                        try {
                            // The pattern carries a numeric zone offset, so each parsed instant
                            // comes from the offset in the text.
                            val parsePattern = "yyyyMMddHHmmss Z"
                            val sdf = SimpleDateFormat(parsePattern, Locale.getDefault())
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
                            val startMs = sdf.parse(cached.startTime).getTime()
                            val stopMs = sdf.parse(cached.stopTime).getTime()
                            // A cached entry counts as current only if start <= now < stop; an
                            // entry ending exactly now is refetched.
                            if (startMs <= currentTimeMs && stopMs > currentTimeMs) {
                                viewResults.put(tvgId, cached)
                            } else {
                                idsToFetch.add(tvgId)
                                historyAdapter.logoCache.remove(tvgId)
                            }
                        } catch (_: Exception) {
                            // An entry whose times cannot be parsed is dropped from the cache and
                            // queried again like an expired one.
                            idsToFetch.add(tvgId)
                            historyAdapter.logoCache.remove(tvgId)
                        }
                    } else {
                        // Ids with no cached entry go straight to the fetch list without touching
                        // the cache.
                        idsToFetch.add(tvgId)
                    }
                }
                // The database is opened only if at least one id was not served from the cache.
                if (idsToFetch.isNotEmpty()) {
                    try {
                        val db = AppDatabase.getInstance(historyAdapter.player)
                        val dbParsePattern = "yyyyMMddHHmmss Z"
                        val dbSdf = SimpleDateFormat(dbParsePattern, Locale.US)
                        dbSdf.setTimeZone(TimeZone.getTimeZone("UTC"))
                        dbSdf.setTimeZone(TimeZone.getTimeZone("UTC"))
                        // Formatted in UTC with Locale.US so the text compares with the stored
                        // start and stop strings in the query.
                        val currentUtcTime = dbSdf.format(Date(currentTimeMs))
                        val playlistId = SessionManager2.getInstance(historyAdapter.player).getPlaylistId()
                        // A playlist id of -1 skips the query and only logs, so the fetched ids
                        // get no results and keep their cache state.
                        if (playlistId != -1L) {
                            val currentEpgEntries = db.epgDao()
                                .findCurrentPrograms(playlistId, idsToFetch, currentUtcTime)
                            // Rows are keyed by channelKey; when two rows share a key, the merge
                            // function keeps the first one returned.
                            val fetchedProgramsMap = currentEpgEntries.stream()
                                .filter(NonNullFilter(2))
                                .collect(
                                    Collectors.toMap<EPGEntity, String, EPGEntity>(
                                        Function { epg: EPGEntity -> epg.channelKey },
                                        Function.identity(),
                                        BinaryOperator { first: EPGEntity, _: EPGEntity -> first })
                                )
                            // Each fetched id ends either with a fresh cache entry and a result,
                            // or removed from the cache when nothing airs now.
                            val idsIterator = idsToFetch.iterator()
                            while (idsIterator.hasNext()) {
                                val tvgId = idsIterator.next()
                                val programme = fetchedProgramsMap.get(tvgId)
                                if (programme != null) {
                                    viewResults.put(tvgId, programme)
                                    historyAdapter.logoCache.put(tvgId, programme)
                                } else {
                                    historyAdapter.logoCache.remove(tvgId)
                                }
                            }
                        } else {
                            Log.e("ChannelHistoryAdapter", "MAJ EPG/Progression: PlaylistId invalide lors du fetch DB.")
                        }
                    } catch (e: Exception) {
                        Log.e("ChannelHistoryAdapter", "MAJ EPG/Progression: échec du fetch DB.", e)
                    }
                }
                // Posting to the adapter's RecyclerView hands both lists and the results map to
                // the main thread through an i_2 job.
                historyAdapter.recyclerView.post(
                    i_2(5, historyAdapter, channels, historyChannels, viewResults)
                )
            }

            // Writes the item's visibility for the channel name in the current profile and
            // playlist, then tells the fragment its data changed.
            20 -> {
                val fragment = any1 as ChannelVisibilityListFragment
                fragment.chaineTvDao.updateByName(
                    any3 as String,
                    fragment.profileId,
                    (any2 as ChannelVisibilityItem).visibility,
                    fragment.playlistId
                )
                fragment.notifyMetadataChanged()
            }

            // Scrolls the guide's time axis and channel list to the half-hour slot containing the
            // current time.
            21 -> {
                val recycler = any3 as RecyclerView
                val guide = any1 as EPGGuideActivity
                val dateFormatterSlots = SimpleDateFormat("dd/MM", Locale.getDefault())
                val timeFormatterSlots =
                    SimpleDateFormat(AppUtils.getTimeFormatPattern(guide), Locale.getDefault())
                val calendar = Calendar.getInstance()
                val formattedDate = dateFormatterSlots.format(calendar.getTime())
                val formattedTime = timeFormatterSlots.format(calendar.getTime())
                val timeSlots = any2 as ArrayList<*>

                // Finds the first slot whose label starts with today's dd/MM; if none matches,
                // nothing scrolls.
                var slotIndex = -1
                var i = 0
                while (i < timeSlots.size) {
                    if ((timeSlots.get(i) as String).startsWith(formattedDate)) {
                        slotIndex = i
                        break
                    }
                    i++
                }

                if (slotIndex != -1) {
                    try {
                        // The slot label is split on a space and its second part is parsed with
                        // the same time pattern as the current time.
                        val slotTime = timeFormatterSlots.parse((timeSlots.get(slotIndex) as String).split(" ")[1])
                        // each slot covers 30 minutes
                        val startIndex = slotIndex +
                            ((timeFormatterSlots.parse(formattedTime).getTime() - slotTime.getTime()) / 60000L / 30).toInt()
                        // Example: today's first slot parses to 00:00 and the current time to
                        // 14:45; 885 minutes / 30 truncates to 29, so startIndex = slotIndex + 29.
                        // Results outside the slot list are ignored.
                        if (startIndex >= 0 && startIndex < timeSlots.size) {
                            (recycler.getLayoutManager() as LinearLayoutManager).scrollToPositionWithOffset(startIndex, 0)
                            guide.channelList.scrollToPosition(startIndex)
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }

            // Loads every programme of one channel for the current playlist, then queues task 23
            // on the UI thread with the result.
            22 -> {
                val db = any2 as AppDatabase
                val channel = any3 as ChaineTVEntity
                val task = any1 as EpgLoadTask
                val act = task.activity
                try {
                    val playlistId = SessionManager2.getInstance(act).getPlaylistId()
                    if (playlistId == -1L) {
                        // With no valid playlist, an m_2 job with code 22 is queued on the UI
                        // thread instead of a task 23 job.
                        act.runOnUiThread(androidx.activity.m_2(task, 22))

                    } else {
                        val programmes = db.epgDao().findProgramsByChannelKey(playlistId, channel.tvgId)
                        act.runOnUiThread(l_2(task, channel, programmes, 23))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Stores a channel's programmes and widens the task's overall time window to cover
            // them.
            23 -> {
                val task = any1 as EpgLoadTask
                val programmes = any3 as List<EPGEntity>

                // The list is stored under the tvg id before parsing, so it is kept even if some
                // of its times fail to parse.
                task.channelMap.put((any2 as ChaineTVEntity).tvgId, programmes)

                // Parcours des programmes de la chaîne
                for (epg in programmes) {
                    try {
                        val sdf = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
                        val startDate = sdf.parse(epg.startTime)
                        val endDate = sdf.parse(epg.stopTime)

                        // earliestStart only decreases and latestEnd only increases, so the window
                        // grows across channels; an entry with a bad time leaves both untouched.
                        task.earliestStart = Math.min(task.earliestStart, startDate.getTime())
                        task.latestEnd = Math.max(task.latestEnd, endDate.getTime())
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }

            // Moves focus to the first group in the list, or to the list itself when it is empty.
            24 -> {
                val rv = any1 as RecyclerView
                val adapter = any2 as ChannelGroupAdapter
                val frag = any3 as EpgFragment

                val llm = rv.getLayoutManager() as? LinearLayoutManager
                if (adapter.items.size > 0) {
                    rv.scrollToPosition(0)
                    // The scroll is requested first and the i_2 job is posted to the view's queue,
                    // so it runs in a later pass on the main thread.
                    rv.post(
                        i_2(
                            7,
                            llm,
                            frag,
                            adapter,
                            rv
                        )
                    )
                } else {
                    Log.w("com.albevo.wave_iptv.EpgFragment", "focusFirstItem - Aucun élément dans l'adapter, focus sur RecyclerView")
                    // The pending-focus flag is cleared because no item exists to take that focus.
                    if (frag.groupFocusPending) {
                        frag.groupFocusPending = false
                    }
                    rv.requestFocus()
                }
            }

            // Focuses the item at targetIndex if it is on screen, otherwise retries once through
            // task 27 after 200 ms.
            25 -> {
                val recyclerView = any1 as RecyclerView
                val targetIndex = any2 as Ref.IntRef
                val llm = recyclerView.getLayoutManager() as? LinearLayoutManager
                // With no LinearLayoutManager both bounds are 0, so only index 0 reaches the
                // visible branch, where findViewByPosition is then not called.
                val firstVisible: Int = if (llm != null) llm.findFirstVisibleItemPosition() else 0
                val lastVisible: Int = if (llm != null) llm.findLastVisibleItemPosition() else 0
                // An index inside the visible range whose view is not laid out gets no focus and
                // no retry.
                if (targetIndex.element >= firstVisible && targetIndex.element <= lastVisible) {
                    val targetView = if (llm != null) llm.findViewByPosition(targetIndex.element) else null
                    if (targetView != null) {
                        targetView.requestFocus()
                    }
                } else {
                    // The same IntRef is passed on, so task 27 focuses whatever index it holds
                    // when it runs; any3 is the fallback view.
                    recyclerView.postDelayed(
                        l_2(
                            llm,
                            targetIndex,
                            any3 as View?,
                            27
                        ), 200L
                    )
                }
            }

            // Tries to focus the first list item and records a successful focus on the fragment;
            // falls back to focusing the RecyclerView.
            26 -> {
                val lmLayoutManager = any1 as LinearLayoutManager?
                val epgFragment = any2 as EpgFragment
                val recyclerView = any3 as RecyclerView
                val fcChild = if (lmLayoutManager != null) lmLayoutManager.findViewByPosition(0) else null

                if (fcChild != null) {
                    // The flag is set before requestFocus and cleared again only if focus is
                    // refused.
                    epgFragment.groupFocusPending = true
                    if (fcChild.requestFocus()) {
                        // On success the fragment marks catch-up as resolved and stamps both the
                        // uptime clock and its activity time.
                        epgFragment.catchupResolved = true
                        epgFragment.lastLoadTime = SystemClock.uptimeMillis()
                        epgFragment.updateLastActivityTime()
                    } else {
                        epgFragment.groupFocusPending = false
                    }
                } else {
                    if (epgFragment.groupFocusPending) {
                        epgFragment.groupFocusPending = false
                    }
                    recyclerView.requestFocus()
                }
            }

            // Second focus attempt: the item at the index held now, or the fallback view when that
            // item is not laid out.
            27 -> {
                val lm = any1 as LinearLayoutManager?
                val targetIndex = any2 as Ref.IntRef
                val immediateChild = if (lm != null) lm.findViewByPosition(targetIndex.element) else null


                if (immediateChild != null) {
                    immediateChild.requestFocus()
                } else {
                    // A null fallback leaves focus where it is.
                    if (any3 != null) {
                        (any3 as View?)!!.requestFocus()
                    }
                }
            }

            // Builds the time range and title for a programme and applies them through an
            // EpgDetailUpdater on the UI thread.
            28 -> {
                val frag = any1 as EpgFragment
                val entry = any2 as ProgramEntry
                val timeInfo = frag.formatTimeRange(entry.start, entry.end)
                val title: String
                // A programme without a title shows the unavailable-programme string.
                if (entry.title != null) {
                    title = entry.title
                } else {
                    title = frag.getString(R.string.programguide_unavailable_program)
                }
                // If the fragment has no activity, the update is dropped.
                frag.activity?.runOnUiThread(EpgDetailUpdater(any3 as TextView?, timeInfo, frag, title, 0))

            }

            else -> {
                // Any other task value restarts playback, and only when the fragment has a player
                // and is in favourite mode.
                val frag = any1 as EpgFragment
                val player = frag.player

                if (player != null && frag.favoriteMode) {
                    // The current item is read before stop and clearMediaItems, since clearing
                    // would lose it; any2 is used only when the player has none.
                    var targetMedia = player.getCurrentMediaItem()
                    if (targetMedia == null) {
                        targetMedia = any2 as MediaItem?
                    }
                    player.stop()
                    player.clearMediaItems()
                    if (targetMedia != null) {
                        player.setMediaItem(targetMedia)
                    } else {
                        // The URI is the last source; when it is null or empty, the job returns
                        // after the stop and clear above have already run, leaving the player with
                        // no item.
                        val uri = any3 as String?
                        if (uri == null || uri.length == 0) {
                            return
                        }
                        player.setMediaItem(MediaItem.fromUri(uri))
                    }
                    // prepare and play run for whichever item was set, then the fragment shows its
                    // loading dots.
                    player.prepare()
                    player.play()
                    frag.showLoadingDots()
                }
            }


        }
    }

}
