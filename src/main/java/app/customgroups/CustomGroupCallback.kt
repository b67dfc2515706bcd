/*
 * Dispatches on a fixed branch value to one of several callbacks for a custom group management
 * screen. Branch 0 takes a tapped content row, checks the selected group and the active session,
 * and then launches a coroutine on the activity's lifecycle scope. Branch 1 applies a new row list
 * to the content adapter with DiffUtil and switches between the list and the empty view. It also
 * restores a pending selection. Branches 2, 3 and any other value pass a result to
 * selectGroupFromResult with a content type of "LIVE", "VOD" or "SERIE". All branches read or
 * write state held on the activity.
 */
package app.customgroups

import android.view.View
import android.widget.Toast
import app.coroutines.CoroutineLauncher
import androidx.leanback.widget.d0
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.audio.DispatchRunnable as b_2
import androidx.recyclerview.widget.DiffUtil
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.ui.adapter.ChannelRow
import app.ui.adapter.GroupSelectionResult as CustomGroupPreviewItem
import kotlin.jvm.internal.Lambda

/**
 * Each instance is tied to one activity and one branch chosen at construction, so invoke expects a
 * different argument type per branch, and a wrong type fails with ClassCastException.
 */
class CustomGroupCallback(
    val activity: CustomGroupManagementActivity,
    val branch: Int
) : Lambda<Any>(1), (Any?) -> Any {
    override fun invoke(arg: Any?): Any {
        when (branch) {
            0 -> {
                val row = arg as ChannelRow
                val groupId = activity.selectedGroupId
                // With no group selected, only a toast for the row's type is shown and nothing
                // changes.
                if (groupId == null) {
                    activity.showTypeToast(row.type)
                } else {
                    val activeUserId = activity.sessionManager.getUserId()
                    val activePlaylistId = activity.sessionManager.getPlaylistId()
                    // -1 is treated as the missing value for either id, so both ids must be set.
                    if (activeUserId == -1L || activePlaylistId == -1L) {
                        Toast.makeText(activity, R.string.toast_aucune_session_utilisateur_playlist_active, 0).show()
                    } else if (row.playlistId != activePlaylistId) {
                        Toast.makeText(activity, R.string.custom_groups_toast_playlist_mismatch, 0).show()
                    } else {
                        // The coroutine gets the group id, playlist id, user id, the row and a
                        // CustomGroupItem built from the row's type and id.
                        CoroutineLauncher.launch(
                            activity.lifecycleScope,
                            null,
                            { ContentGroupToggleCoroutine(
                                activity,
                                CustomGroupItem(row.type, row.id),
                                groupId,
                                activePlaylistId,
                                row,
                                activeUserId
                            ) },
                            3
                        )
                    }
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val rawList = arg as List<ChannelRow>?
                val rows = rawList ?: emptyList()
                val adapter = activity.contentAdapter
                @Suppress("UNCHECKED_CAST")
                val items = adapter.items as ArrayList<ChannelRow>
                // Replace the adapter contents only when a different list arrives
                if (items !== rows) {
                    // The diff is calculated before items is cleared and is dispatched only after
                    // the new rows are in place.
                    val diff = DiffUtil.calculateDiff(d0(adapter, rows, 1))
                    items.clear()
                    items.addAll(rows)
                    diff.dispatchUpdatesTo(adapter)
                }
                val noRows = rows.isEmpty()
                val shouldShowRows = !noRows
                // Running fades are cancelled first so they cannot overwrite the alpha values set
                // below.
                activity.contentRecycler.animate().cancel()
                activity.emptyContentView.animate().cancel()
                // hasPendingChange records whether the list was last shown. When it already
                // matches, visibility is set directly with no fade; for example, two non-empty
                // lists in a row simply keep the list visible.
                if (activity.hasPendingChange == shouldShowRows) {
                    activity.contentRecycler.visibility = if (!noRows) View.VISIBLE else View.GONE
                    activity.emptyContentView.visibility = if (noRows) View.VISIBLE else View.GONE
                } else {
                    // On a switch, the view being shown starts at alpha 0 and fades to 1 over 180
                    // ms, while the other view is hidden at once.
                    activity.hasPendingChange = shouldShowRows
                    if (!noRows) {
                        activity.emptyContentView.visibility = View.GONE
                        activity.contentRecycler.alpha = 0.0f
                        activity.contentRecycler.visibility = View.VISIBLE
                        activity.contentRecycler.animate().alpha(1.0f).setDuration(180L).start()
                    } else {
                        activity.contentRecycler.visibility = View.GONE
                        activity.emptyContentView.alpha = 0.0f
                        activity.emptyContentView.visibility = View.VISIBLE
                        activity.emptyContentView.animate().alpha(1.0f).setDuration(180L).start()
                    }
                }
                val pendingSelection = activity.pendingSelection
                if (pendingSelection != null) {
                    // The pending selection is cleared before the search, so it is used by at most
                    // one update.
                    activity.pendingSelection = null
                    val targetType = pendingSelection.type
                    val index = (activity.contentAdapter.items as ArrayList<ChannelRow>).indexOfFirst {
                        it.id == pendingSelection.id && it.type == targetType
                    }
                    // A found index is posted to the recycler. Otherwise a different runnable is
                    // posted if there are rows, and an empty list just drops the selection.
                    if (index >= 0) {
                        activity.contentRecycler.post(b_2(activity, index, 1))
                    } else if ((activity.contentAdapter.items as ArrayList<ChannelRow>).size > 0) {
                        activity.contentRecycler.post(PostActionRunnable(activity, 1))
                    }
                }
            }
            // Branches 2, 3 and else differ only in the type string sent with the result.
            2 -> CustomGroupManagementActivity.selectGroupFromResult(
                activity,
                "LIVE",
                arg as CustomGroupPreviewItem
            )
            3 -> CustomGroupManagementActivity.selectGroupFromResult(
                activity,
                "VOD",
                arg as CustomGroupPreviewItem
            )
            else -> CustomGroupManagementActivity.selectGroupFromResult(
                activity,
                "SERIE",
                arg as CustomGroupPreviewItem
            )
        }
        // Unit is returned for every branch to fit the (Any?) -> Any signature.
        return Unit
    }
}
