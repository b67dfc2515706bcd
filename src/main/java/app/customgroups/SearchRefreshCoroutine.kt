/*
 * Reloads the selection set for the preview item's itemId and the given category, then reruns the
 * search with the current query, or an empty string if that is null.
 */
package app.customgroups

import app.ui.adapter.GroupSelectionResult as CustomGroupPreviewItem
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

suspend fun SearchRefreshCoroutine(
    activity: CustomGroupManagementActivity,
    category: CustomGroupPreviewItem,
    selectedCategory: Long
) {
    CustomGroupManagementActivity.loadSelectionSet(activity, category.itemId, selectedCategory)
    activity.searchContent(activity.searchView.query?.toString().orEmpty(), false)
}
