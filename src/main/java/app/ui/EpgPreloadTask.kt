/*
 * Preloads EPG schedules in the background for the user's visible LIVE groups, skipping any group
 * already cached for the fragment's current date. Groups are filtered by per-user visibility,
 * sorted, and handled in batches of five with a 50 ms pause after each batch; errors other than
 * cancellation are logged and end the run.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class EpgPreloadTask(private val fragment: EpgFragment) {
    suspend fun run(scope: CoroutineScope) {
        try {
            delay(200)
            val playlistId = fragment.sessionManager.getPlaylistId()
            val userId = fragment.sessionManager.getUserId()
            // -1 is the session's value for no playlist or user, and nothing is preloaded then.
            if (playlistId == -1L || userId == -1L) {
                Log.w("com.albevo.wave_iptv.EpgFragment", "onViewCreated Preload: PlaylistId ou UserId invalide.")
                return
            }
            if (!scope.isActive) return

            val allLiveGroups = fragment.database.groupDao().listByPlaylistType(playlistId, "LIVE")
            val tvPreference = fragment.groupVisibilityDao.getVisibilityMap(userId)
            // A user preference overrides the group's own isVisible, and groups missing from the
            // map keep their default.
            val visibleLiveGroups = allLiveGroups.filter { group ->
                tvPreference[group.id] ?: group.isVisible
            }.sortedWith(GroupOrderComparator(5))
            if (visibleLiveGroups.isEmpty()) return

            // Groups without a cached schedule are preloaded in batches of 5, with a short pause between batches
            val batches = visibleLiveGroups.chunked(5)
            for (batch in batches) {
                // Once the scope is inactive, the remaining groups are skipped; the delay below is
                // a cancellation point whose CancellationException the catch ignores.
                if (!scope.isActive) continue
                for (group in batch) {
                    if (!scope.isActive) continue
                    // Read per group, so a date change mid-run applies to later groups.
                    val currentDate = fragment.epgDate
                    if (!fragment.isAdded) continue
                    val hasCache = EpgFragment.findCachedSchedule(
                        fragment,
                        playlistId,
                        group.id,
                        currentDate
                    ) != null
                    if (!hasCache) {
                        EpgFragment.preloadEpgForGroup(
                            fragment,
                            playlistId,
                            group.id,
                            currentDate
                        )
                    }
                }
                // Runs after every batch, including the last: 12 groups form batches of 5, 5 and
                // 2, with three pauses.
                delay(50)
            }
        } catch (e: Exception) {
            if (e !is CancellationException) {
                Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur dans le préchargement EPG de onViewCreated", e)
            }
        }
    }
}
