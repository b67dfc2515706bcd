/*
 * Turns clicks on the custom group management screen into one of several actions picked by the
 * fixed actionId: toggling the filterSelected flag, choosing a group filter, toggling the LIVE,
 * VOD and SERIE sections, creating, renaming or deleting a group, and setting its colour. Each
 * branch reads and writes state kept on the activity, such as the filter fields, the selected type
 * and group, and the search view. It then reruns the search or passes a built dialog to
 * activity.showDialog.
 */
package app.customgroups

import android.view.View
import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder

class CustomGroupClickListener(
    val activity: CustomGroupManagementActivity,
    val actionId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            // Switching the filter on clears the query and any group filter, so the two filters
            // are never active together.
            0 -> if (activity.filterSelectedButton.isEnabled) {
                activity.filterSelected = !activity.filterSelected
                if (activity.filterSelected){
                    activity.searchView.setQuery("", false)
    activity.searchView.clearFocus()
                    if (activity.groupFilterId != null) {
                        activity.groupFilterId = null
                        activity.groupFilterValue = null
                    }
                }
                activity.updateFilterButton()
                // The query is read after the reset, so it is empty whenever the filter was just
                // switched on.
                activity.searchContent(activity.searchView.query?.toString().orEmpty(), false)
            }
            1 -> if (activity.groupFilterButton.isEnabled) {
                val groups = activity.contentByType[activity.selectedType].orEmpty()
                if (groups.isNotEmpty()) {
                    val entries = mutableListOf<String>()
                    val values = mutableListOf<Long?>()
                    // The clear entry is always row 0 with a null id; groups A (id 5, count 3) and
                    // B (id 9, count 1) give values [null, 5, 9].
                    entries += activity.getString(R.string.custom_groups_filter_clear)
                    values += null
                    groups.forEach { item ->
                        entries += "${item.name} (${item.count})"
    values += item.id
                    }
                    // With no group filter, the null id matches row 0; an id no longer listed
                    // gives -1, so no row starts checked.
                    val selectedIndex = values.indexOf(activity.groupFilterId)
                    AlertDialogBuilder(activity)
                        .setTitle(R.string.custom_groups_filter_dialog_title)
                        .setSingleChoiceItems(entries.toTypedArray(), selectedIndex) { dialog, which ->
                            val selected = values.getOrNull(which)
                            activity.groupFilterId = selected
                            activity.groupFilterValue = if (selected == null) {
                                null
                            } else {
                                // The name is looked up again, so it is null if that group has
                                // since gone from the list.
                                activity.contentByType[activity.selectedType].orEmpty()
                                    .firstOrNull { it.id == selected }?.name
                            }
                            dialog.dismiss()
                            activity.searchContent(activity.searchView.query?.toString().orEmpty(), true)
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .also { activity.showDialog(it).show() }
                } else {
                    Toast.makeText(activity, R.string.custom_groups_filter_no_groups, Toast.LENGTH_SHORT).show()
                }
            }
            2 -> activity.toggleSection("LIVE")
            3 -> activity.toggleSection("VOD")
            4 -> activity.toggleSection("SERIE")
            5 -> {
                val playlistId = activity.sessionManager.playlistId
                val userId = activity.sessionManager.userId
                // Both ids use -1 for none, and a group cannot be created without them.
                if (playlistId == -1L || userId == -1L) {
                    Toast.makeText(activity, R.string.toast_playlist_not_selected, Toast.LENGTH_SHORT).show()
    return
                }
                val options = listOf("LIVE", "VOD", "SERIE")
                // Falls back to row 0 (LIVE) when the selected type is none of the three.
                var selectedIndex = options.indexOf(activity.selectedType).let { index ->
                    if (index >= 0) index else null
                } ?: 0
                val labels = options.map { type ->
                    when (type) {
                        "LIVE" -> activity.getString(R.string.custom_groups_type_live)
                        "SERIE" -> activity.getString(R.string.custom_groups_type_series)
                        else -> activity.getString(R.string.custom_groups_type_movies)
                    }
                }
                // Row taps only overwrite the captured selectedIndex; Continue passes the last
                // tapped type, or the preselected one, to the name dialog.
                AlertDialogBuilder(activity)
                    .setTitle(R.string.custom_groups_dialog_type_title)
                    .setSingleChoiceItems(labels.toTypedArray(), selectedIndex) { _, which ->
                        selectedIndex = which
    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.dialog_action_continue) { _, _ ->
                        val resolvedIndex = selectedIndex
                        val type = options[resolvedIndex]
                        activity.showNameDialog(playlistId, userId, type)
                    }
                    .also { activity.showDialog(it).show() }
            }
            // Rename and delete act on the group found for the activity; when none is found, the
            // type toast is shown instead.
            6 -> CustomGroupManagementActivity.findSelectedGroup(activity)?.let { group ->
                activity.showRenameDialog(group)
            } ?: activity.showTypeToast(activity.selectedType)
            7 -> CustomGroupManagementActivity.findSelectedGroup(activity)?.let { group ->
                activity.confirmDelete(group)
            } ?: activity.showTypeToast(activity.selectedType)
            else -> {
                // The id is read once here, so the colour goes to the group that was selected when
                // the palette opened.
                val groupId = activity.selectedGroupId
                if (groupId == null) {
                    activity.showTypeToast(activity.selectedType)
    return
                }
                // The prepended none option has a null hex, so row 0 passes null to applyColor and
                // the activity's own options start at row 1.
                val colorOptions = listOf(ColorOption(null, R.string.custom_groups_color_none)) + activity.colorOptions
                val adapter = ColorOptionAdapter(activity, activity, colorOptions)
                AlertDialogBuilder(activity)
                    .setTitle(R.string.custom_groups_button_palette)
                    .setAdapter(adapter) { _, which ->
                        val selected = colorOptions[which]
                        activity.applyColor(groupId, selected.colorHex)
    }
                    .also { activity.showDialog(it).show() }
            }
        }
    }
}
