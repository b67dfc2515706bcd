package customgroups

import androidx.leanback.widget.k2
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Block that moves an item (type and id) of a custom group to another position. */
class GroupUpdateRequest(
    private val groupId: Long,
    private val itemId: Long,
    private val position: Long,
    private val repository: k2,
    private val contentType: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        repository.moveGroupItem(groupId, contentType, itemId, position.toInt())
}
