package app.ui

import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

/** Whether the guide's group [groupId] is a custom group (read on the caller's dispatcher). */
class LoadGroupFlagTask(
    private val userId: Long,
    private val playlistId: Long,
    private val fragment: EpgFragment,
    private val groupId: Int?
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val id = groupId ?: return false
        return fragment.database.groupDao().findById(id.toLong())?.isCustom == true
    }
}
