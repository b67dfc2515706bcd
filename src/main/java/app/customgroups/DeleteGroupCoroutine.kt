/*
 * Deletes a group on the IO dispatcher. Once that completes, it updates the per-type refresh
 * state, records the id in PendingIds, shows a toast and reloads the group list.
 */
package app.customgroups

import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.ui.PendingIds
import customgroups.GroupSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeleteGroupCoroutine(
    activity: CustomGroupManagementActivity,
    group: GroupSummary
) {
    withContext(Dispatchers.IO) {
        GroupRepositoryCoroutine(activity, group)
    }
    CustomGroupManagementActivity.refreshForType(activity.selectedType)
    PendingIds.addPending(group.group.id)
    Toast.makeText(activity, R.string.custom_groups_toast_group_deleted, Toast.LENGTH_SHORT).show()
    activity.refreshGroups(true, true)
}
