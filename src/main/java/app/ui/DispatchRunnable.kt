/*
 * Runs deferred UI work: each DispatchRunnable holds a target object and a kind code, and run()
 * casts the target to the type that kind expects and performs one short action on it. All state
 * lives in those two fields, so one class can be passed as a plain Runnable for many screens. The
 * actions cover search result loading, focus restoring, program guide refreshes, player controls,
 * onboarding views and profile ordering. A kind that matches no branch does nothing.
 */
package app.ui

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.app.h_2
import androidx.leanback.app.p_2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.CoroutineWorker
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.textfield.TextInputLayout
import com.oscar.flix.R
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.GroupVisibilityFragment
import com.albevo.wave_iptv.MyApplication
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.ProgramGuideItemView
import com.albevo.wave_iptv.ProgramGuideRowGridView
import com.albevo.wave_iptv.QRConnectionFragment
import com.albevo.wave_iptv.SettingsActivity
import com.albevo.wave_iptv.SynopsisAutoScrollView
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.onboarding.slides.WelcomeSlideFragment
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel
import app.util.DownloadProgress
import app.util.TaggedDelegate
import app.customgroups.ViewLayoutListener
import cards.FilmCardListener
import app.session.SessionManager2
import java.time.LocalDate
import common.PostedScrollAction as ItemChangeNotifier

