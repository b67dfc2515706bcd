/*
 * Runnable that performs one deferred action on an EpgFragment, picked by type, so callers can
 * post it to a view, handler or the UI thread. Branches read and write the fragment's fields
 * directly, and some queue further work: 14 posts type 1 or 2 after a delay, 16 hands type 15 to
 * the UI thread, and 18 swaps the fragment's pending EpgTask2. Types 6 and 5 pair up: 6 saves the
 * day, part of day and date, then moves the guide to now with filters dimmed; 5 restores the saved
 * selection and re-enables the filters.
 */
package app.ui

import fa.ChannelCache

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.threeten.bp.LocalDate
import org.threeten.bp.Instant as EpochInstant
import org.threeten.bp.ZonedDateTime as ZonedDateTimeValue
import androidx.media3.exoplayer.analytics.InlineHelpers
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProgramGuideFragment

/** Deferred action on the EPG fragment; [type] selects which one runs. */
class EpgTask(val type: Int, val fragment: EpgFragment) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                // Collapses the static menu only if it is not already collapsed, so a repeated
                // post leaves a collapsed menu untouched.
                if (!EpgFragment.isCollapsed(fragment.staticMenuState)) {
                    fragment.collapseStaticMenu(true)
                }
            }

            1 -> {
                // Runs only when offsetMinutes is null and no filter control holds focus; type 14
                // posts this 600 ms after showing the menu, and clearing focusRestorePending here
                // ends that pending restore.
                if (fragment.offsetMinutes == null && !fragment.isFilterControlFocused()) {
                    fragment.focusCurrentGroup()
                    fragment.focusRestorePending = false
                }
            }

            2 -> fragment.scrollToStart()

            3 -> fragment.requestGroupListFocus()

            4 -> fragment.scrollToSelectedChannel()

            5 -> {
                // Leaves the now-mode entered by type 6: focus links are rebuilt and viewMode
                // false goes to InlineHelpers.putBoolean with the preferences from
                // MultiDispatcher, where type 6 passes true.
                fragment.linkMenuFocusRight()
                fragment.setupFocusNavigation()
                InlineHelpers.putBoolean(
                    MultiDispatcher.getInstance(fragment.requireContext()).target as SharedPreferences,
                    "viewMode",
                    false
                )

                fragment.isFocusPending = false
                fragment.didScrollToBestProgramme = false
                fragment.resetFilterViews()
                // pendingFocusIndex, errorCode and currentDate2 hold the day index, part-of-day
                // index and date that type 6 saved; a null pendingFocusIndex leaves day and date
                // as they are, and a null errorCode leaves the part of day.
                if (fragment.pendingFocusIndex != null) {
                    val pendingDayIndex = fragment.pendingFocusIndex!!.toInt()
                    fragment.selectedDayIndex = pendingDayIndex
                    if (fragment.currentDate2 != null) {
                        fragment.currentDate = fragment.currentDate2!!
                    }
                    fragment.updateDayFilterByOffset(pendingDayIndex)
                }
                if (fragment.errorCode != null) {
                    fragment.partOfDayIndex = fragment.errorCode!!.toInt()
                    fragment.updatePartOfDayFilter()
                }

                fragment.setFilterViewsEnabled(true)
                fragment.onDateSelected(fragment.currentDate)

                fragment.pendingFocusIndex = null
                fragment.errorCode = null
                fragment.currentDate2 = null

                fragment.programManager.jumpTo(System.currentTimeMillis())
                fragment.updateFocusability()
            }

            6 -> {
                // Save the current selection before it is overwritten, so type 5 can put it back.
                fragment.pendingFocusIndex = fragment.selectedDayIndex
                fragment.errorCode = fragment.partOfDayIndex
                fragment.currentDate2 = fragment.currentDate
                val hourOfDay = ZonedDateTimeValue.ofInstant(
                    EpochInstant.now(),
                    fragment.zone
                ).hour
                // Maps the zone's current hour to a part of day: before 12 gives 0, 12 to 18 gives
                // 1, 19 onward gives 2; at 14:30 the hour 14 yields 1.
                val newPart = when {
                    hourOfDay < 12 -> 0
                    hourOfDay < 19 -> 1
                    else -> 2
                }
                // daysBefore is the day index this reset selects, paired with LocalDate.now().
                val dayChanged = fragment.selectedDayIndex != fragment.daysBefore
                val partChanged = fragment.partOfDayIndex != newPart
                // Only changed values are reapplied, and refreshContent plus onDateSelected run
                // here just when the day or part actually moved, so a selection already on
                // daysBefore and the current part skips them.
                if (dayChanged) {
                    fragment.selectedDayIndex = fragment.daysBefore
                    fragment.currentDate = LocalDate.now()
                    fragment.updateDayFilterByOffset(fragment.daysBefore)
                }
                if (partChanged) {
                    fragment.partOfDayIndex = newPart
                    fragment.updatePartOfDayFilter()
                }
                if (dayChanged || partChanged) {
                    fragment.didScrollToBestProgramme = false
                    fragment.refreshContent(false)
                    fragment.onDateSelected(fragment.currentDate)
                }
                fragment.setFilterViewsEnabled(false)
                fragment.updateGridView(true)
                fragment.linkMenuFocusRight()
                fragment.setupFocusNavigation()
                ProgramGuideFragment.scrollToNow(fragment, false, 2)
                InlineHelpers.putBoolean(
                    MultiDispatcher.getInstance(fragment.requireContext()).target as SharedPreferences,
                    "viewMode",
                    true
                )

                fragment.isFocusPending = false
                fragment.selectedDate = fragment.currentDate
                fragment.selectedChannelIndex = fragment.selectedPartOfDay()
                val today = LocalDate.now()
                // Both filter containers are dimmed to half opacity and made unclickable and
                // unfocusable; if focus sat inside one, it moves to actionButton so it is not left
                // on a view that can no longer hold it.
                val filtersContainer = fragment.view?.findViewById<View>(R.id.programguide_day_filter)
                if (filtersContainer != null) {
                    filtersContainer.alpha = 0.5f
                    filtersContainer.isClickable = false
                    filtersContainer.isFocusable = false
                    if (filtersContainer.hasFocus()) {
                        fragment.actionButton?.requestFocus()
                    }
                }
                val timePager =
                    fragment.view?.findViewById<View>(R.id.programguide_time_of_day_filter)
                if (timePager != null) {
                    timePager.alpha = 0.5f
                    timePager.isClickable = false
                    timePager.isFocusable = false
                    if (timePager.hasFocus()) {
                        fragment.actionButton?.requestFocus()
                    }
                }

                fragment.updateDayFilterByDate(today)
                fragment.updateTimeOfDayFilterLabel(fragment.currentPartOfDayIndex())

                // today is read once above, so the filter label and this check use the same date;
                // a differing currentDate reloads through onDateSelected, otherwise only the grid
                // is redrawn.
                if (fragment.currentDate != today) {
                    fragment.onDateSelected(today)
                } else {
                    fragment.updateGridView(false)
                }
            }

            7 -> {
                // Empties the grid adapter and sets an error state; the message depends on whether
                // currentFilter equals the favourites label, so the comparison is on the displayed
                // text.
                val adapter = fragment.gridAdapter
                if (adapter != null) {
                    adapter.submitData(emptyList(), emptyMap())
                }
                if (fragment.currentFilter == fragment.getString(R.string.favoris)) {
                    fragment.state = ErrorState(fragment.getString(R.string.text_vous_navez_aucune_chaine_en_favori))
                } else {
                    fragment.state = ErrorState(fragment.getString(R.string.programguide_error_fetching_content))
                }
            }

            8 -> fragment.hidePreviewBadge()

            9 -> {
                // Only in EPG mode; a jumpTo exception is logged instead of propagating out of
                // run.
                if (fragment.viewMode == EpgAdapter2.EPG) {
                    try {
                        fragment.programManager.jumpTo(System.currentTimeMillis())
                    } catch (e: Exception) {
                        Log.e("com.albevo.wave_iptv.EpgFragment", "[EPG-FavRestore] jumpTo courant échoué après snap intempestif", e)
                    }
                }
            }

            10 -> fragment.refreshIfNeeded()

            11 -> fragment.retryRenderGuide(0)

            12 -> {
                // Hides the loading spinner; when the fragment has no view this does nothing.
                val loadingView = fragment.view?.findViewById<ProgressBar>(R.id.programguide_loading)
                if (loadingView != null) {
                    loadingView.visibility = View.GONE
                }
            }

            13 -> fragment.focusChannel("retry")

            14 -> {
                // Focus fallback, guarded like types 1 and 28. Branches are tried in order:
                // favourites mode with the last selected channel, a pending focus restore in EPG
                // mode, a one-shot integrated menu focus in EPG mode, and otherwise the grid; any
                // exception is logged and dropped.
                if (fragment.offsetMinutes == null && !fragment.isFilterControlFocused()) {
                    try {
                        if (ChannelCache.favoritesMode && fragment.favoritesActive2) {
                            Log.d("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Mode favoris détecté, tentative de focus sur la chaîne courante")
                            val channelId = ChannelCache.getLastSelectedChannelId()
                            if (!channelId.isNullOrEmpty()) {
                                try {
                                    // The stored id is parsed and turned back into text, so "007"
                                    // becomes "7" before lookup; a non-numeric id lands in the
                                    // NumberFormatException handler and falls through to the
                                    // scrollToStart fallback.
                                    val targetChannelId = Integer.parseInt(channelId)
                                    if (fragment.focusOnChannel(targetChannelId.toString())) {
                                        Log.d("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Focus réussi sur la chaîne $targetChannelId en mode favoris")
                                        return
                                    }
                                    Log.w("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Impossible de trouver la chaîne $targetChannelId en mode favoris, fallback général")
                                } catch (e: NumberFormatException) {
                                    Log.e("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: ID chaîne invalide: $channelId", e)
                                }
                            }
                            if (fragment.offsetMinutes == null && !fragment.isFilterControlFocused()) {
                                fragment.scrollToStart()
                            }
                        } else if (fragment.focusRestorePending && !fragment.channelChangePending && fragment.viewMode == EpgAdapter2.EPG) {
                            // The menu is shown only when no drawer sync is pending; type 1 then
                            // runs 600 ms later to focus the current group and clear
                            // focusRestorePending.
                            if (!fragment.drawerSyncPending) {
                                fragment.showIntegratedMenu(true)
                            }
                            val parentView = fragment.view
                            if (parentView != null) {
                                parentView.postDelayed(
                                    EpgTask(1, fragment), 600L
                                )
                            }
                        } else if (fragment.viewMode == EpgAdapter2.EPG && fragment.integratedMenuFocus) {
                            // integratedMenuFocus is consumed once; on today's date type 2 scrolls
                            // to the start after 200 ms, on any other date focus goes to
                            // actionButton instead.
                            fragment.integratedMenuFocus = false
                            if (fragment.currentDate == LocalDate.now()) {
                                val parentView = fragment.view
                                if (parentView != null) {
                                    parentView.postDelayed(
                                        EpgTask(2, fragment
                                        ), 200L
                                    )
                                }
                            } else {
                                fragment.actionButton?.requestFocus()
                            }
                        } else {
                            // In GRID mode a pending restore is dropped, since the restore branch
                            // above only runs in EPG mode.
                            if (fragment.focusRestorePending && fragment.viewMode == EpgAdapter2.GRID) {
                                fragment.focusRestorePending = false
                            }
                            // GRID mode targets recyclerView, other modes the guide grid; the
                            // first attached child is preferred over the container, and nothing
                            // happens if the target already has focus.
                            val targetGrid = if (fragment.viewMode == EpgAdapter2.GRID) fragment.recyclerView else fragment.requireGridView()
                            if (targetGrid != null && !targetGrid.hasFocus()) {
                                if (targetGrid.childCount > 0) {
                                    targetGrid.getChildAt(0)?.requestFocus()
                                } else {
                                    targetGrid.requestFocus()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Erreur.", e)
                    }
                }
            }

            15 -> {
                // Refreshes the progress bars, then updates the detail progress only when a
                // current channel exists and all three detail views are found; otherwise run
                // returns after the bar update.
                fragment.updateProgressBars()
                val channel =
                    fragment.currentChannel ?: return
                val detailProgressBar =
                    fragment.view?.findViewById<ProgressBar>(R.id.programguide_detail_progress)
                val progressContainer =
                    fragment.view?.findViewById<View>(R.id.programguide_detail_progress_container)
                val progressText =
                    fragment.view?.findViewById<TextView>(R.id.programguide_detail_progress_text)
                if (detailProgressBar == null || progressContainer == null || progressText == null) {
                    return
                }
                fragment.updateProgramProgress(channel, detailProgressBar, progressContainer, progressText)
            }

            16 -> {
                // Forwards to type 15 on the UI thread; with no activity attached the update is
                // dropped.
                val activity = fragment.activity
                if (activity != null) {
                    activity.runOnUiThread(EpgTask(15, fragment))
                }
            }

            17 -> fragment.requestGroupListFocus()

            18 -> {
                // Only while the fragment is added and not detached. Any earlier pendingRunnable
                // is removed from focusHandler2 before a new EpgTask2 is stored and posted 300 ms
                // out, so a repeated run replaces the queued callback rather than adding a second.
                if (fragment.isAdded && !fragment.isDetached) {
                    fragment.focusCurrentGroup()
                    val previous = fragment.pendingRunnable
                    val handler = fragment.focusHandler2
                    if (previous != null) {
                        handler.removeCallbacks(previous)
                    }
                    val delayed = EpgTask2(2, fragment)
                    fragment.pendingRunnable = delayed
                    handler.postDelayed(delayed, 300L)
                }
            }

            19 -> {
                fragment.focusFirstVisibleControl()
                fragment.hasFocus = false
            }

            20 -> {
                // Needs a non-null offsetMinutes and an added fragment, the reverse of the
                // offsetMinutes guard on types 1, 14 and 28.
                if (fragment.offsetMinutes == null || !fragment.isAdded) {
                    return
                }
                fragment.restoreFocusBasedOnCache()
            }

            21 -> fragment.refreshGuideView()

            22 -> {
                // Rebinds the row adapter of each visible guide row, both ends included: first 3
                // and last 5 visits 3, 4 and 5. A layout manager that is not a LinearLayoutManager
                // ends run early. When nothing is visible both positions are -1
                // (RecyclerView.NO_POSITION), so the loop runs once at -1, finds no holder and
                // stops.
                val lm = fragment.requireGridView().layoutManager as? LinearLayoutManager ?: return
                val firstVisible = lm.findFirstVisibleItemPosition()
                val lastVisible = lm.findLastVisibleItemPosition()
                if (firstVisible > lastVisible) {
                    return
                }
                var index = firstVisible
                while (true) {
                    val holder = fragment.requireGridView().findViewHolderForAdapterPosition(index)
                    if (holder is ProgramGuideRowViewHolder) {
                        val rowRecycler = holder.itemView.findViewById<RecyclerView?>(R.id.row)
                        val adapter2 = rowRecycler?.adapter
                        if (adapter2 is ProgramRowAdapter) {
                            adapter2.notifyDataSetChanged()
                        }
                    }
                    if (index == lastVisible) {
                        break
                    }
                    index++
                }
            }

            23 -> {
                if (!EpgFragment.isCollapsed(fragment.staticMenuState)) {
                    fragment.collapseStaticMenu(true)
                }
            }

            24 -> {
                val focus = fragment.activity?.currentFocus
                if (focus == null || !focus.isShown) {
                    fragment.restoreFocusBasedOnCache()
                }
            }

            25 -> {
                // restorePendingMenuFocus goes first; the cache restore runs only when it returns
                // false and offsetMinutes is set.
                if (!fragment.restorePendingMenuFocus() && fragment.offsetMinutes != null) {
                    fragment.restoreFocusBasedOnCache()
                }
            }

            26 -> {
                if (!fragment.isAdded || fragment.isDetached) {
                    return
                }
                if (!fragment.drawerSyncPending) {
                    fragment.showIntegratedMenu(false)
                }
                fragment.catchupResolved = false
                fragment.lastLoadTime = 0L
                fragment.retryRenderGuide(0)
            }

            27 -> {
                try {
                    val lm = fragment.recyclerView
                    // Falls back step by step: position 0 when the layout manager is not a
                    // GridLayoutManager, the RecyclerView itself when no holder is bound there,
                    // and on any exception a plain focus request on recyclerView.
                    val firstPos =
                        (lm?.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition()
                            ?: 0
                    val vh = lm?.findViewHolderForAdapterPosition(firstPos)
                    val target = vh?.itemView ?: fragment.recyclerView
                    target?.requestFocus()
                } catch (e: Exception) {
                    fragment.recyclerView?.requestFocus()
                }
            }

            28 -> {
                // Same guard as types 1 and 14: no scroll while offsetMinutes is set or a filter
                // control has focus.
                if (fragment.offsetMinutes == null && !fragment.isFilterControlFocused()) {
                    fragment.scrollToStart()
                }
            }

            else -> fragment.restoreFocusBasedOnCache()
        }
    }
}
