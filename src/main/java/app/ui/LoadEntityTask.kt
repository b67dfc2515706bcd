package app.ui

import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import kotlinx.coroutines.CoroutineScope

/** The guide's group [groupId] of the playlist, or null when it is unknown. */
class LoadEntityTask(
    private val userId: Long,
    private val playlistId: Long,
    private val fragment: EpgFragment,
    private val groupId: Int?
) : suspend (CoroutineScope) -> GroupEntity? {
    override suspend fun invoke(scope: CoroutineScope): GroupEntity? {
        val id = groupId ?: return null
        return fragment.database.groupDao().findById(id.toLong())
    }
}
