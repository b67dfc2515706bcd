/*
 * Reads the repository and the group id on the calling thread, then runs the repository's
 * deleteGroup on the IO dispatcher and returns when it completes.
 */
package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import customgroups.GroupSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GroupRepositoryCoroutine(
    activity: CustomGroupManagementActivity,
    group: GroupSummary
) {
    val repository = activity.repository
    val id = group.group.id
    withContext(Dispatchers.IO) {
        repository.deleteGroup(id)
    }
}
