package app.ui

import android.view.View
import android.widget.Button
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProgramGuideGridView

/**
 * Moves focus from the guide grid up to a header control once the grid has stopped scrolling. If
 * [candidate] cannot take focus any more, the first header control that can is used.
 */
class DeferredHeaderFocusRunnable(
    val grid: ProgramGuideGridView,
    val fragment: EpgFragment,
    val headerTarget: View,
    val secondaryHeaderTarget: View,
    val favoriteTab: Button,
    val allChannelsTab: Button,
    val timeTab: Button,
    val candidate: View?
) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        grid.stopScroll()
        val target = EpgFragment.asFocusable(candidate)
            ?: EpgFragment.findHeaderFocusTarget(headerTarget, secondaryHeaderTarget, favoriteTab, allChannelsTab, timeTab)
        fragment.focusView(target, "EPG_UP_toHeader_deferred")
    }
}
