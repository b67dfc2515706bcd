package com.albevo.wave_iptv

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Horizontal row of time labels above the guide; it tracks its own horizontal scroll. */
class ProgramGuideTimelineRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    var currentScrollOffset: Int = 0
        private set

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        isFocusable = false
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        currentScrollOffset += dx
    }

    /** Scrolls to [offset] pixels from the start, smoothly when [smooth]. */
    fun scrollTo(offset: Int, smooth: Boolean) {
        val dx = offset - currentScrollOffset
        if (dx == 0) return
        if (smooth && isLaidOut) smoothScrollBy(dx, 0) else {
            (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, -offset)
            currentScrollOffset = offset
        }
    }
}
