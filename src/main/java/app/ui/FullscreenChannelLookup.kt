/*
 * Resolves the channel id and its owning playlist id for a selected EPG channel before switching
 * to fullscreen, reading the user and playlist from the session.
 */
package app.ui

import android.util.Log
import app.session.SessionManager2
import com.albevo.wave_iptv.EpgFragment

class FullscreenChannelLookup(
    private val fragment: EpgFragment,
    private val channelSelection: ChannelEntry
) {
    /**
     * Any exception, including a failed cast or a DAO error, yields null to null.
     */
    suspend fun run(): Pair<Int?, Long?> {
        return try {
            var channelId: Int? = fragment.extractChannelId(channelSelection)
            val sessionManager = SessionManager2.getInstance(fragment.requireContext())
            val currentUserId = sessionManager.getUserId()
            val resolvedPlaylistId = sessionManager.getPlaylistId()
            // With an extracted id, only the playlist is looked up; it is null when no row matches
            // this user and playlist.
            val playlistIdForFullscreen = if (channelId != null) {
                fragment.database.channelDao().findById(channelId, currentUserId, resolvedPlaylistId)?.playlistId
            } else {
                // Otherwise the selection must be a SimpleChannel, and its id, as a string, is
                // matched as a stream id.
                val streamIdString = (channelSelection as SimpleChannel).id.toString()
                if (streamIdString != null) {
                    val entity = fragment.database.channelDao()
                        .findChannelByStreamId(currentUserId, resolvedPlaylistId, streamIdString)
                    if (entity != null) {
                        // The found entity also supplies the channel id, so both halves of the
                        // pair are filled.
                        channelId = entity.channelId
                        entity.playlistId
                    } else {
                        Log.w("com.albevo.wave_iptv.EpgFragment", "switchToFullscreen: Impossible de trouver l'entité via tvgId/id string: $streamIdString dans la playlist $resolvedPlaylistId")
                        null
                    }
                } else {
                    Log.w("com.albevo.wave_iptv.EpgFragment", "switchToFullscreen: ID du schedule est null")
                    null
                }
            }
            channelId to playlistIdForFullscreen
        } catch (e: Exception) {
            Log.e("com.albevo.wave_iptv.EpgFragment", "switchToFullscreen: Erreur lors de la récupération des infos de chaîne/groupe", e)
            null to null
        }
    }
}
