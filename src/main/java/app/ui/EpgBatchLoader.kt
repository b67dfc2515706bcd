/*
 * Fetches EPG programs for a set of channels within a start and end time from the database. It
 * retries only when SQLite reports the database locked. It returns an empty list once the retries
 * run out or any other exception occurs.
 */
package app.ui

import android.database.sqlite.SQLiteDatabaseLockedException
import android.util.Log
import kotlinx.coroutines.delay

class EpgBatchLoader(
    private val owner: EpgRepository2,
    private val playlistId: Long,
    private val channelIds: ArrayList<Any>,
    private val startTime: String,
    private val endTime: String
) {
    suspend fun loadBatchFromDatabase(): List<Any> {
        var attempt = 0
        var backoffMs = 50L

        while (attempt < 4) {
            try {
                // Channel ids are turned into strings before the DAO query, so any id type is
                // accepted.
                return owner.database.epgDao().findProgramsForChannels(
                    playlistId,
                    ArrayList(channelIds.map { it.toString() }),
                    startTime,
                    endTime
                )
            } catch (e: SQLiteDatabaseLockedException) {
                attempt += 1
                Log.w(
                    owner.tag,
                    "loadBatchFromDatabase: database locked (attempt $attempt/4) for channels=$channelIds"
                )
                if (attempt >= 4) {
                    Log.e(owner.tag, "loadBatchFromDatabase: giving up after retries", e)
                    break
                }
                delay(backoffMs)
                // The backoff doubles after each locked attempt, with a cap of 1000 ms. The waits
                // are 50, 100 and 200 ms before attempts two to four, so the cap is never reached.
                // The fourth failure exits without waiting.
                backoffMs = (backoffMs * 2).coerceAtMost(1_000L)
            } catch (e: Exception) {
                Log.e(owner.tag, "Erreur lors du chargement des données EPG", e)
                break
            }
        }

        return emptyList()
    }
}
