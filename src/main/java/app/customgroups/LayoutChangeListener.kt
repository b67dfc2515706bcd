/*
 * Handles a view's layout changes by actionId: action 0 has the activity recompute its columns on
 * every change, and any other action posts a DispatchRunnable for a carousel layout manager.
 */
package app.customgroups

import android.view.View
import com.google.android.material.carousel.CarouselLayoutManager
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.ui.DispatchRunnable

public class LayoutChangeListener(
    private val target: Any,
    private val actionId: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (actionId) {
            0 -> {
                val activity = target as CustomGroupManagementActivity
    activity.updateLayoutColumns()
            }
            else -> {
                // The cast throws unless target matches the action. Work is posted only when the
                // bounds moved, and it runs after this layout pass.
                val layoutManager = target as CarouselLayoutManager
    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view.post(DispatchRunnable(layoutManager, 19))
                }
            }
        }
    }
}
