/*
 * Loads the live channel groups for the active session and hands them to the UI. When either id is
 * -1 it reports a missing session and stops; otherwise it sets ChannelCache's session, filters
 * groups by per-user visibility, sorts them, refreshes the shared group counts, then calls
 * applyChannelGroups on the main thread. Any exception is logged and reported as a load error on
 * the main thread.
 */
package app.ui

import fa.ChannelCache

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitialGroupLoader(val fragment: EpgFragment) {
    suspend operator fun invoke(
        scope: CoroutineScope
    ) {
        try {
            val playlistId = fragment.sessionManager.getActivePlaylistId()
            val userId = fragment.sessionManager.getActiveUserId()

            if (userId == -1L || playlistId == -1L) {
                Log.e("com.albevo.wave_iptv.EpgFragment", "onViewCreated: Aucun playlistId ou userId actif trouvé!")
                withContext(Dispatchers.Main) { fragment.reportMissingSession() }
                return
            }

            ChannelCache.setActiveSession(userId, playlistId)
            val allGroups = EpgFragment.loadGroupEntities(fragment, userId, playlistId, "LIVE")
            val visibleMap = fragment.groupVisibilityDao.getVisibilityMap(userId)
            // A stored per-user visibility entry wins; groups absent from the map fall back to
            // their own isVisible flag.
            val sortedGroups = allGroups
                .filter { visibleMap[it.id] ?: it.isVisible }
                .sortedWith(GroupOrderComparator(4))

            val tempCounts = try {
                GroupCountCache.favoritesCountSingle(userId, playlistId, fragment.database).map { mapOf(-999L to it) }.blockingGet()
            } catch (e: Exception) {
                Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur chargement comptes initiaux", e)
                emptyMap<Long, Int>()
            }

            CountsOrContentTask(userId, playlistId, fragment.database).call() // the cached counts, Favourites' (-999) included
            withContext(Dispatchers.Main) { applyChannelGroups(sortedGroups, fragment, playlistId, allGroups, userId) }

        } catch (e: Exception) {
            Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors du chargement initial des groupes", e)
            withContext(Dispatchers.Main) { fragment.reportLoadError() }
        }
    }
}
