/*
 * Draws one programme cell of the guide and keeps its airing-now state up to date. setValues binds
 * an entry, sizes the cell to a given width and computes its state. clearValues unbinds the cell
 * for reuse. updateProgress, also reached through refreshState, derives the activated flag and the
 * progress bar from a clock time.
 */
package com.albevo.wave_iptv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.ui.ProgramEntry
import com.oscar.flix.R

/**
 * One programme cell of the guide: its title, its times and a progress bar while it airs. The
 * programme airing now is marked as activated.
 */
class ProgramGuideItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    companion object {
        /** Re-applies the "airing now" mark and the progress of [view]. */
        @JvmStatic
        fun refreshState(view: ProgramGuideItemView) {
            view.updateProgress(System.currentTimeMillis())
        }
    }

    var schedule: ProgramEntry? = null
        private set

    /**
     * Looked up on each access rather than cached; each of these is null when the inflated layout
     * lacks the id.
     */
    private val titleView: TextView? get() = findViewById(R.id.programguide_item_title)
    private val timeView: TextView? get() = findViewById(R.id.programguide_item_time)
    private val progressView: ProgressBar? get() = findViewById(R.id.programguide_item_progress)

    fun setValues(entry: ProgramEntry, timeText: String?, widthPixels: Int) {
        schedule = entry
        // Reuses existing layout params and changes only their width; when the cell has none yet,
        // it gets params that match the parent's height.
        layoutParams = (layoutParams ?: LayoutParams(widthPixels, LayoutParams.MATCH_PARENT)).apply { width = widthPixels }
        titleView?.text = entry.title ?: context.getString(R.string.programguide_unavailable_program)
        timeView?.text = timeText
        // The time line collapses when the text is null or empty.
        timeView?.visibility = if (timeText.isNullOrEmpty()) View.GONE else View.VISIBLE
        isFocusable = true
        updateProgress(System.currentTimeMillis())
    }

    fun clearValues() {
        schedule = null
        titleView?.text = null
        timeView?.text = null
        progressView?.visibility = View.GONE
        isActivated = false
    }

    fun updateProgress(nowMillis: Long) {
        val entry = schedule
        // A cell is airing only with a bound entry that has a program and for which isCurrent is
        // true at nowMillis.
        val airing = entry != null && entry.program != null && entry.isCurrent(nowMillis)
        isActivated = airing
        val bar = progressView ?: return
        if (!airing) {
            bar.visibility = View.GONE
            return
        }
        bar.visibility = View.VISIBLE
        bar.max = 1000
        // Progress is in thousandths, computed in Long before narrowing. A programme from 10:00
        // lasting 60 minutes gives 15 × 1000 / 60 = 250 at 10:15. coerceAtLeast(1) keeps a
        // zero-length entry from dividing by zero.
        bar.progress = ((nowMillis - entry!!.startTime) * 1000 / entry.durationMillis().coerceAtLeast(1)).toInt()
    }
}
