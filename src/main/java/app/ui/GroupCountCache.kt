/*
 * Holds per-group item counts in a process-wide map, along with the user and playlist they were
 * loaded for. updateCache replaces all counts and marks them valid for that session. invalidate
 * clears everything, and putCount changes single entries without touching the session fields.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.AppDatabase
import io.reactivex.rxjava3.core.Single
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

object GroupCountCache {
    val counts = ConcurrentHashMap<Long, Int>()
    
    // Informations sur le cache actuel
    var cachedUserId: Long = -1L
    var cachedPlaylistId: Long = -1L
    var cacheValid: Boolean = false

    fun getCount(groupId: Long): Int {
        // Unknown groups read as 0, the same as an empty group.
        return counts[groupId] ?: 0
    }
    
    /**
     * Invalide complètement le cache
     */
    fun invalidate() {
        counts.clear()
        cacheValid = false
        cachedUserId = -1L
        cachedPlaylistId = -1L
        Log.d("GroupCountCache", "Cache invalidé.")
    }

    /**
     * Refreshes the FAVORITES count, stored under groupId = -999.
     */
    fun refreshFavoritesCount(userId: Long, playlistId: Long, database: AppDatabase) {
        try {
            val count = database.chaineFavoriteDao().countFavorites(userId, playlistId)
            // -999 is the key for the favorites pseudo-group; only this entry changes, and the
            // validity fields stay as they are.
            putCount(count, -999L)
        } catch (e: Exception) {
            Log.e("GroupCountCache", "refreshFavoritesCount: erreur pour playlist=$playlistId user=$userId", e)
        }
    }

    /**
     * Returns a Single that emits the FAVORITES count.
     */
    fun favoritesCountSingle(userId: Long, playlistId: Long, database: AppDatabase): Single<Int> =
        Single.fromCallable {
            // Runs the count on subscription and returns it without writing it into the cache.
            database.chaineFavoriteDao().countFavorites(userId, playlistId)
        }

    fun putCount(count: Int, groupId: Long) {
        counts[groupId] = count
        Log.d("GroupCountCache", "Count défini pour groupId=$groupId -> $count")
    }
    
    /**
     * Met à jour le cache avec de nouvelles données et les informations de session
     */
    fun updateCache(playlistId: Long, userId: Long, groupCounts: ArrayList<Pair<Long, Int>>) {
        // Old entries are dropped first, so groups absent from groupCounts read 0; if a groupId
        // repeats, the last pair wins.
        counts.clear()
        groupCounts.forEach { (groupId, count) ->
            counts[groupId] = count
        }
        
        cachedUserId = userId
        cachedPlaylistId = playlistId
        cacheValid = true
        
        Log.d("GroupCountCache", "Cache mis à jour pour userId $userId playlistId $playlistId avec ${groupCounts.size} comptes.")
    }
}
