/*
 * Pushes cached guide data into the fragment, then sets the selected channel and shows the content
 * state unless isError is true. A pending channel load resets the vertical scroll to the top once
 * and clears its flag. The horizontal scroll jumps to anchorMillis only when requestEnd is today.
 */
package app.ui

import org.threeten.bp.LocalDate
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.EpgFragment

/** Applies a cached EPG result: updates the guide data, the selected channel and the scroll position. */
suspend fun EpgFragment.applyEpgCache(
    requestStart: Long,
    anchorMillis: Long,
    requestEnd: LocalDate,
    channels: ArrayList<ChaineTVEntity>,
    programs: Map<String, List<EPGEntity>>,
    isError: Boolean
) {
    logEpgDebug("requestingProgramGuideFor:applyCache", "channels=${channels.size} programs=${programs.size}")
    updateEpgData(channels, programs, requestEnd)
    setSelectedChannelId(requestStart)
    if (!isError) isPlayerReady(ContentState.INSTANCE)
    if (channelsLoading) {
        guideVerticalController.scrollToPosition(0)
        channelsLoading = false
    }
    // LocalDate.now reads the system clock in the default time zone.
    if (requestEnd == LocalDate.now()) {
        guideHorizontalController.scrollToTime(anchorMillis)
    }
}
