/*
 * Applies a group choice to the EPG fragment. It stores the requested group, its filter name and
 * its custom-group flag, and records the group as last selected in ChannelCache.
 */
package app.ui

import fa.ChannelCache

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.GroupItem
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager

class GroupSelectionCoroutine(
    private val fragment: EpgFragment,
    private val groupItem: GroupItem,
    private val groupName: String,
    private val group: GroupEntity
) {
    suspend fun invoke() {
        // These updates run before the adapter and the channel list are touched, so the refresh at
        // the end sees the new group.
        fragment.setRequestedGroupId(groupItem.groupId)
        fragment.currentFilter = groupName
        val targetGroupId = groupItem.groupId
        fragment.updateCustomGroupFlag(targetGroupId, group)
        ChannelCache.setLastSelectedGroupId(targetGroupId)
        val channelGroupAdapter = fragment.channelGroupAdapter
        if (channelGroupAdapter != null) {
            channelGroupAdapter.selectGroup(targetGroupId)
            val drawerLayout = fragment.getDrawerLayout()
            // The group list is scrolled only while the drawer is open; when it is closed, only
            // the highlight changes.
            if (drawerLayout.isOpen()) {
                val adapter = fragment.channelGroupAdapter
                    ?: throw UninitializedPropertyAccessException("channelGroupAdapter")
                // If the group is not in the adapter, NO_POSITION is returned and no scroll
                // happens.
                val position = adapter.getPositionForGroup(targetGroupId)
                if (position != RecyclerView.NO_POSITION) {
                    val recyclerView = fragment.recyclerViewChannelGroups
                    val layoutManager = recyclerView.layoutManager
                    // A sticky-focus manager also moves focus to the row. A plain
                    // LinearLayoutManager puts the row at the top with offset 0. Any other manager
                    // just brings the row into view.
                    if (layoutManager is StickyFocusLinearLayoutManager) {
                        layoutManager.scrollToPositionWithFocus(recyclerView, position)
                    } else if (layoutManager is LinearLayoutManager) {
                        layoutManager.scrollToPositionWithOffset(position, 0)
                    } else {
                        recyclerView.scrollToPosition(position)
                    }
                }
            }
        }
        // This runs even when there is no group adapter, so the channel list is always refreshed
        // with the current channels.
        fragment.updateChannelList(fragment.currentChannels)
    }
}
