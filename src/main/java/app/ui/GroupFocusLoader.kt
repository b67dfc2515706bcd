/*
 * Loads the channels of the fragment's selected group and hands them to a main-thread task that
 * applies them with focus for the given date. It reads the user and playlist ids from the session,
 * fetches the channels and then switches to Dispatchers.Main. Any Exception on that path is logged
 * with the group id, and a main-thread error task runs instead.
 */
package app.ui

import org.threeten.bp.LocalDate
import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupFocusLoader(
    private val fragment: EpgFragment,
    private val entity: GroupEntity,
    private val groupId: Long,
    private val epgData: LocalDate
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val userId = fragment.sessionManager.getUserId()
            val playlistId = fragment.sessionManager.getPlaylistId()
            // -1 marks a missing id; this early return only logs and skips the error task, so the
            // UI is not told.
            if (userId == -1L || playlistId == -1L) {
                Log.e(
                    "com.albevo.wave_iptv.EpgFragment",
                    "loadChannelsForIntegratedMenuWithFocus: User ID ou Playlist ID invalide."
                )
                return
            }

            // The fetch uses the fragment's current selection; the groupId field appears only in
            // the error log.
            val selectedGroupId = fragment.selectedGroupId
            val channels = fragment.fetchChannelsForGroup(userId, playlistId, selectedGroupId, entity)
            withContext(Dispatchers.Main, ApplyChannelFocusTask(fragment, epgData, channels))
        } catch (e: Exception) {
            Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors du chargement du groupe $groupId avec focus", e)
            withContext(Dispatchers.Main, ChannelsErrorTask(fragment))
        }
    }
}
