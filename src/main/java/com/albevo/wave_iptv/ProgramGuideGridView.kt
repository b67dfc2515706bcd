package com.albevo.wave_iptv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.leanback.widget.VerticalGridView
import app.ui.ChannelSchedule
import app.ui.GridAdapter
import app.ui.ProgramEntry
import app.ui.ProgramGuideListener
import guide.ChildFocusListener
import guide.ScheduleSelectionListener

/**
 * Vertical grid of channel rows. It reports focus moves and the programme selected inside its
 * rows, and redraws its rows when the schedule's time range moves.
 */
class ProgramGuideGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : VerticalGridView(context, attrs, defStyle) {

    companion object {
        @JvmField val TAG: String = ProgramGuideGridView::class.java.name
    }

    /**
     * Focus-out flags of the grid, as leanback's layout manager keeps them: 0x800 lets focus leave
     * through the front (top), 0x1000 through the end (bottom), 0x2000 and 0x4000 through the
     * sides. focusSearch applies them.
     */
    class FocusFlags {
        var z: Int = 0x800 or 0x1000 or 0x2000 or 0x4000
    }

    val O0 = FocusFlags()

    private var childFocusListener: ChildFocusListener? = null
    private var scheduleSelectionListener: ScheduleSelectionListener? = null
    private var keepCurrentProgramFocused = false
    private var focusWrapAround = false
    private var overlapStart = 0
    private val scheduleListener = ProgramGuideListener(this)
    var selectedSchedule: ProgramEntry? = null
        private set

    var programManager: ChannelSchedule? = null
        set(value) {
            field?.listeners?.remove(scheduleListener)
            field = value
            value?.listeners?.add(scheduleListener)
        }

    fun setFeatureKeepCurrentProgramFocused(enabled: Boolean) { keepCurrentProgramFocused = enabled }
    fun setFeatureFocusWrapAround(enabled: Boolean) { focusWrapAround = enabled }
    fun setOverlapStart(pixels: Int) { overlapStart = pixels }
    fun setChildFocusListener(listener: ChildFocusListener?) { childFocusListener = listener }
    fun setScheduleSelectionListener(listener: ScheduleSelectionListener?) { scheduleSelectionListener = listener }

    /** Called by a programme view when it takes focus. */
    fun onProgramFocused(schedule: ProgramEntry?) {
        if (schedule == selectedSchedule) return
        selectedSchedule = schedule
        scheduleSelectionListener?.onSelectionChanged(schedule)
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        val old = findFocus()
        super.requestChildFocus(child, focused)
        childFocusListener?.onRequestChildFocus(old, focused)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        val next = super.focusSearch(focused, direction)
        if (focused != null && isViewInside(focused) && (next == null || !isViewInside(next))) {
            val allowed = when (direction) {
                View.FOCUS_UP -> O0.z and 0x800 != 0
                View.FOCUS_DOWN -> O0.z and 0x1000 != 0
                View.FOCUS_LEFT -> O0.z and 0x2000 != 0
                View.FOCUS_RIGHT -> O0.z and 0x4000 != 0
                else -> true
            }
            if (!allowed) return focused
        }
        // Without wrap-around, focus leaving the last row downward stays where it is.
        if (!focusWrapAround && direction == View.FOCUS_DOWN && next != null && focused != null &&
            !isViewInside(next) && isViewInside(focused)) {
            val position = getChildAdapterPosition(findContainingItemView(focused) ?: return next)
            if (position == (adapter?.itemCount ?: 0) - 1) return focused
        }
        return next
    }

    private fun isViewInside(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === this) return true
            current = current.parent as? View
        }
        return false
    }

    /** Re-binds every row so programme widths follow the current time range. */
    fun refreshGrid() {
        (adapter as? GridAdapter)?.rebuildRows() ?: adapter?.notifyDataSetChanged()
    }

    /** Re-lays out the visible rows after the schedule's window moved. */
    fun refreshGuide(reason: Any?) {
        for (i in 0 until childCount) {
            val row = getChildAt(i)?.findViewById<ProgramGuideRowGridView>(com.oscar.flix.R.id.row) ?: continue
            ProgramGuideRowGridView.refreshRow(row)
        }
    }
}
