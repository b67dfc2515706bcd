/*
 * Runs one deferred step on the custom group activity, picked by actionId: recompute columns,
 * focus the first list item, or refresh the groups.
 */
package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

public class PostActionRunnable(
    private val activity: CustomGroupManagementActivity,
    private val actionId: Int
) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> activity.updateLayoutColumns()
            1 -> {
                val layoutManager = activity.contentRecycler.layoutManager
                if (layoutManager != null) {
                    // If row 0 has no view yet, it scrolls there and posts the focus so it runs
                    // after the next layout.
                    layoutManager.findViewByPosition(0)?.requestFocus() ?: run {
                        activity.contentRecycler.scrollToPosition(0)
                        activity.contentRecycler.post(FocusRunnable(layoutManager, 0))
                    }
                }
            }
            else -> activity.refreshGroups(false, false)
        }
    }
}
