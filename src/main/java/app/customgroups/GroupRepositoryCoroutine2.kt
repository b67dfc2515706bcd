/*
 * Runs SaveGroupRequest against the activity's repository on the IO dispatcher and returns the
 * saved GroupEntity.
 */
package app.customgroups

import app.data.SaveGroupRequest
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GroupRepositoryCoroutine2(
    val localId: Long,
    val remoteId: Long,
    val activity: CustomGroupManagementActivity,
    val groupName: String,
    val long: String,
    val displayLabel: String
) : suspend (CoroutineScope) -> GroupEntity {

    override suspend fun invoke(scope: CoroutineScope): GroupEntity {
        val repository = activity.repository
        // When called from GroupCreateCoroutine this already runs on IO, so this withContext does
        // not switch threads. The six values are passed positionally, in the order shown.
        return withContext(
            Dispatchers.IO,
            SaveGroupRequest(repository, localId, remoteId, groupName, long, displayLabel)
        )
    }
}
