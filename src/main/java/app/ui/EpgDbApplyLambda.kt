/*
 * Applies EPG data read from the database to an EpgFragment, unless the fragment's selection has
 * changed since the read started. On a stale result it only clears loading state and any matching
 * pending request. Otherwise it feeds channels and programmes to programManager and records the
 * group in ChannelCache and the fragment. It then leaves favorites mode if active and scrolls to
 * the current time when the date is today.
 */
package app.ui

import fa.ChannelCache

import androidx.recyclerview.widget.RecyclerView
import org.threeten.bp.LocalDate
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope
import app.util.ZoneGuard

class EpgDbApplyLambda(
    val instance: EpgFragment,
    val filter: Long?,
    val timeMs: Long,
    val channels: ArrayList<Channel>,
    val nowMs: Map<Long, List<ProgramEntry>>,
    val groupName: LocalDate
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val fragment = instance
        // When isGroupChanged reports a mismatch for filter and timeMs, channels and nowMs are
        // discarded entirely.
        if (fragment.isGroupChanged(filter, timeMs)) {
            fragment.groupLoading = false
            // The pending pair is cleared only when cachedStreamId equals filter and
            // cachedSearchQuery equals timeMs. A pair set for some other request is left in place.
            if (fragment.cachedStreamId == filter &&
                fragment.cachedSearchQuery != null &&
                fragment.cachedSearchQuery == timeMs
            ) {
                fragment.cachedStreamId = null
                fragment.cachedSearchQuery = null
                fragment.clearLoadingUiIfContentPresent("loadEpgDataSilently:staleAfterDb")
            }
        } else {
            val zone = ZoneGuard.systemZone(fragment.context)
            // The system zone from ZoneGuard is passed with a final true to updateData.
            fragment.programManager.updateData(channels, nowMs, groupName, zone, true)
            fragment.applySession(ContentState.INSTANCE)
            fragment.logEpgDebug(
                "loadEpgDataSilently:dbApplied",
                "group=$timeMs channels=${channels.size} programs=${nowMs.size}"
            )
            // timeMs is stored both in the shared ChannelCache and as the fragment's selected
            // channel id.
            ChannelCache.setLastSelectedGroupId(timeMs)
            fragment.setSelectedChannelId(timeMs)
            if (fragment.cachedStreamId == filter &&
                fragment.cachedSearchQuery != null &&
                fragment.cachedSearchQuery == timeMs
            ) {
                fragment.cachedStreamId = null
                fragment.cachedSearchQuery = null
            }
            // Leaving favorites resets the grid to its first row and clears currentStreamUrl2.
            if (fragment.favoritesActive) {
                fragment.favoritesActive = false
                fragment.view?.findViewById<RecyclerView>(R.id.programguide_grid)?.let { grid ->
                    grid.stopScroll()
                    grid.scrollToPosition(0)
                    // Posting delays the focus request until the queued scroll and layout have
                    // been handled.
                    grid.post(RequestFocusRunnable(grid, 1))
                }
                fragment.currentStreamUrl2 = null
            }
            // LocalDate.now() uses the default zone. Only when the data is for that date does the
            // guide jump to the current time, with groupLoading held true during the scroll.
            if (groupName == LocalDate.now()) {
                val nowEpoch = System.currentTimeMillis()
                fragment.groupLoading = true
                fragment.programManager.scrollToTime(nowEpoch)
            }
            // Reached on every fresh-data path, whether or not a scroll happened.
            fragment.groupLoading = false
        }
    }
}
