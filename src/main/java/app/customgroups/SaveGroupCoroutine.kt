/*
 * Saves a channel row into a group on the IO dispatcher and returns the repository's Boolean
 * result; the list type comes from the activity's selected type.
 */
package app.customgroups

import app.ui.adapter.ChannelRow
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SaveGroupCoroutine(
    activity: CustomGroupManagementActivity,
    groupId: Long?,
    firstId: Long,
    secondId: Long,
    item: ChannelRow
): Boolean {
    val repository = activity.repository
    // groupId must be non-null; a null throws NullPointerException before any work starts.
    val listId = groupId!!
    val listType = activity.selectedType
    val channelId = item.channelId
    // The repository result is handed back to the caller.
    return withContext(Dispatchers.IO) {
        repository.saveGroupChannel(listId, firstId, secondId, listType, channelId)
    }
}
