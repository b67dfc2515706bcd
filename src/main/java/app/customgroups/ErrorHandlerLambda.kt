/*
 * Failure callback that ignores the throwable and refreshes the activity's selected type. It marks
 * the id as pending in PendingIds, then queues PostActionRunnable mode 2 on the UI thread.
 */
package app.customgroups

import app.ui.PendingIds
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

class ErrorHandlerLambda(
    private val activity: CustomGroupManagementActivity,
    private val id: Long,
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        CustomGroupManagementActivity.refreshForType(activity.selectedType)
        PendingIds.addPending(id)
        activity.runOnUiThread(PostActionRunnable(activity, 2))
    }
}
