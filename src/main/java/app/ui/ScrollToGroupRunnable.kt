package app.ui

import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.EpgFragment

/**
 * Scrolls the guide's group list to the selected group while the side menu has the focus, so the
 * group shows when the focus comes back; the focus itself is left where it is.
 */
class ScrollToGroupRunnable(private val fragment: EpgFragment, private val recycler: RecyclerView) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        val adapter = recycler.adapter as? ChannelGroupAdapter ?: return
        val position = adapter.findPosition(fragment.selectedGroupId) ?: return
        recycler.scrollToPosition(position)
    }
}
