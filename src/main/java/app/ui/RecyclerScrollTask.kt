/*
 * Modes 0 and 2 only focus a view holder that is already bound. Mode 1 scrolls, then reposts
 * itself as mode 2 after 150 ms. Modes 3, 5 and any other value scroll and then try to focus right
 * away. Mode 4 only scrolls through the layout manager.
 */
package app.ui

import android.util.Log
import androidx.recyclerview.widget.RecyclerView

/**
 * Scrolls to and/or focuses the item at [position]; [mode] picks the variant.
 */
class RecyclerScrollTask(
    private val recyclerView: RecyclerView,
    private val position: Int,
    private val mode: Int
) : Runnable {

    override fun run() {
        when(mode) {
            0 -> {
                // Returns null when the item is not laid out, so focus is skipped without error.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                viewHolder?.itemView?.requestFocus()
            }
            1 -> {
                recyclerView.scrollToPosition(position)
                // Focus the item once the scroll has had time to settle
                recyclerView.postDelayed(RecyclerScrollTask(recyclerView, position, 2), 150L)
            }
            2 -> {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                viewHolder?.itemView?.requestFocus()
            }
            3 -> {
                recyclerView.scrollToPosition(position)
                // Right after scrollToPosition the item may not be laid out yet, so this lookup
                // can return null and focus is skipped.
                recyclerView.layoutManager?.findViewByPosition(position)?.requestFocus()
            }
            4 -> {
                val layoutManager = recyclerView.layoutManager
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position)
                } else {
                    // With no layout manager nothing scrolls; only a warning is logged.
                    Log.w("VideoPlayerActivity_TV", "loadAndFillEpg (UI): layout manager absent, scroll skipped.")
                }
            }
            5 -> {
                try {
                    recyclerView.scrollToPosition(position)
                    // The !! throws when there is no layout manager; the empty catch swallows that
                    // and any scroll exception, so the task ends without focusing.
                    recyclerView.layoutManager!!.findViewByPosition(position)?.requestFocus()
                } catch (e: Exception) {
                }
            }
            else -> {
                // Same behavior as mode 3.
                recyclerView.scrollToPosition(position)
                recyclerView.layoutManager?.findViewByPosition(position)?.requestFocus()
            }
        }
    }
}
