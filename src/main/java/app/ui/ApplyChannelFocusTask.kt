package app.ui

import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope
import org.threeten.bp.LocalDate

/**
 * The channels of the group focused in the guide's menu, back on the main thread: an empty group
 * shows the guide's error; otherwise the group's guide for [day] is shown and its channel takes
 * the focus.
 */
class ApplyChannelFocusTask(
    private val fragment: EpgFragment,
    private val day: LocalDate,
    private val channels: List<ChaineTVEntity>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!fragment.isAdded) return
        if (channels.isEmpty()) {
            fragment.showGroupMenuError(fragment.selectedGroupId)
            return
        }
        fragment.loadGroup(fragment.selectedGroupId, day)
        fragment.view?.post { if (fragment.isAdded) fragment.focusChannel("group focus") }
    }
}
