package app.ui

import app.navigation.NavigationTarget
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes the guide to a navigation target (a channel id of the active playlist): the channel's
 * group is read from the database, then opened, and the channel takes the focus.
 */
class NavigationCoroutine(
    private val fragment: EpgFragment,
    private val target: NavigationTarget,
    private val completion: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val channelId = target.targetId?.toString() ?: return
        val channel = channelId.toIntOrNull()?.let { fragment.database.channelDao().findEntityById(it) }
        withContext(Dispatchers.Main) {
            if (!fragment.isAdded) return@withContext
            if (channel != null) fragment.onGroupClick(channel.groupId.toLong())
            fragment.focusOnChannel(channelId)
        }
    }
}
