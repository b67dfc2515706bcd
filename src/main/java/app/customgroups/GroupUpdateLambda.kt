/*
 * Suspend body that reads the activity's repository, then switches to the IO dispatcher. There it
 * runs a GroupUpdateRequest built from the group id, item id, position, repository and name, and
 * it returns that request's result.
 */
package app.customgroups

import app.coroutines.CoroutineLauncher
import customgroups.GroupUpdateRequest
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.scheduling.IoDispatcher
import kotlin.coroutines.Continuation

class GroupUpdateLambda(
    private val activity: CustomGroupManagementActivity,
    private val groupId: Long,
    private val itemId: Long,
    private val name: String,
    private val position: Long,
    completion: Continuation<*>?,
) : suspend (Any?) -> Any? {

    override suspend fun invoke(scope: Any?): Any? {
        val repository = activity.repository
        return CoroutineLauncher.withContext(
            IoDispatcher.INSTANCE,
            GroupUpdateRequest(groupId, itemId, position, repository, name, null)
        )
    }
}
