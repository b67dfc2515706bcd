package app.ui

import android.view.View
import android.view.ViewTreeObserver

/**
 * Window-wide focus listener shared by several screens; [kind] picks the target. Kind 2: a guide
 * row ([ProgramGuideRowViewHolder]) marks its channel cell selected while focus is inside the row.
 * Kind 3: the series screen scrolls to its episode list when focus enters it.
 */
class GlobalFocusListener(val target: Any, val kind: Int) : ViewTreeObserver.OnGlobalFocusChangeListener {

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        when (kind) {
            2 -> {
                val holder = target as ProgramGuideRowViewHolder
                holder.channelContainer.isSelected = isInside(newFocus, holder.itemContainer)
            }
            3 -> {
                // Series screen: an episode row taking focus scrolls the details so the list shows.
                val activity = target as com.albevo.wave_iptv.SerieDetailsActivity
                val list = activity.episodesRecyclerView
                val scroll = activity.detailsScrollView
                if (list != null && scroll != null && isInside(newFocus, list) && !isInside(oldFocus, list)) {
                    scroll.smoothScrollTo(0, list.top)
                }
            }
        }
    }

    private fun isInside(view: View?, container: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === container) return true
            current = current.parent as? View
        }
        return false
    }
}
