package app.ui

import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

/** Whether the channel asked for by [query] (its tvg-id) is in the user's playlist. */
class LoadQueryFlagTask(
    private val fragment: EpgFragment,
    private val userId: Long,
    private val playlistId: Long,
    private val query: String?
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        if (query.isNullOrEmpty()) return false
        return fragment.database.channelDao().getChannelByTvgId(userId, playlistId, query) != null
    }
}
