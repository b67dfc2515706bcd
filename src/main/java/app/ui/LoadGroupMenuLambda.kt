/*
 * Reads the playlist's LIVE groups and the user's visibility overrides, keeps the visible ones
 * sorted by GroupOrderComparator, and passes them to the fragment's group menu on the main thread;
 * failures are logged and shown through showGroupMenuError.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGroupMenu(fragment: EpgFragment, groupId: Long, playlistId: Long) {
    try {
        val liveGroups = fragment.database.groupDao().listByPlaylistType(playlistId, "LIVE")
        val visibility = fragment.groupVisibilityDao.getVisibilityMap(fragment.sessionManager.getUserId())
        // For example, a group with isVisible false but an override of true is kept.
        val groups =
            liveGroups.filter { group ->
                val override = visibility[group.id]
                // A per-user visibility override wins over the group's own isVisible flag.
                // Without an override, the flag decides.
                override ?: group.isVisible
            }.sortedWith(GroupOrderComparator())

        withContext(Dispatchers.Main) {
            fragment.updateGroupMenuItems(playlistId, groupId, groups)
        }
    } catch (e: Exception) {
        Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors du chargement des groupes pour le menu intégré", e)
        withContext(Dispatchers.Main) {
            fragment.showGroupMenuError(groupId)
        }
    }
}
