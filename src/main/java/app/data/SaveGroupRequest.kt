package app.data

import androidx.leanback.widget.k2
import com.albevo.wave_iptv.entity.GroupEntity
import kotlinx.coroutines.CoroutineScope

/** Block that writes a new custom group of a type, name and colour, and returns it with its id. */
class SaveGroupRequest(
    private val repository: k2,
    private val playlistId: Long,
    private val userId: Long,
    private val type: String,
    private val name: String,
    private val accentColor: String?
) : suspend (CoroutineScope) -> GroupEntity {
    override suspend fun invoke(scope: CoroutineScope): GroupEntity =
        repository.insertGroup(name, type, userId, playlistId, accentColor)
}
