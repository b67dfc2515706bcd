/*
 * Applies a group choice on the management screen. A real id loads the selection set for that id;
 * -1 empties selectedKeys and refreshes the filter button.
 */
package app.customgroups

import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.CoroutineScope

class GroupSelectionCoroutine(
    val groupId: Long,
    val activity: CustomGroupManagementActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // -1 means no group: clear the current selection instead of loading one
        if (groupId != -1L) {
            CustomGroupManagementActivity.loadSelectionSet(activity, activity.selectedGroupId, groupId)
        } else {
            activity.selectedKeys = emptySet()
            activity.updateFilterButton()
        }
    }
}
