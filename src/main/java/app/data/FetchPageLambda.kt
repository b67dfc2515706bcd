package app.data

import androidx.leanback.widget.k2
import bb.CustomGroupContent
import kotlinx.coroutines.CoroutineScope

/** Block that fetches one page (at most limit items) of a type whose name holds the term. */
class FetchPageLambda(
    private val term: String,
    private val type: String,
    private val repository: k2,
    private val userId: Long,
    private val playlistId: Long,
    private val limit: Int
) : suspend (CoroutineScope) -> List<CustomGroupContent>? {
    override suspend fun invoke(scope: CoroutineScope): List<CustomGroupContent>? =
        repository.searchContent(type, userId, playlistId, term, listOf(term), term).take(limit)
}
