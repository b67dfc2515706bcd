/*
 * Asks the watch-history DAO whether a channel name is in the history for one user and playlist.
 * Any exception is logged and read as false.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment

internal class HistoryCheck(
    private val fragment: EpgFragment,
    private val userId: Long,
    private val playlistId: Long,
    private val channelName: String
) {
    suspend fun isInHistoryNow(): Boolean =
        try {
            fragment.database.watchHistoryDao().isInHistoryNow(userId, playlistId, channelName)
        } catch (e: Exception) {
            Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur isInHistoryNow DAO", e)
            false
        }
}
