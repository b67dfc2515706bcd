/*
 * Runs as a no-argument callback when a group gains focus in the integrated menu. A superseded
 * focus, detected through isGroupChanged with targetToken, stops the work before any state
 * changes. When the group is already shown or its data can be reused, only the selection, time
 * indicator and loading UI are refreshed; otherwise the group is recorded in the fragment,
 * ChannelCache and session, its EPG is refreshed and a silent EPG load starts. That load cancels
 * an active job for the same playlist, group and date, then reuses on-screen data, applies a
 * cached EPG or loads fresh, the last two on IO.
 */
package app.ui

import fa.ChannelCache

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import org.threeten.bp.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IntegratedMenuFocusLoader(
    val fragment: EpgFragment,
    val group: GroupEntity,
    val targetToken: Long
) : Function0<Unit> {

    override fun invoke() {
        val selectedGroup = group

        if (fragment.isGroupChanged(targetToken, selectedGroup.id)) {
            return
        }

        // Despite its name this holds the last selected group id, and it is compared with the
        // group id below.
        val cachedPlaylistId = ChannelCache.getLastSelectedGroupId()
        val targetId = selectedGroup.id
        // All four conditions must hold: for example, if group 7 is cached and selected but
        // favoritesActive2 is true, this is false and the reload path runs; a null cache also
        // gives false.
        val alreadyDisplayed = cachedPlaylistId != null &&
            targetId == cachedPlaylistId &&
            selectedGroup.id == fragment.selectedGroupId &&
            !fragment.favoritesActive2 &&
            fragment.currentState == ContentState.INSTANCE

        // Checked independently; either flag being true is enough to skip the reload.
        val canReuse2 = fragment.canReuseExistingData(selectedGroup.id, fragment.selectedDate)

        if (alreadyDisplayed || canReuse2) {
            // Group already shown: only refresh the selection and the time indicator.
            fragment.logEpgDebug(
                event = "integratedMenu:skipReload",
                details = "group=${selectedGroup.id} alreadyRendered=$canReuse2 displayed=$alreadyDisplayed"
            )
            fragment.groupListAdapter?.selectGroupById(selectedGroup.id)
            // The time indicator is moved only when the selected date is today.
            if (fragment.selectedDate == LocalDate.now()) {
                val now = System.currentTimeMillis()
                fragment.currentTimeIndicator?.updateTime(now)
            }
            fragment.setSelectedChannelId(selectedGroup.id)
            fragment.clearLoadingUiIfContentPresent("integratedMenu:skipReload")
            return
        }

        if (fragment.favoritesActive2) {
            fragment.favoritesActive2 = false
        }

        fragment.setRequestedGroupId(selectedGroup.id)
        fragment.currentFilter = selectedGroup.customName ?: selectedGroup.originalName
        fragment.updateCustomGroupFlag(selectedGroup.id, selectedGroup)

        // Exceptions from these two writes are ignored, so selection and loading continue even if
        // persisting fails.
        try {
            ChannelCache.setLastSelectedGroupId(selectedGroup.id)
            fragment.saveLastIsFavorites(false)
        } catch (e: Exception) {
        }

        val playlistId = fragment.sessionManager.getPlaylistId()
        // -1 is the session's value for no playlist; then neither the last group is saved nor the
        // group EPG refreshed.
        if (playlistId != -1L) {
            fragment.sessionManager.saveLastGroupId(playlistId, selectedGroup.id)
        }

        fragment.groupListAdapter?.selectGroupById(selectedGroup.id)
        fragment.favoritesActive = true

        if (playlistId != -1L) {
            fragment.refreshGroupEpg(playlistId, selectedGroup.id, fragment.selectedDate)
        }

        // Silent EPG load for the focused group.
        val groupId = selectedGroup.id
        val date = fragment.selectedDate
        val token = targetToken
        // isSilentLoading is set before the checks; each branch below that launches nothing resets
        // it to false, while the two launching branches leave it set.
        fragment.epgDataLoaded = false
        fragment.isSilentLoading = true
        val sessionUserId = fragment.sessionManager.getUserId()
        val sessionPlaylistId = fragment.sessionManager.getPlaylistId()
        val menuVisible = fragment.isMenuVisible
        val state = fragment.currentState
        fragment.logEpgDebug(
            event = "loadEpgDataSilently:start",
            details = "group=$groupId date=$date reason=integratedMenuFocus menuVisible=$menuVisible currentState=$state"
        )
        // The token is checked again before the load and once more after cancelling the earlier
        // job.
        if (fragment.isGroupChanged(token, groupId)) {
            fragment.isSilentLoading = false
            fragment.logEpgDebug(
                event = "loadEpgDataSilently:staleFocus",
                details = "group=$groupId token=$token"
            )
        } else if (sessionUserId != -1L && sessionPlaylistId != -1L) {
            // The key is playlist, group and date, so a running load for the same group on another
            // date is not cancelled.
            val key = EpgLoadKey(sessionPlaylistId, groupId, date)
            val previousJob = fragment.epgLoadJobs[key]
            if (previousJob != null && previousJob.isActive) {
                previousJob.cancel(null)
            }
            if (fragment.isGroupChanged(token, groupId)) {
                fragment.isSilentLoading = false
            } else if (fragment.canReuseExistingData(groupId, date)) {
                fragment.clearLoadingUiIfContentPresent("loadEpgDataSilently:reuse")
                fragment.isSilentLoading = false
                if (date == LocalDate.now()) {
                    fragment.scrollToCurrentTime()
                }
                fragment.logEpgDebug(
                    event = "loadEpgDataSilently:reuse",
                    details = "group=$groupId date=$date"
                )
            } else {
                // A cached EPG is applied instead of loading; both launches run on IO in the view
                // lifecycle scope and are cancelled with the view.
                val cachedEpg = fragment.findCachedEpg(sessionPlaylistId, groupId, date)
                if (cachedEpg != null) {
                    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        fragment.CachedEpgApplyCoroutine(
                            sessionUserId,
                            sessionPlaylistId,
                            groupId,
                            token,
                            cachedEpg,
                            date
                        )
                    }
                } else {
                    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        fragment.EpgSilentLoadCoroutine(
                            sessionUserId,
                            sessionPlaylistId,
                            groupId,
                            token,
                            date
                        )
                    }
                }
            }
        } else {
            // Reached when either session id is -1; nothing is loaded and the flag is reset.
            Log.e(
                "com.albevo.wave_iptv.EpgFragment",
                "loadEpgDataSilently: User ID ou Playlist ID invalide."
            )
            fragment.isSilentLoading = false
            fragment.logEpgDebug(
                event = "loadEpgDataSilently:invalidSession",
                details = "group=$groupId"
            )
        }
    }
}
