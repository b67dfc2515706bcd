/*
 * Binds a new group adapter to the category list and then restores the selected group. The
 * favorites count is read from the database and cached first, and hasAvailableSlots decides from
 * that count whether a favorites group is prepended. The selection is then resolved by
 * resolveGroupId against that same list, using the favorites flags.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity

/** Counts the favorites, prepends the favorites group when there is room for it and binds the group adapter. */
suspend fun EpgFragment.loadEpgAdapter(fromDay: Long, toDay: Long, groups: List<GroupEntity>) {
    // Stops early while the fragment is not attached, before requireContext is reached.
    if (!isAdded || isDetached) return
    var fullGroups = groups
    // If the count query fails, the count falls back to 0 instead of aborting the load.
    val favCount = try { database.channelDao().countFavorites(fromDay, toDay) } catch (e: Exception) { 0 }
    try {
        GroupCountCache.putCount(favCount, favoritesGroupId)
        if (hasAvailableSlots(favCount)) fullGroups = listOf(createFavoritesGroup(toDay)) + groups
    } catch (e: Exception) { }
    val adapter = ChannelGroupAdapter(
        context = requireContext(),
        lifecycleOwner = this@loadEpgAdapter,
        initialGroups = fullGroups,
        onGroupClick = { group -> onGroupClicked(group) },
        onGroupLongClick = { group -> onGroupLongClicked(group) },
        onFamilyPinUnlockSuccess = { centerFamilyLockedGroup() }
    )
    groupAdapter = adapter
    categoryRecyclerView?.adapter = adapter
    refreshGroupCountsSmoothly()

    if (drawerSyncPending) {
        retryRenderGuide(0)
    }

    val targetFavorites = favoritesActive || isLastEpgFavorites()
    val targetGroupId = resolveGroupId(fullGroups, targetFavorites)
    // A result of -1 from resolveGroupId means no match, so the selection is cleared.
    if (targetGroupId != -1L) groupAdapter?.selectGroupById(targetGroupId) else groupAdapter?.setSelectedGroup(null)
}
