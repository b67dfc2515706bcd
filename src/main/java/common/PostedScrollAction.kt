package common

import androidx.leanback.app.p_2
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.SynopsisAutoScrollView

/**
 * A posted step with two positions, chosen by [kind]:
 * - 1: the adapter [target] rebinds the rows at [first] and [second] (old and new current
 *   programme of the live player's programme list; -1 is skipped);
 * - 2: the synopsis scroll step (p_2 kind 16) rested at the top; after the top pause this ends the
 *   pause and scrolls the view that the p_2 [target] holds from [second] down to [first].
 */
class PostedScrollAction(
    @JvmField val first: Int,
    @JvmField val second: Int,
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val adapter = target as RecyclerView.Adapter<*>
                if (first >= 0 && first < adapter.itemCount) adapter.notifyItemChanged(first)
                if (second >= 0 && second < adapter.itemCount) adapter.notifyItemChanged(second)
            }
            else -> {
                val view = (target as p_2).b as SynopsisAutoScrollView
                view.isPausedInternally = false
                if (!view.isScrolling || view.userPaused) return
                val distance = first - second
                if (distance > 0) {
                    // Same speed rule as the scroll step: distance/speed seconds, at least 1 s.
                    view.scroller.startScroll(0, second, 0, distance, Math.max(1000, (distance * 1000) / view.scrollSpeed))
                    view.postInvalidateOnAnimation()
                }
            }
        }
    }
}
