/*
 * Restores the channel group selection when the EPG resumes. It records the requested group id,
 * updates the custom-group flag and sets the filter to the group name. If the groups adapter
 * exists and lists the group, it selects that group and scrolls the groups list to it. Last, it
 * applies the fragment's resumeState whether or not the group was found.
 */
package app.ui

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager

public class ResumeGroupScroll(
    private val fragment: EpgFragment,
    private val groupId: Long,
    private val groupName: String,
) {

    public suspend fun resume() {
        val requestedId = groupId
        fragment.setRequestedGroupId(requestedId)
        fragment.updateCustomGroupFlag(requestedId, null)
        fragment.currentFilter = groupName

        val adapter = fragment.channelGroupAdapter
        if (adapter != null) {
            // positionOf gives NO_POSITION for a group that is not listed. That case only logs a
            // warning and skips both selection and scrolling.
            val position = adapter.positionOf(groupId)
            if (position != RecyclerView.NO_POSITION) {
                (fragment.channelGroupAdapter
                    ?: throw UninitializedPropertyAccessException("channelGroupAdapter"))
                    .selectGroup(groupId)

                // A null recyclerViewChannelGroups throws out of resume here, and applyResumeState
                // is then skipped.
                val view = (fragment.recyclerViewChannelGroups
                    ?: throw UninitializedPropertyAccessException("recyclerViewChannelGroups"))
                    .layoutManager
                // The scroll call depends on the layout manager's type. The sticky-focus manager
                // gets both the RecyclerView and the position.
                if (view is StickyFocusLinearLayoutManager) {
                    view.scrollToPositionWithFocus(
                        fragment.recyclerViewChannelGroups
                            ?: throw UninitializedPropertyAccessException("recyclerViewChannelGroups"),
                        position,
                    )
                } else if (view is LinearLayoutManager) {
                    // Offset 0 aligns the group's row with the top edge of the list.
                    view.scrollToPositionWithOffset(position, 0)
                } else {
                    (fragment.recyclerViewChannelGroups
                        ?: throw UninitializedPropertyAccessException("recyclerViewChannelGroups"))
                        .scrollToPosition(position)
                }
            } else {
                Log.w(
                    "com.albevo.wave_iptv.EpgFragment",
                    "onResume: Groupe ID " + groupId +
                        " non trouvé dans channelGroupAdapter"
                )
            }
        }

        // Runs after the selection step on every path that does not throw, including when the
        // adapter is null.
        fragment.applyResumeState(fragment.resumeState)
    }
}
