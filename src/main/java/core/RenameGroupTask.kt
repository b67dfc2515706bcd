package core

import androidx.leanback.widget.k2
import kotlinx.coroutines.CoroutineScope

/** Block that renames a custom group through the repository. */
class RenameGroupTask(
    private val groupId: Long,
    private val repository: k2,
    private val name: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.renameGroup(groupId, name)
    }
}
