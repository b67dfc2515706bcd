/*
 * Suspend body that reads the activity's repository, then switches to the IO dispatcher to run a
 * GroupDeleteRequest for the group id and name. The value from withContext is discarded.
 */
package app.customgroups

import app.coroutines.CoroutineLauncher
import customgroups.GroupDeleteRequest
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.scheduling.IoDispatcher
import kotlin.coroutines.Continuation

class GroupWriteLambda(
    private val activity: CustomGroupManagementActivity,
    private val groupId: Long,
    private val name: String,
    completion: Continuation<*>?,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(scope: Any?) {
        val repository = activity.repository
        CoroutineLauncher.withContext(IoDispatcher.INSTANCE, GroupDeleteRequest(groupId, repository, name, null))
    }
}
