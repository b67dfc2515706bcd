/*
 * Suspend block that renames one group by passing the activity's repository, the summary's group
 * id and the new name to RenameGroupTask on Dispatchers.IO.
 */
package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import customgroups.GroupSummary
import core.RenameGroupTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GroupRenameCoroutine(
    val activity: CustomGroupManagementActivity,
    val summary: GroupSummary,
    val groupName: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val repository = activity.repository
        val groupId = summary.group.id
        // When called from GroupRenameAndRefreshCoroutine it is already on IO, so this nested
        // switch stays on the same dispatcher.
        withContext(Dispatchers.IO, RenameGroupTask(groupId, repository, groupName))
    }
}
