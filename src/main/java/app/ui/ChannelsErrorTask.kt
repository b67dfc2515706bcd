package app.ui

import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

/** A failed load of the focused group's channels, back on the main thread: the guide shows its error. */
class ChannelsErrorTask(private val fragment: EpgFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (fragment.isAdded) fragment.showGroupMenuError(fragment.selectedGroupId)
    }
}
