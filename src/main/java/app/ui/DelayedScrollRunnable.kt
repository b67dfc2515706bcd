package app.ui

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref

/**
 * Posted by FocusRestoreRunnable once focus is back on the channel: scrolls the list so the row at
 * the focused position stands where [bounds] had it before the reload. Nothing moves when the row
 * is not laid out.
 */
class DelayedScrollRunnable(
    private val bounds: Rect,
    private val recyclerView: RecyclerView,
    private val fragment: EpgFragment,
    private val focusedPosition: Ref.IntRef,
    private val focusedChannelId: Ref.ObjectRef<*>,
    private val smooth: Boolean
) : Runnable {
    override fun run() {
        val row = recyclerView.layoutManager?.findViewByPosition(focusedPosition.element) ?: return
        val dy = row.top - bounds.top
        if (dy == 0) return
        if (smooth) {
            recyclerView.smoothScrollBy(0, dy)
        } else {
            recyclerView.scrollBy(0, dy)
        }
    }
}
