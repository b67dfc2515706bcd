/*
 * Computes, as a Callable, either per-group counts or one page of films or series, with the work
 * picked by kind. Kind 0 reads GroupCountCache and only reloads from the database when the cache
 * is invalid or was filled for another user or playlist, then writes the merged counts back. Kinds
 * 1 to 4 delegate to AppCache loaders; 3 and 4 return a copy of AppCache's map when it is loaded
 * and no load is running. Any other kind reads the favourites flag, content type, group and page
 * index from the FilmsActivity held in target and returns the matching page as a list.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.FilmsActivity
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

/**
 * Background task whose work is chosen by [kind]:
 *  - 0: cache-aware channel counts per live group ([target] is the AppDatabase)
 *  - 1: [AppCache.loadSerieCounts] ([target] is the AppDatabase)
 *  - 2: [AppCache.loadFilmCounts] ([target] is the AppDatabase)
 *  - 3: cached counts when loaded, else [AppCache.loadFilmCounts]
 *  - 4: cached content when loaded, else [AppCache.loadSerieCounts]
 *  - >=5: a page of films or series for FilmsActivity ([target] is the FilmsActivity)
 */
class CountsOrContentTask(val kind: Int, val target: Any, val userId: Long, val playlistId: Long) :
    Callable<Any?> {

    /**
     * Shortcut for the live channel counts task: kind is fixed at 0 and target is the database.
     */
    constructor(userId: Long, playlistId: Long, database: AppDatabase) :
        this(0, database, userId, playlistId)

    /**
     * Same fields in another parameter order; kind still picks the branch, so target must be of
     * the type that branch casts it to, or call throws ClassCastException.
     */
    constructor(kind: Int, userId: Long, playlistId: Long, target: Any) :
        this(kind, target, userId, playlistId)

    override fun call(): Any? =
        when (kind) {
            0 -> {
                val database = target as AppDatabase
                val cacheValid = GroupCountCache.cacheValid
                // A cache hit needs the valid flag and the same user and playlist that filled it;
                // a switch of either one forces a reload from the database.
                val hasCache = cacheValid && 
                (GroupCountCache.cachedUserId == userId && GroupCountCache.cachedPlaylistId == playlistId)
                // The shared map is taken before any reload, and this reference is what the branch
                // copies and returns at the end.
                val groupCounts = GroupCountCache.counts
                if (hasCache) {
                    Log.d(
                        "GroupCountCache",
                        "=== loadCounts (user: $userId, playlist: $playlistId) -> from Cache"
                    )
                } else {
                    try {

                        // 1. Chaînes par groupe (Live)
                        val liveCounts = database.channelDao().getLiveGroupCountsForPlaylist(playlistId)
                        // Null rows from the DAO are dropped; each remaining row becomes a groupId
                        // to count pair.
                        val regularCounts: List<Pair<Long, Int>> =
                            liveCounts.filterNotNull().map { it.groupId to it.count }

                        // 2. Favoris LIVE
                        val favoritesCount = try {
                            // A failed favourites count falls back to 0 instead of failing the
                            // whole load.
                            database.chaineFavoriteDao().countLiveFavorites(userId, playlistId)
                        } catch (e: Exception) {
                            0
                        }

                        // 3. Groupes personnalisés LIVE
                        val customCounts = ArrayList<Pair<Long, Int>>()
                        try {
                            // Each custom LIVE group costs one extra countMembers query; a failure
                            // part way keeps the pairs gathered so far and still publishes the
                            // regular and favourites counts.
                            val customGroups =
                                database.groupDao().listCustomByUserAndType(userId, "LIVE")
                            for (group in customGroups) {
                                val cnt = database.customGroupEntryDao().countMembers(group.id)
                                customCounts.add(group.id to cnt)
                            }
                        } catch (e: Exception) {
                            Log.w("GroupCountCache", "Impossible de charger les groupes personnalisés LIVE", e)
                        }

                        // Merged in this order: regular groups, the favourites entry under key
                        // -999, then custom groups.
                        val finalCounts = ArrayList<Pair<Long, Int>>()
                        finalCounts.addAll(regularCounts)
                        finalCounts.add(-999L to favoritesCount)
                        finalCounts.addAll(customCounts)

                        GroupCountCache.updateCache(
                            playlistId,
                            userId,
                            finalCounts
                        )
                    } catch (e: Exception) {
                        Log.e(
                            "GroupCountCache",
                            "Erreur lors du chargement des comptes depuis la DB pour playlist $playlistId",
                            e
                        )
                        // On any failure the shared map is emptied and the cache marked invalid
                        // with -1 ids, so the next call reloads and this call returns an empty
                        // map.
                        groupCounts.clear()
                        GroupCountCache.cacheValid = false
                        GroupCountCache.cachedUserId = -1L
                        GroupCountCache.cachedPlaylistId = -1L
                    }
                }
                // A snapshot copy, so the returned map does not change when the cache is later
                // updated or cleared.
                groupCounts.toMap()
            }
            1 -> AppCache.loadSerieCounts(userId, playlistId, target as AppDatabase)
            2 -> AppCache.loadFilmCounts(userId, playlistId, target as AppDatabase)
            // Kinds 3 and 4 copy the shared map into a new ConcurrentHashMap only when a load has
            // finished and none is running; otherwise they run the full loader.
            3 -> if (AppCache.countsLoaded && !AppCache.countsLoading)
                ConcurrentHashMap(AppCache.filmGroupCounts)
            else
                AppCache.loadFilmCounts(userId, playlistId, target as AppDatabase)
            4 -> if (AppCache.contentLoaded && !AppCache.contentLoading)
                ConcurrentHashMap(AppCache.seriesGroupCounts)
            else
                AppCache.loadSerieCounts(userId, playlistId, target as AppDatabase)
            else -> {
                // For every kind from 5 up, target must be a FilmsActivity; its paging fields are
                // read directly on the calling thread.
                val activity = target as FilmsActivity
                val db = AppDatabase.getInstance(activity.applicationContext)
                val cachedItems = ArrayList<Any>()
                // Favourites mode ignores the current group and pages by pageIndex alone; a
                // content type other than films or series, compared case-insensitively, leaves the
                // list empty.
                if (activity.favoritesMode) {
                    if ("films".equals(activity.contentType, ignoreCase = true)) {
                        cachedItems.addAll(db.filmDao().getFavoriteFilms(activity.pageIndex, userId, playlistId))
                    } else if ("series".equals(activity.contentType, ignoreCase = true)) {
                        cachedItems.addAll(db.serieDao().getFavoriteSeries(activity.pageIndex, userId, playlistId))
                    }
                } else {
                    if ("films".equals(activity.contentType, ignoreCase = true)) {
                        val groupId = activity.currentGroupId
                        val pageIndex = activity.pageIndex
                        // findById may return null, for example for an id with no group row; a
                        // null group that is not the all group falls through to the regular
                        // per-group query.
                        val group = db.groupDao().findById(groupId)
                        if (FilmsActivity.isAllGroup(groupId)) {
                            // The virtual "all" group pages through every film of the playlist.
                            cachedItems.addAll(db.filmDao().getAllFilms(userId, playlistId, 50, pageIndex))
                        } else if (group != null && group.isCustom) {
                            // Custom groups load every member film and cut the page in memory at
                            // 50 per page, where regular groups page inside the query.
                            val memberArtworks = FilmsActivity.loadCustomFilms(db, groupId, userId, playlistId)
                            cachedItems.addAll(FilmsActivity.slicePage(memberArtworks, 50, pageIndex))
                        } else {
                            cachedItems.addAll(
                                db.filmDao().getFilmsByGroup(
                                    userId,
                                    playlistId,
                                    groupId,
                                    50,
                                    pageIndex
                                )
                            )
                        }
                    } else {
                        // Any content type besides films and series returns an empty list.
                        if ("series".equals(activity.contentType, ignoreCase = true)) {
                            val groupId = activity.currentGroupId
                            val pageIndex = activity.pageIndex
                            val group = db.groupDao().findById(groupId)
                            if (FilmsActivity.isAllGroup(groupId)) {
                                cachedItems.addAll(db.serieDao().getAllSeries(userId, playlistId, 50, pageIndex))
                            } else if (group != null && group.isCustom) {
                                val memberSeries = FilmsActivity.loadCustomSeries(db, groupId, userId, playlistId)
                                cachedItems.addAll(FilmsActivity.slicePage(memberSeries, 50, pageIndex))
                            } else {
                                cachedItems.addAll(
                                    db.serieDao().getSeriesByGroup(
                                        userId,
                                        playlistId,
                                        groupId,
                                        50,
                                        pageIndex
                                    )
                                )
                            }
                        }
                    }
                }
                cachedItems
            }
        }
}
