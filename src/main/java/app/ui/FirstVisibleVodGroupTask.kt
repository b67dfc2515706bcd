/*
 * Finds the first visible VOD group and opens it on the main thread.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FirstVisibleVodGroupTask(
    private val fragment: EpgFragment,
    private val playlistId: Long,
    private val userId: Long
) {
    suspend fun run() {
        val groups: List<GroupEntity> = EpgFragment.loadGroupEntities(
            fragment,
            playlistId,
            userId,
            "VOD"
        )
        // Here the visibility map is fetched by playlistId; a missing entry falls back to the
        // group's isVisible.
        val visibilityMap = fragment.database.groupVisibilityDao().getVisibilityMap(playlistId)
        // Null when no group is visible, and that null is passed on to FilmsGroupOpener.
        val firstVisibleGroup = groups.firstOrNull { group ->
            visibilityMap[group.id] ?: group.isVisible
        }
        withContext(Dispatchers.Main) {
            FilmsGroupOpener(fragment, firstVisibleGroup)()
        }
    }
}
