/*
 * Looks up one channel in a user's playlist by querying the channel DAO once per candidate name,
 * in the set's order, and stopping at the first name that matches.
 */
package app.ui

import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

/**
 * Returns the first channel matching one of the candidate names, in iteration order.
 */
internal class ChannelLookup(
    private val candidateNames: LinkedHashSet<String>,
    private val fragment: EpgFragment,
    private val userId: Long,
    private val playlistId: Long
) {
    suspend fun lookup(): ChaineTVEntity? {
        var channel: ChaineTVEntity? = null
        for (candidate in candidateNames) {
            channel = fragment.database.channelDao().findByNameInPlaylist(
                userId,
                playlistId,
                candidate
            )
            if (channel != null) break
        }
        // Stays null when the set is empty or no name matches. Because the loop breaks on the
        // first non-null result, a later name never replaces a hit.
        return channel
    }
}
