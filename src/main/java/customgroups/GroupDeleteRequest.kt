package customgroups

import androidx.leanback.widget.k2
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Block that deletes a custom group with its items; name only labels the request. */
class GroupDeleteRequest(
    private val groupId: Long,
    private val repository: k2,
    private val name: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.deleteGroup(groupId)
    }
}
