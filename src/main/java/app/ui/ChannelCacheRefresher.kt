package app.ui

import fa.ChannelCache

import android.util.Log
import com.albevo.wave_iptv.EpgFragment

internal class ChannelCacheRefresher(private val fragment: EpgFragment) {
    suspend fun refresh() {
        // Récupérer les IDs depuis la session manager
        val sessionManager = app.session.SessionManager2.getInstance(fragment.requireContext())
        val userId = sessionManager.getUserId()
        val playlistId = sessionManager.getPlaylistId()

        // -1 marks a missing id. If either id is missing, the cache falls back to a lookup by
        // group name alone.
        if (userId == -1L || playlistId == -1L) {
            Log.w("EpgFragment", "refreshChannelCache: Session invalide (userId=$userId, playlistId=$playlistId)")
            // Fallback sur l'ancienne méthode
            val channelsList = fragment.database.channelDao()
                .getChannelsByGroupName(fragment.currentFilter)
            ChannelCache.setChannels(channelsList)
            // Returning here keeps the playlist-scoped lookup below from running with an invalid
            // id.
            return
        }

        // NOUVELLE MÉTHODE : Résoudre le nom du groupe vers son ID
        val groupEntity = fragment.database.groupDao().findByPlaylistAndName(playlistId, fragment.currentFilter)

        // An unknown group name falls back to the name lookup too. Either way, the cache is
        // replaced.
        val channelList = if (groupEntity == null) {
            Log.w("EpgFragment", "refreshChannelCache: Groupe '${fragment.currentFilter}' non trouvé dans la playlist $playlistId, utilisation de l'ancienne méthode")
            // Fallback : récupérer les chaînes par nom de groupe
            fragment.database.channelDao()
                .getChannelsByGroupName(fragment.currentFilter)
        } else {
            // Utiliser la nouvelle méthode
            fragment.fetchChannelsForGroup(userId, playlistId, groupEntity.id, groupEntity)
        }

        ChannelCache.setChannels(channelList)
    }
}
