package app.data

import androidx.leanback.widget.k2
import bb.CustomGroupContent
import kotlinx.coroutines.CoroutineScope

/** Block that lists the first items of a type in the user's playlist. */
class LoadGroupLambda(
    private val userId: Long,
    private val playlistId: Long,
    private val repository: k2,
    private val type: String
) : suspend (CoroutineScope) -> List<CustomGroupContent> {
    override suspend fun invoke(scope: CoroutineScope): List<CustomGroupContent> =
        repository.searchContent(type, userId, playlistId, "", emptyList(), "")
}
