/*
 * Handles D-pad keys on the EPG grid. A horizontal press is consumed while the focused programme
 * row or the timeline row is scrolling. Fast repeats of the same key are throttled, and other
 * horizontal presses go to default focus handling. Up on the first row moves focus to a header
 * target, deferred with post while the grid is still scrolling. Releasing or cancelling a
 * horizontal key stops both rows and resets the throttle. The throttle state lives in
 * fragment.lastDayOffset and cacheTimestamp, which down events write and up events clear.
 */
package app.ui

import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProgramGuideGridView
import com.albevo.wave_iptv.ProgramGuideTimelineRow

class EpgKeyListener(
    val programGuideGrid: ProgramGuideGridView,
    val epgFragment: EpgFragment,
    val headerTarget: View,
    val secondaryHeaderTarget: View,
    val favoriteTab: Button,
    val allChannelsTab : Button,
    val timeTab: Button
) : View.OnKeyListener {
    /**
     * Returning true consumes the key; false lets the view's default focus search act.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val grid = programGuideGrid
        val fragment = epgFragment
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val timeRow = fragment.view?.findViewById<ProgramGuideTimelineRow>(R.id.programguide_time_row)
                    val filmRow = fragment.getFocusedRow()
                    // A missing row counts as idle (0). States 1 and 2 are RecyclerView's dragging
                    // and settling.
                    val filmState = filmRow?.scrollState ?: 0
                    val timeState = timeRow?.scrollState ?: 0

                    // Swallow horizontal keys while either row is dragging or settling
                    val shouldProtectFromScroll =
                        filmState == 2 ||
                                filmState == 1 ||
                                timeState == 2 ||
                                timeState == 1

                    if (shouldProtectFromScroll) {
                        Log.d(
                            "EpgFocus",
                            "DPAD_HORIZONTAL guard | rowState=" + filmState +
                                    ", timeState=" + timeState +
                                    ", repeat=" + event.repeatCount +
                                    ", currentFocus=" + EpgFragment.describeView(fragment.activity?.currentFocus)
                        )
                        return true
                    }

                    // Throttle repeated presses of the same key
                    val now = SystemClock.uptimeMillis()
                    // A first press (repeatCount 0) always passes. With defaultDurationMillis of
                    // 200 and a last accepted press at 10000, a repeat of the same key at 10150 is
                    // consumed. A repeat at 10250 passes and becomes the new timestamp. A
                    // cacheTimestamp of 0 means nothing has been recorded.
                    if (event.repeatCount > 0 && keyCode == fragment.lastDayOffset &&
                        fragment.cacheTimestamp != 0L &&
                        now - fragment.cacheTimestamp < fragment.defaultDurationMillis
                    ) {
                        return true
                    }

                    // Stores the key code and time, then returns false so focus moves normally.
                    fragment.lastDayOffset = keyCode
                    fragment.cacheTimestamp = now
                    return false
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Without a LinearLayoutManager both visible indices become -1, which favours
                    // moving to the header.
                    val layoutManager = grid.layoutManager as? LinearLayoutManager

                    val firstVisibleIndex = layoutManager?.findFirstVisibleItemPosition() ?: -1
                    val firstCompletelyVisibleIndex = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1

                    val canScrollUp = grid.canScrollVertically(-1)
                    val isScrolling = grid.scrollState != 0

                    val gridFocusedChild = grid.focusedChild
                    val gridFocusedRaw = grid.findFocus()
                    // focusedChild is the direct child holding focus. The fallback maps a deeper
                    // focused view to its item view.
                    val gridFocused = gridFocusedRaw?.let { grid.findContainingItemView(it) }
                    val focusedForComparison = gridFocusedChild ?: gridFocused

                    // Uses the layout manager's position when available, else the adapter
                    // position. With no focused item this is -1, which still counts as the first
                    // row.
                    val firstChildPosition = focusedForComparison?.let { child ->
                        if (layoutManager != null) layoutManager.getPosition(child) else grid.getChildAdapterPosition(child)
                    } ?: -1

                    val atTopOfGrid = firstChildPosition == 0

                    // Uses the focused child's top edge. With no focused child it is
                    // Int.MAX_VALUE, so that test alone never passes.
                    val alignmentBottom = gridFocusedChild?.top ?: Int.MAX_VALUE
                    // 24dp in pixels. At density 2.0 this is 48, so a focused child whose top is
                    // within 48px of the grid top counts as aligned.
                    val alignmentThreshold = (grid.resources.displayMetrics.density * 24.0f).toInt()

                    // When focus is on the first row (or on no row), any of these means Up cannot
                    // usefully scroll the grid, so focus moves to the header instead.
                    if (firstChildPosition <= 0 && (atTopOfGrid || !canScrollUp || firstVisibleIndex <= 0 || firstVisibleIndex == -1 ||
                        firstCompletelyVisibleIndex <= 0 ||
                        alignmentBottom <= alignmentThreshold)
                    ) {
                        // Chooses among the primary, secondary and tab views. A focused row at
                        // position 1 or later never reaches this point and falls through to return
                        // false.
                        val candidate = EpgFragment.findHeaderFocusTarget(headerTarget, secondaryHeaderTarget, favoriteTab, allChannelsTab, timeTab)
                        if (candidate == null) {
                            android.util.Log.w(
                                "EpgFocus",
                                "DPAD_UP header: aucun candidat focusable (scrollUp=" + canScrollUp + ", state=" + grid.scrollState + ", repeat=" + event.repeatCount + ")"
                            )
                            // The key is still consumed, so focus stays where it is.
                            return true
                        }

                        val targetDescription = EpgFragment.describeView(candidate)
                        val gridState = grid.scrollState
                        val repeat = event.repeatCount
                        val baseLog = "DPAD_UP header | scrollUp=" + canScrollUp +
                            ", state=" + gridState +
                            ", repeat=" + repeat +
                            ", firstVisible=" + firstVisibleIndex +
                            ", firstComplete=" + firstCompletelyVisibleIndex +
                            ", settling=" + isScrolling + ", target=" + targetDescription +
                            ", currentFocus=" + EpgFragment.describeView(fragment.activity?.currentFocus)

                        // On the first press during a scroll, the focus change is posted to run
                        // later. Repeats move focus immediately.
                        if (isScrolling && event.repeatCount == 0) {
                            android.util.Log.d("EpgFocus", "$baseLog (différé)")
                            grid.post(DeferredHeaderFocusRunnable(grid, fragment, headerTarget, secondaryHeaderTarget, favoriteTab, allChannelsTab, timeTab, candidate))
                        } else {
                            android.util.Log.d("EpgFocus", baseLog)
                            fragment.focusView(candidate, "EPG_UP_toHeader")
                        }
                        return true
                    }
                }

            }
        }
        else if (event.action == KeyEvent.ACTION_UP || event.isCanceled) {
            // Cancelled events are handled like a release.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val filmRow = fragment.getFocusedRow()
                    if (filmRow != null && filmRow.scrollState != 0) {
                        // Stops any drag or fling that would otherwise continue after the key is
                        // released.
                        filmRow.stopScroll()
                    }
                    val timeRow = fragment.view?.findViewById<ProgramGuideTimelineRow>(R.id.programguide_time_row)
                    if (timeRow != null && timeRow.scrollState != 0) {
                        timeRow.stopScroll()
                    }
                    // Clearing both values makes the next press start unthrottled.
                    fragment.lastDayOffset = 0
                    fragment.cacheTimestamp = 0
                    return true
                }
            }
        }
        // Every key or action not handled above, including Up away from the first row, goes to
        // default handling.
        return false
    }
}
