package app.ui

import android.view.View
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProgramGuideFragment

/**
 * Ends the fade-out of a view-mode switch of the live home. Kind 0 goes from the programme guide
 * to the channel grid: the guide, its time row and the time indicator are hidden and the grid
 * fades in. Kind 1 goes back: the grid is hidden, the time indicator is placed again and the
 * guide fades in.
 */
class ViewModeSwitchAction(
    val fragment: EpgFragment,
    val timeRow: View?,
    val timeIndicator: View?,
    val kind: Int
) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        val guide = fragment.epgGridView
        val grid = fragment.recyclerView
        val (shown, hidden) = if (kind == 0) grid to guide else guide to grid
        hidden?.visibility = View.GONE
        if (kind == 0) {
            timeRow?.visibility = View.GONE
            timeIndicator?.visibility = View.GONE
        } else {
            timeRow?.visibility = View.VISIBLE
            ProgramGuideFragment.updateTimeIndicatorNow(fragment)
        }
        shown?.alpha = 0f
        shown?.visibility = View.VISIBLE
        shown?.animate()?.alpha(1f)?.setDuration(150L)?.withEndAction {
            fragment.isFocusPending = false
            shown.requestFocus()
        }?.start()
    }
}
