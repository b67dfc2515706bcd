package common

import androidx.leanback.app.p_2
import com.albevo.wave_iptv.SynopsisAutoScrollView

/**
 * Posted by the synopsis scroll step (p_2 kind 16) when the text rests at the top: after the top
 * pause it ends the pause and scrolls the view that [target] holds from [fromY] down to [toY].
 */
class PostedScrollAction(
    @JvmField val toY: Int,
    @JvmField val fromY: Int,
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : Runnable {
    override fun run() {
        val view = (target as p_2).b as SynopsisAutoScrollView
        view.isPausedInternally = false
        if (!view.isScrolling || view.userPaused) return
        val distance = toY - fromY
        if (distance > 0) {
            // Same speed rule as the scroll step: distance/speed seconds, at least 1 s.
            view.scroller.startScroll(0, fromY, 0, distance, Math.max(1000, (distance * 1000) / view.scrollSpeed))
            view.postInvalidateOnAnimation()
        }
    }
}
