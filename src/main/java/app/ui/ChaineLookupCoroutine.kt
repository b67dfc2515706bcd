/*
 * Wraps one channel lookup as a suspend function of a coroutine scope, so a launcher can run it
 * directly. invoke ignores the scope and calls lookup, which queries the fragment database's
 * channel DAO by group, playlist and start value, and returns null when anything fails.
 */
package app.ui

import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

public class ChaineLookupCoroutine(
    private val fragment: EpgFragment,
    private val groupId: Int?,
    private val playlistId: Long,
    private val startMs: Long,
) : suspend (kotlinx.coroutines.CoroutineScope) -> ChaineTVEntity? {

    /** The guide load's order: user id (read as [startMs] by the query), playlist, fragment, group. */
    constructor(userId: Long, playlistId: Long, fragment: EpgFragment, groupId: Int?) :
        this(fragment, groupId, playlistId, userId)

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): ChaineTVEntity? = lookup()

    public suspend fun lookup(): ChaineTVEntity? {
        // Every exception is swallowed, including the one thrown below for a missing database, so
        // callers cannot tell "not found" from "lookup failed".
        try {
            val appDatabase: AppDatabase = fragment.database
                ?: throw UninitializedPropertyAccessException("database")
            // startMs is passed in the query's third slot; through the secondary constructor that
            // slot holds the user id.
            return appDatabase.channelDao().findChaine(groupId, playlistId, startMs)
        } catch (        ignored: Exception) {
        }
        return null
    }
}
