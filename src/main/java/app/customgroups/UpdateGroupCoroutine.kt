/*
 * Updates a channel entry of a group on the IO dispatcher, passing the row's channelId and its
 * type as the name argument.
 */
package app.customgroups

import app.ui.adapter.ChannelRow
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UpdateGroupCoroutine(
    activity: CustomGroupManagementActivity,
    groupId: Long?,
    referenceId: Long,
    item: ChannelRow
) {
    val repository = activity.repository
    // A null groupId throws before the repository is reached.
    val listId = groupId!!
    val name = item.type
    withContext(Dispatchers.IO) {
        repository.updateGroupChannel(listId, referenceId, item.channelId, name)
    }
}
