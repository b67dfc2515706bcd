/*
 * Renames a group, then refreshes the screen. It runs GroupRenameCoroutine on Dispatchers.IO. Only
 * after that returns does it invalidate the activity's group cache, add the group id to
 * PendingIds, show a toast and call refreshGroups(true, true).
 */
package app.customgroups

import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import customgroups.GroupSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ui.PendingIds

class GroupRenameAndRefreshCoroutine(
    val activity: CustomGroupManagementActivity,
    val summary: GroupSummary,
    val groupName: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO, GroupRenameCoroutine(activity, summary, groupName))
        CustomGroupManagementActivity.invalidateCache(activity.groupCache)
        PendingIds.addPending(summary.group.id)
        Toast.makeText(activity, R.string.custom_groups_toast_group_renamed, Toast.LENGTH_SHORT).show()
        activity.refreshGroups(true, true)
    }
}
