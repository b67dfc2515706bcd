package app.data

import androidx.leanback.widget.k2
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity
import kotlinx.coroutines.CoroutineScope

/** Block that reads the items of a custom group. */
class LoadChannelLambda(
    private val repository: k2,
    private val groupId: Long
) : suspend (CoroutineScope) -> List<CustomGroupEntryEntity> {
    override suspend fun invoke(scope: CoroutineScope): List<CustomGroupEntryEntity> =
        repository.getGroupItems(groupId)
}
