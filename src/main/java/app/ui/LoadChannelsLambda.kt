/*
 * Loads the fragment's channels for a time range from the database, hands a snapshot to the
 * fragment on the main thread, then either fetches programmes or marks the load ready. Any
 * exception is logged and reported on the main thread through showChannelLoadError.
 */
package app.ui

import android.text.SpannedString
import android.util.Log
import org.threeten.bp.LocalDate
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChannels(
    fragment: EpgFragment,
    playlistId: Long,
    startEpoch: Long,
    endEpoch: Long,
    channelsByGroup: Map<*, List<*>>,
    epgDate: LocalDate,
    notify: Boolean,
    groupId: Long
) {
    try {
        val entities = fragment.loadChannelsFromDb(playlistId, startEpoch, endEpoch)
        // Each entity becomes a SimpleChannel with its id as a string; a null display name becomes
        // an empty SpannedString.
        val snapshot = entities.map {
            SimpleChannel(
                it.channelId.toString(),
                SpannedString(it.getDisplayName() ?: ""),
                it.streamUrl,
                it.programTitle,
                it.tvgId,
                it.isLive()
            )
        }
        withContext(Dispatchers.Main) {
            fragment.applyChannelsFromCacheForRangeInternal(
                endEpoch, groupId, epgDate, snapshot, channelsByGroup, notify
            )
        }

        // Programmes are fetched only when every list in channelsByGroup is empty, which includes
        // an empty map.
        if (channelsByGroup.values.none { it.isNotEmpty() }) {
            fragment.loadProgramsForRange(startEpoch, endEpoch, epgDate, fragment.getUtcOffsetMinutes(), fragment.getEpgViewType())
        } else {
            fragment.applyLoadState(LoadState.READY)
        }
    } catch (e: Exception) {
        Log.e("com.albevo.wave_iptv.EpgFragment", "Error loading channels from DB", e)
        withContext(Dispatchers.Main) {
            fragment.showChannelLoadError(notify, e)
        }
    }
}
