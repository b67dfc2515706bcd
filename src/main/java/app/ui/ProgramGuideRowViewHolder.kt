/*
 * Holds the views of one program-guide row, found by id in an item view that must be a ViewGroup,
 * and switches the channel name between a two-line ellipsized layout and a single-line marquee.
 * Its init block registers a global focus listener, an attach-state listener and a focus listener
 * on the channel container, each given this holder.
 */
package app.ui

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.FocusDispatcher
import com.oscar.flix.R.id as ViewIds
import com.albevo.wave_iptv.ProgramGuideRowGridView

class ProgramGuideRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        const val ITEM_TYPE = 0
    }

    /**
     * A non-ViewGroup item view makes this cast throw when the holder is created.
     */
    val itemContainer: ViewGroup = itemView as ViewGroup
    val rowGrid: ProgramGuideRowGridView = itemContainer.findViewById(ViewIds.row)
    val channelName: TextView = itemContainer.findViewById(ViewIds.programguide_channel_name)
    val channelLogo: ImageView = itemContainer.findViewById(ViewIds.programguide_channel_logo)
    val channelContainer: FrameLayout = itemContainer.findViewById(ViewIds.programguide_channel_container)

    var cachedName: String? = null
    // The setter's JVM name stays clear of setExpanded(), which also applies the layout.
    @set:JvmName("assignExpanded")
    var expanded: Boolean = false

    val focusListener = GlobalFocusListener(this, 2)

    /**
     * Returns early when unchanged: a fresh holder starts with expanded false, so
     * applyExpanded(false) leaves the layout-defined styling untouched until the first switch to
     * true.
     */
    fun applyExpanded(value: Boolean) {
        if (value == expanded) return
        expanded = value
        channelName.run {
            if (value) {
                // Clearing the selection stops any running marquee before the text wraps to at
                // most two lines with an end ellipsis.
                isSelected = false
                setHorizontallyScrolling(false)
                setEllipsize(TextUtils.TruncateAt.END)
                setSingleLine(false)
                maxLines = 2
            } else {
                setHorizontallyScrolling(true)
                setEllipsize(TextUtils.TruncateAt.MARQUEE)
                // -1 makes the marquee repeat without limit; it scrolls only while the view is
                // selected, which this branch does not set.
                setMarqueeRepeatLimit(-1)
                setSingleLine(true)
                maxLines = 1
            }
        }
    }

    /**
     * Assigning expanded directly changes only the flag; this call also applies the layout.
     */
    fun setExpanded(value: Boolean) = applyExpanded(value)

    init {
        itemContainer.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
        itemContainer.addOnAttachStateChangeListener(ItemAttachListener(this, 0))
        channelContainer.onFocusChangeListener = FocusDispatcher(this, 15)
    }
}
