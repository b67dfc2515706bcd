/*
 * Reads the channels of one user, playlist and group through the fragment, turns each row into a
 * SimpleChannel and passes the list to the fragment's UI routine on the main dispatcher; any
 * exception is logged and handed to the fragment's error routine, also on Main.
 */
package app.ui

import android.text.SpannedString
import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import org.threeten.bp.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ChannelLoadCoroutine {

    /**
     * No dispatcher switch happens before the read, so the database call runs on whatever context
     * the caller uses.
     */
    suspend fun ChannelLoadCoroutine(
        fragment: EpgFragment,
        userId: Long,
        playlistId: Long,
        groupId: Long,
        day: LocalDate,
        forceReload: Boolean,
        requestTime: Long
    ) {
        try {
            val entities = fragment.loadChannelsFromDatabase(userId, playlistId, groupId)
            // channelId becomes a string, and a null displayName becomes an empty SpannedString
            // rather than failing the mapping.
            val channels = entities.map { entity ->
                SimpleChannel(
                    entity.channelId.toString(),
                    SpannedString(entity.displayName ?: ""),
                    entity.streamUrl,
                    entity.programTitle,
                    entity.tvgId,
                    entity.isLive
                )
            }
            withContext(Dispatchers.Main) {
                fragment.ChannelListUiCoroutine(
                    channels = channels,
                    groupId = groupId,
                    playlistId = playlistId,
                    requestTime = requestTime,
                    day = day,
                    forceReload = forceReload
                )
            }
        } catch (e: Exception) {
            Log.e("com.albevo.wave_iptv.EpgFragment", "Unable to load channels from database!", e)
            // An exception thrown by the UI call above is caught here too, so the error routine
            // can run after a partial UI update.
            withContext(Dispatchers.Main) {
                fragment.ChannelLoadErrorCoroutine(forceReload, e)
            }
        }
    }
}
