/*
 * Installs the adapter for the fragment's visible live groups, restores the selected group or the
 * favourites view, and starts loading whatever is selected. The selection is tried from the
 * per-playlist id in the session manager, then the global id in ChannelCache, then the first
 * visible group, and is written back to both stores. The key listener is attached on every path
 * before content loads.
 */
package app.ui

import fa.ChannelCache

import android.util.Log
import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity

internal suspend fun applyChannelGroups(
    groups: List<GroupEntity>,
    fragment: EpgFragment,
    playlistId: Long,
    allGroups: List<GroupEntity>,
    channelId: Long
) {
    // With no visible group the fragment shows an error state and a toast, clears any existing
    // group adapter and attaches the key listener, then returns before any selection logic runs.
    if (groups.isEmpty()) {
        Log.w(
            "com.albevo.wave_iptv.EpgFragment",
            "Aucun groupe de chaînes 'LIVE' effectivement visible pour la playlist $playlistId"
        )
        fragment.state = ErrorState(fragment.getString(R.string.error_aucun_groupe_live_visible))
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.toast_aucun_groupe_de_chaines_tv_visible),
            Toast.LENGTH_LONG
        ).show()
        fragment.channelGroupAdapter?.updateGroupsAndCounts(emptyList(), emptyMap())
        fragment.attachKeyListener()
        return
    }

    // Click and focus callbacks receive only a group id and look it up in channelGroups2; an
    // unknown id returns from the callback without calling the fragment.
    fragment.channelGroupAdapter = ChannelGroupAdapter(
        fragment.requireContext(),
        fragment,
        groups,
        { groupId ->
            fragment.onGroupClick(
                fragment.channelGroups2.find { it.id == groupId } ?: return@ChannelGroupAdapter
            )
        },
        onDeselect = null,
        onGroupFocused = { groupId ->
            fragment.onSelectionChanged(
                fragment.channelGroups2.find { it.id == groupId } ?: return@ChannelGroupAdapter,
                4
            )
        })
    fragment.recyclerViewChannelGroups.adapter = fragment.channelGroupAdapter

    // A failure reading the global id is treated like -1, meaning no saved selection.
    val savedPerPlaylist = fragment.sessionManager.getSelectedGroupId(playlistId)
    val lastSelectedGlobal =
        try { ChannelCache.getLastSelectedGroupId() ?: -1L } catch (_: Exception) { -1L }

    var selectedGroupId: Long? = null
    // -999 is the stored marker for the favourites selection
    if (savedPerPlaylist != -999L) {
        // A saved id is used only if it still exists in allGroups. For example, per-playlist -1
        // and global 42 with 42 present gives 42; if neither matches, the first visible group is
        // used below.
        if (savedPerPlaylist != -1L && allGroups.any { it.id == savedPerPlaylist }) {
            selectedGroupId = savedPerPlaylist
        } else if (lastSelectedGlobal != -1L && allGroups.any { it.id == lastSelectedGlobal }) {
            selectedGroupId = lastSelectedGlobal
        }
        val fallback: Long? = selectedGroupId ?: groups.firstOrNull()?.id
        if (fallback != null && fallback != -1L) {
            val group = allGroups.find { it.id == fallback } ?: groups.find { it.id == fallback }
            if (group != null) {
                fragment.selectedGroupId = group.id
                fragment.currentFilter = group.customName ?: group.originalName
                fragment.customContext = group.isCustom
            }
            // Both stores are written even when no group matched, and then they receive the
            // selectedGroupId the fragment already held.
            fragment.sessionManager.saveSelectedGroupId(playlistId, fragment.selectedGroupId)
            ChannelCache.setLastSelectedGroupId(fragment.selectedGroupId)
        }
    } else {
        // Favourites use -1 as the fragment's selectedGroupId, which the checks further down read
        // as favourites rather than a group.
        fragment.selectedGroupId = -1L
        fragment.currentFilter = fragment.getString(R.string.favoris)
        fragment.customContext = false
        fragment.favoritesActive = true
        fragment.saveLastIsFavorites(true)
        fragment.favoritesRequested = true
        try {
            ChannelCache.setLastSelectedGroupId(-999L)
        } catch (_: Exception) {
        }
        fragment.sessionManager.saveSelectedGroupId(playlistId, -999L)
    }

    if (fragment.selectedGroupId != -1L) {
        fragment.channelGroupAdapter?.selectGroupById(fragment.selectedGroupId)
    }

    val groupIdToShow: Long = fragment.defaultChannelId

    if (fragment.isAdded && !fragment.isDetached) {
        val rv = fragment.categoryRecyclerView
        // The category adapter is built only once, only while the fragment is attached
        // (requireContext throws otherwise), and only with real playlist and channel ids.
        if (rv != null && fragment.groupAdapter == null && playlistId != -1L && channelId != -1L) {
            val groupsToUse = try {
                val count = GroupCountCache.getCount(groupIdToShow)
                GroupCountCache.putCount(count, groupIdToShow)
                // A favourites group is prepended when the cached count for defaultChannelId
                // leaves free slots and no visible group already has that id; any exception falls
                // back to the plain list.
                if (fragment.hasAvailableSlots(count) && groups.none { it.id == groupIdToShow }) {
                    listOf(fragment.createFavoritesGroup(playlistId)) + groups
                } else {
                    groups
                }
            } catch (_: Exception) {
                groups
            }

            fragment.groupAdapter = ChannelGroupAdapter(
                fragment.requireContext(),
                fragment,
                groupsToUse.toList(),
                fragment::onGroupClick,
                fragment::onCategorySelectionChanged,
                onGroupFocused = fragment::onCategorySelectedByClick
            )
            rv.adapter = fragment.groupAdapter
            fragment.refreshGroupCountsSmoothly()
            val groupId = fragment.resolveGroupId(
                groupsToUse,
                fragment.favoritesActive || fragment.isLastEpgFavorites()
            )
            if (groupId != -1L) {
                fragment.groupAdapter?.selectGroupById(groupId)
            } else {
                fragment.groupAdapter?.setSelectedGroup(null)
            }
        }
    }

    fragment.attachKeyListener()

    // A selected id that is not among the visible groups, such as one found only in allGroups,
    // falls back to the first visible group.
    if (fragment.selectedGroupId != -1L) {
        val groupToSelect = groups.find { it.id == fragment.selectedGroupId }
        if (groupToSelect != null) {
            fragment.onGroupClick(groupToSelect)
            fragment.scheduleDayFilterRefresh()
        } else {
            val firstGroup = groups.firstOrNull()
            if (firstGroup != null) {
                fragment.onGroupClick(firstGroup)
                fragment.scheduleDayFilterRefresh()
            } else {
                fragment.onDateSelected(fragment.currentDate)
            }
        }
    } else {
        fragment.loadFavoriteChannels(fragment.currentDate, true)
        fragment.scheduleDayFilterRefresh()
    }
}
