/*
 * Toggles one content item's membership in a custom group from the group-management screen. The
 * database call runs on the IO dispatcher, then the activity's selection set, filter button, rows
 * and group list are refreshed on the caller's dispatcher. Because Toast and the view updates
 * follow withContext, the function has to be called from the main thread.
 */
package app.customgroups

import android.widget.Toast
import app.ui.PendingIds
import app.ui.adapter.ChannelRow
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Adds the item to the group when it is not selected yet, otherwise removes it.
suspend fun ContentGroupToggleCoroutine(
    activity: CustomGroupManagementActivity,
    category: CustomGroupItem,
    categoryGroupId: Long,
    favoriteItemId: Long,
    selectedCategory: ChannelRow,
    contentType: Long
) {
    // Membership is decided from activity.selectedKeys, not from the database, so that set has to
    // stay in step with what the save and update calls write.
    if (category !in activity.selectedKeys) {
        val success = withContext(Dispatchers.IO) {
            SaveGroupCoroutine(
                activity, categoryGroupId,
                contentType, favoriteItemId, selectedCategory
            )
        }
        // A false result leaves selectedKeys, the rows and the pending ids untouched and only
        // shows the second toast.
        if (success) {
            activity.selectedKeys = activity.selectedKeys + category
            activity.updateFilterButton()
            Toast.makeText(activity, R.string.custom_groups_toast_content_added, Toast.LENGTH_SHORT).show()
            CustomGroupManagementActivity.updateItemSelection(activity, category, true)
            CustomGroupManagementActivity.refreshForType(activity.selectedType)
            PendingIds.addPending(categoryGroupId)
            activity.refreshGroups(false, activity.filterSelected)
        } else {
            Toast.makeText(activity, R.string.custom_groups_toast_content_exists, Toast.LENGTH_SHORT).show()
        }
    } else {
        // No result is read from the removal call; the UI steps below run as soon as it returns.
        withContext(Dispatchers.IO) {
            UpdateGroupCoroutine(activity, categoryGroupId, favoriteItemId, selectedCategory)
        }
        activity.selectedKeys = activity.selectedKeys - category
        activity.updateFilterButton()
        Toast.makeText(activity, R.string.custom_groups_toast_content_removed, Toast.LENGTH_SHORT).show()
        activity.pendingSelection = category
        // With the filter on, the row is not updated in place; the search further down is rerun
        // instead, which rebuilds the filtered list without the removed item.
        if (!activity.filterSelected) CustomGroupManagementActivity.updateItemSelection(activity, category, false)
        CustomGroupManagementActivity.refreshForType(activity.selectedType)
        PendingIds.addPending(categoryGroupId)
        // A null query becomes an empty string before the search is rerun.
        if (activity.filterSelected) activity.searchContent(activity.searchView.query?.toString().orEmpty(), false)
        activity.refreshGroups(false, activity.filterSelected)
    }
}
