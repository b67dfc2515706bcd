/*
 * Creates a group off the main thread, then points the management screen at it. It saves through
 * GroupRepositoryCoroutine2, records the new id as the selected group for its type, marks the id
 * pending, shows a toast and refreshes the list.
 */
package app.customgroups

import android.widget.Toast
import app.ui.PendingIds
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GroupCreateCoroutine(
    val displayLabel: Long,
    val remoteId: Long,
    val activity: CustomGroupManagementActivity,
    val groupType: String,
    val description: String,
    val long: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val groupEntity = withContext(
            Dispatchers.IO,
            GroupRepositoryCoroutine2(displayLabel, remoteId, activity, groupType, description, long)
        )
        // Runs back on the caller's dispatcher once withContext returns. The new id is stored both
        // per type and as the current selection.
        activity.selectedGroupIdsByType[groupType] = groupEntity.id
        activity.selectedType = groupType
        activity.selectedGroupId = groupEntity.id
        CustomGroupManagementActivity.refreshForType(groupType)
        PendingIds.addPending(groupEntity.id)
        Toast.makeText(activity, R.string.custom_groups_toast_group_created, 0).show()
        activity.refreshGroups(true, true)
    }
}
