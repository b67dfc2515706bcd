package com.albevo.wave_iptv

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.ViewLayoutListener
import app.ui.ChannelSchedule
import app.ui.DefaultClock
import app.ui.SimpleChannel

/** One channel's row of programmes in the guide, scrolled horizontally with the timeline. */
class ProgramGuideRowGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    companion object {
        /** Moves the row so that it shows the schedule's current window. */
        @JvmStatic
        fun refreshRow(row: ProgramGuideRowGridView) {
            val channel = row.currentChannel as? SimpleChannel ?: return
            val manager = row.programGuideManager
            val index = manager.programIndexAt(manager.fromUtcMillis, channel.id)
            if (index < 0) return
            val program = manager.programAt(index, channel.id)
            val offset = DefaultClock.pixelOffset(manager.fromUtcMillis, program.startTime)
            (row.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, offset)
        }

        /** Runs once after the row's first layout pass following a bind. */
        @JvmStatic
        fun onFirstLayout(row: ProgramGuideRowGridView) {
            row.adapter?.let { if (it.itemCount > 0) refreshRow(row) }
        }
    }

    var programGuideFragment: ProgramGuideFragment<*>? = null
        private set
    var currentChannel: Any? = null
        private set
    var programGuideManager: ChannelSchedule = ChannelSchedule()
        private set

    /** Removes itself after one call, so each bind gets one first-layout pass. */
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = ViewLayoutListener(this, 3)

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        itemAnimator = null
    }

    fun setProgramGuideFragment(fragment: ProgramGuideFragment<*>) {
        programGuideFragment = fragment
        programGuideManager = fragment.programManager
    }

    fun setChannel(channel: Any) {
        currentChannel = channel
    }
}