// Runs one of several deferred UI actions on [target], chosen by [kind].
class DispatchRunnable(val target: Any, val kind: Int) : Runnable {
    /**
     * The target is cast inside each branch, so the caller must pair each kind with the matching
     * target type; a mismatch throws ClassCastException when the runnable runs, not when it is
     * built.
     */
    override fun run() {
        when (kind) {
            // Checks only the rows currently visible in the search grid and starts loading for
            // films whose data is incomplete. sessionTracker is cleared at the end in every case,
            // even when the recycler, adapter or layout manager is missing.
            0 -> {
                val activity = (target as h_2).owner as GlobalSearchActivity
                val recyclerView = activity.resultsRecycler
                val adapter = activity.resultsAdapter
                if (recyclerView != null && adapter != null && recyclerView.layoutManager != null) {
                    // The cast assumes a GridLayoutManager; any other manager type throws here.
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    val first = layoutManager.findFirstVisibleItemPosition()
                    val last = layoutManager.findLastVisibleItemPosition()
                    // A position of -1 means nothing is visible, for example an empty grid, so the
                    // loop is skipped.
                    if (first != -1 && last != -1) {
                        for (i in first..last) {
                            // Visible positions can outrun the list if items changed after layout;
                            // with first=0, last=5 and 4 items, only positions 0 to 3 are checked.
                            if (i < 0 || i >= adapter.items.size) continue
                            val item = adapter.items[i]
                            val tag = item?.javaClass?.simpleName ?: "null"

                            if (item is FilmEntity) {
                                val key = SearchResultsAdapter.filmKey(item)
                                val isIncomplete = SearchResultsAdapter.isIncomplete(item)
                                val isLoading = key in adapter.loadingKeys
                                val isAlreadyLoaded = key in adapter.loadedKeys
                                Log.d("GlobalSearchAdapter", "[triggerFilmLoad] Pos: $i, Type: FilmEntity, Name: ${item.name}, Incomplete: $isIncomplete, Loading: $isLoading, Loaded: $isAlreadyLoaded")
                                // A film is requested only when it is incomplete and its key is in
                                // neither loadingKeys nor loadedKeys, so a film already loading or
                                // loaded is not requested again by this pass.
                                if (isIncomplete && !isLoading && !isAlreadyLoaded) {
                                    Log.d("GlobalSearchAdapter", "[triggerFilmLoad] Chargement nécessaire pour film: ${item.name} (pos: $i)")
                                    adapter.loadFilm(item, key)
                                } else {
                                    Log.v("GlobalSearchAdapter", "[triggerFilmLoad] Pas de chargement pour film: ${item.name} (raison: Incomplete=$isIncomplete, Loading=$isLoading, Loaded=$isAlreadyLoaded)")
                                }
                            } else if (item is SearchResult) {
                                // A SearchResult is treated as a film only when its type equals
                                // "film" ignoring case and its data really is a FilmEntity; other
                                // results are skipped without a log line.
                                if (item.type.equals("film", ignoreCase = true)) {
                                    (item.data as? FilmEntity)?.let { filmGetter ->
                                        val key = SearchResultsAdapter.filmKey(filmGetter)
                                        val isIncomplete = SearchResultsAdapter.isIncomplete(filmGetter)
                                        val isLoading = key in adapter.loadingKeys
                                        val isAlreadyLoaded = key in adapter.loadedKeys
                                        Log.d("GlobalSearchAdapter", "[triggerFilmLoad] Pos: $i, Type: SearchResult(Film), Name: ${filmGetter.name}, Incomplete: $isIncomplete, Loading: $isLoading, Loaded: $isAlreadyLoaded")
                                        if (isIncomplete && !isLoading && !isAlreadyLoaded) {
                                            Log.d("GlobalSearchAdapter", "[triggerFilmLoad] Chargement nécessaire pour SearchResult film: ${filmGetter.name} (pos: $i)")
                                            adapter.loadFilm(filmGetter, key)
                                        } else {
                                            Log.v("GlobalSearchAdapter", "[triggerFilmLoad] Pas de chargement pour SearchResult film: ${filmGetter.name} (raison: Incomplete=$isIncomplete, Loading=$isLoading, Loaded=$isAlreadyLoaded)")
                                        }
                                    }
                                }
                            } else {
                                Log.v("GlobalSearchAdapter", "[triggerFilmLoad] Pos: $i, Type: $tag -> Ignoré pour chargement film.")
                            }
                        }
                    }
                }
                activity.sessionTracker = null
            }
            // Rebinds every row so that visible cards redraw; an empty list skips the call.
            2 -> {
                val adapter = target as FilmsAdapter
                if (adapter.items.isNotEmpty()) {
                    adapter.notifyItemRangeChanged(0, adapter.items.size)
                }
            }
            3 -> {
                val fragment = (target as TaggedDelegate).owner as GroupListFragment
                val focused = fragment.recyclerView.focusedChild
                // Focus goes to the child that already holds focus, else the first child, else the
                // list itself, so a key press finds a target even in an empty list.
                when {
                    focused != null -> focused.requestFocus()
                    fragment.recyclerView.childCount > 0 -> fragment.recyclerView.getChildAt(0)?.requestFocus()
                    else -> fragment.recyclerView.requestFocus()
                }
            }
            // The first row is focused if there is one; focusSection is set to 1 before
            // updateFocus so that the update works on that section.
            4 -> {
                val fragment = target as GroupVisibilityFragment
                if (fragment.recyclerView.childCount > 0) {
                    fragment.recyclerView.getChildAt(0).requestFocus()
                }
                fragment.focusSection = 1
                fragment.updateFocus()
            }
            5 -> {
                MyApplication.runDeferredInit(target as MyApplication)
            }
            6 -> {
                ProgramGuideItemView.refreshState(target as ProgramGuideItemView)
            }
            7 -> {
                // Each listener of the schedule is told in list order.
                for (cb in (target as ChannelSchedule).listeners) cb.onStop2()
            }
            8 -> {
                ProgramGuideRowGridView.refreshRow((target as ProgramGuideRowViewHolder).rowGrid)
            }
            // Keeps the panel's current program in step with the clock, and only while the panel
            // shows today's date.
            9 -> {
                val panel = target as ChannelPanel
                if (panel.selectedDate != LocalDate.now()) return
                val index = panel.currentIndex
                // Guards the index; -1, stored below when no program is active, leads to a new search.
                if (index < -1 || index >= panel.getItemCount()) return
                // An index of -1 means no current program, so current is null and the search below
                // runs.
                val current = if (index >= 0) panel.getProgram(panel.currentIndex) else null
                val now = System.currentTimeMillis()
                val activity = panel.activity
                val handler = panel.handler
                // When there is no current program or it has ended, the programs are scanned from
                // the start. Example: current ends at 10:00 and it is now 10:05; the first program
                // that DownloadProgress reports as active becomes current, and an
                // ItemChangeNotifier is posted with the old and new index.
                if (current == null || now > current.endTime) {
                    val program = panel.channel.programs
                    for (i in program.indices) {
                        val key = program[i]
                        val progress = DownloadProgress.compute(activity, key.startTime, key.endTime)
                        if (progress != null && progress.isActive) {
                            // The old program is unflagged before the new one is flagged.
                            current?.isCurrent = false
                            key.isCurrent = true
                            val prev = panel.currentIndex
                            panel.currentIndex = i
                            handler.post(ItemChangeNotifier(prev, i, 1, panel))
                            return
                        }
                    }
                    // No program is active right now, so -1 is stored and the next run searches
                    // again from the first program.
                    panel.currentIndex = -1
                } else {
                    // The current program is still running, so only its progress value is posted;
                    // 0 is sent when progress is null or not active.
                    val progress = DownloadProgress.compute(activity, current.startTime, current.endTime)
                    handler.post(androidx.media3.exoplayer.audio.DispatchRunnable(panel, if (progress != null && progress.isActive) progress.progress else 0, 11))
                }
            }
            // Runs when the QR wait times out: the listener is stopped first, then the status text
            // shows the timeout message; a missing status view is skipped.
            10 -> {
                val fragment = target as QRConnectionFragment
                Log.w("QRConnectionFragment", "QR Code timeout - stopping listener")
                fragment.stopListening()
                fragment.statusText?.setText(R.string.qr_status_timeout)
            }
            11 -> {
                SettingsActivity.defaultIndex
                (target as PlaylistSettingsFragment).refreshPlaylists()
            }
            12 -> {
                val view = (target as p_2).b as SynopsisAutoScrollView
                // Only when auto-scroll is on and the user is not touching the view: it jumps back
                // to the top, clears the bottom pause and reposts scrollRunnable to start the next
                // cycle.
                if (view.autoScrollEnabled && !view.isUserInteracting) {
                    Log.d("SynopsisAutoScrollView", "scrollRunnable : fin pause bas, retour haut instantané")
                    view.scrollTo(0, 0)
                    view.isPausedAtBottom = false
                    view.scrollHandler.post(view.scrollRunnable)
                }
            }
            13 -> {
                VideoPlayerActivity.forcedSubtitleKeywords
                (target as PlayerController).activity.updatePlayerUi()
            }
            // Scrolls the related-content list to the current index and centres it. The offset is
            // half the list height minus half the item height: a 600 px list and a 100 px item
            // give 250 px.
            14 -> {
                val cb = target as PlayerAnimationListener
                val activity = cb.activity
                // Either the display mode callback or the related list being absent ends the
                // action with nothing done.
                val manager = activity.displayModeCallback ?: return
                val recycler = activity.relatedRecyclerView ?: return
                val index = manager.currentIndex
                // An index of -1 means there is no current item, so focus goes to the list itself.
                if (index == -1) {
                    Log.d("VideoPlayerActivity", "[RelatedContent] Pas d'index courant, focus sur RecyclerView")
                    recycler.requestFocus()
                    return
                }
                val layoutManager = recycler.layoutManager as LinearLayoutManager?
                if (layoutManager != null) {
                    val item = layoutManager.findViewByPosition(index)
                    // If the item view is not laid out yet its height counts as 0, so its top edge
                    // lands at the middle of the list.
                    val height = item?.height ?: 0
                    layoutManager.scrollToPositionWithOffset(index, recycler.height / 2 - height / 2)
                    android.util.Log.d("VideoPlayerActivity", "[RelatedContent] Scroll vers l'index courant $index avec offset")
                    recycler.post(androidx.activity.o_2(cb, layoutManager, index, 17))
                } else {
                    // Without a LinearLayoutManager the list only scrolls to the index, with no
                    // centring, and takes focus.
                    recycler.scrollToPosition(index)
                    Log.d("VideoPlayerActivity", "[RelatedContent] Scroll (fallback) vers l'index courant $index")
                    recycler.requestFocus()
                }
            }
            15 -> {
                // Resets the synopsis view to the top with auto-scroll stopped and both flags
                // cleared. The listener registered last then waits for the next global layout,
                // when the view's new size is known.
                val view = ((target as TaggedDelegate).target as VideoPlayerActivity).synopsisView
                view.stopAutoScroll()
                view.scrollTo(0, 0)
                view.isPausedAtBottom = false
                view.isUserInteracting = false
                view.viewTreeObserver.addOnGlobalLayoutListener(ViewLayoutListener(view, 4))
            }
            16 -> {
                val cb = target as TvPlayerAnimationListener
                VideoPlayerActivity_TV.RETRY_DELAY_SECONDS
                cb.activity.refreshControls()
            }
            17 -> {
                val cb = target as TvPlayerAnimationListener
                cb.activity.channelList.getChildAt(0)?.requestFocus()
            }
            18 -> {
                (target as FilmCardListener).titleView.setSelected(true)
            }
            23 -> {
                val mgr = target as SessionManager2
                // The session is cleared: no user, no playlist.
                mgr.setActiveUserId(-1L)
                mgr.setActivePlaylistId(-1L)
            }
            // Hides the spinner and loading message and shows the parallel progress section; each
            // view is looked up by id and skipped if it is absent.
            24 -> {
                AppIntroActivity.stepNames
                val container = target as FrameLayout
                container.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                container.findViewById<TextView>(R.id.loadingMessage)?.visibility = View.GONE
                container.findViewById<View>(R.id.parallelProgressSection)?.visibility = View.VISIBLE
            }
            // Animates the image back to its normal scale over 200 ms.
            25 -> {
                (target as ImageView).animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200L)
                    .start()
            }
            // Focuses the intro's next button, but only while the fragment is attached to an
            // activity and the button exists.
            26 -> {
                val activity = (target as WelcomeSlideFragment).activity
                if (activity != null) {
                    val btn = activity.findViewById<View?>(com.github.appintro.R.id.next)
                    if (btn != null) {
                        btn.requestFocus()
                    }
                }
            }
            // Builds the profile list: users whose id is in hiddenUserIds are dropped, and the
            // active user, if found, moves to the front while the rest keep DAO order. Example:
            // users 1, 2 and 3 with active id 2 and user 3 hidden give [2, 1].
            28 -> {
                val vm = target as ProfileSelectionViewModel
                val profiles = vm.profiles
                val excluded = ProfileSelectionViewModel.hiddenUserIds
                val dao = vm.userDao
                try {
                    val currentId = vm.userPreferences.getActiveUserId()
                    val all = dao.getAll() as List<UserEntity>
                    val filtered = all.filterNot { it.userId in excluded }
                    val result = mutableListOf<UserEntity>()
                    // An active id of -1 means no user is active, so nobody is moved to the front.
                    val current = if (currentId != -1L) filtered.find { it.userId == currentId } else null
                    if (current != null) {
                        result.add(current)
                        filtered.filterTo(result) { it.userId != currentId }
                    } else {
                        result.addAll(filtered)
                    }
                    profiles.postValue(result)
                } catch (e: Exception) {
                    android.util.Log.e("ProfileSelectionVM", "Erreur lors du chargement/réorganisation des profils", e)
                    val all = dao.getAll() as List<UserEntity>
                    val filtered = all.filterNot { it.userId in excluded }
                    profiles.postValue(filtered)
                }
            }
        }
    }
}
