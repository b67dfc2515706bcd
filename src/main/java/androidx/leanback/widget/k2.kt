package androidx.leanback.widget

import androidx.media3.exoplayer.video.k_2
import bb.CustomGroupContent
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.dao.CustomGroupEntryDao
import com.albevo.wave_iptv.dao.GroupDao
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity
import com.albevo.wave_iptv.entity.GroupEntity
import customgroups.GroupSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * App class the minifier put in this package: a holder of the DAOs one job works with, chosen by
 * kind. Kind 1, the cloud sync merger (PlaylistSyncTask's pull): a playlists, b sync mapping,
 * c film, d series and e channel favourites, f watch history, j users. Kind 2, the custom groups
 * repository: b groups, c custom group entries; the user's own groups (table groups,
 * isCustom = 1) and the channels, films and series placed in them (table custom_group_entries).
 */
class k2(@JvmField val db: AppDatabase, @JvmField val kind: Int) {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    @JvmField var f: Any? = null
    @JvmField var j: Any? = null

    init {
        if (kind == 2) {
            b = db.groupDao()
            c = db.customGroupEntryDao()
        } else {
            a = db.playlistDao()
            b = db.playlistSyncMappingDao()
            c = db.movieFavoriteDao()
            d = db.serieFavoriteDao()
            e = db.chaineFavoriteDao()
            f = db.watchHistoryDao()
            j = db.userDao()
        }
    }

    private val database: AppDatabase get() = db

    private val groups: GroupDao get() = b as GroupDao
    private val entries: CustomGroupEntryDao get() = c as CustomGroupEntryDao

    /** The user's custom groups of one type in a playlist, each with its item count. */
    fun getGroups(userId: Long, playlistId: Long, type: String): List<GroupSummary> =
        groups.listCustomByUserPlaylistType(userId, playlistId, type).map { GroupSummary(it, entries.countMembers(it.id)) }

    suspend fun getGroupItems(groupId: Long): List<CustomGroupEntryEntity> =
        withContext(Dispatchers.IO) { entries.getEntriesForGroup(groupId) }

    suspend fun createGroup(name: String, type: String, userId: Long, playlistId: Long): GroupEntity =
        withContext(Dispatchers.IO) { insertGroup(name, type, userId, playlistId, null) }

    /** Writes a new custom group, placed after the type's existing ones. */
    fun insertGroup(name: String, type: String, userId: Long, playlistId: Long, accentColor: String?): GroupEntity {
        val group = GroupEntity()
        group.originalName = name
        group.customName = name
        group.type = type
        group.playlistId = playlistId
        group.userId = userId
        group.isCustom = true
        group.isVisible = true
        group.addedOn = Date()
        group.accentColor = accentColor
        group.order = groups.listCustomByUserPlaylistType(userId, playlistId, type).size
        group.id = groups.insertGroup(group)
        return group
    }

    suspend fun renameGroup(groupId: Long, name: String) =
        withContext(Dispatchers.IO) { groups.renameGroup(groupId, name) }

    suspend fun updateGroupColor(groupId: Long, colorHex: String?) = withContext(Dispatchers.IO) {
        val group = groups.findById(groupId) ?: return@withContext
        group.accentColor = colorHex
        groups.updateGroup(group)
    }

    /** The group goes together with its entries, in one transaction. */
    suspend fun deleteGroup(groupId: Long) = withContext(Dispatchers.IO) {
        val group = groups.findById(groupId) ?: return@withContext
        database.runInTransaction(k_2(this@k2, groupId, group, 1))
    }

    /** Adds one item to a group; false when it is already there. */
    fun a(groupId: Long, playlistId: Long, userId: Long, contentType: String, contentId: Long): Boolean =
        saveGroupChannel(groupId, userId, playlistId, contentType, contentId)

    fun saveGroupChannel(groupId: Long, userId: Long, playlistId: Long, contentType: String, contentId: Long): Boolean {
        if (entries.countEntry(groupId, contentType, contentId, playlistId) > 0) return false
        val entry = CustomGroupEntryEntity()
        entry.groupId = groupId
        entry.contentType = contentType
        entry.contentId = contentId
        entry.playlistId = playlistId
        entry.userId = userId
        entry.position = entries.maxPosition(groupId) + 1
        entries.insert(entry)
        return true
    }

    /** Removes one item from a group. */
    fun updateGroupChannel(groupId: Long, playlistId: Long, contentId: Long, contentType: String): Int =
        entries.deleteEntry(groupId, contentType, contentId, playlistId)

    /** Moves one item of a group to another position. */
    fun moveGroupItem(groupId: Long, contentType: String, contentId: Long, position: Int): Int =
        entries.updatePosition(groupId, contentType, contentId, position)

    /** The items of a group that can still be found in the playlists, in the group's order. */
    fun getGroupContent(groupId: Long, userId: Long): List<CustomGroupContent> =
        entries.getEntriesForGroup(groupId).mapNotNull { entry ->
            when (entry.contentType) {
                "LIVE" -> database.channelDao().findById(entry.contentId.toInt(), userId, entry.playlistId)?.let { live(it) }
                "SERIE" -> database.serieDao().findById(entry.contentId.toInt(), userId, entry.playlistId)?.let { serie(it) }
                else -> database.filmDao().getFilmInSession(entry.contentId.toInt(), entry.playlistId, userId)?.let { film(it) }
            }
        }

    /** The live channels of a custom group, in the group's order. */
    fun getGroupChannels(groupId: Long, userId: Long): List<ChaineTVEntity> =
        entries.getEntriesForGroup(groupId).filter { it.contentType == "LIVE" }
            .mapNotNull { database.channelDao().findById(it.contentId.toInt(), userId, it.playlistId) }

    /** Items of one type whose name holds the query; a blank query lists the first ones. */
    fun searchContent(
        type: String,
        userId: Long,
        playlistId: Long,
        query: String,
        tokens: List<String>,
        normalizedQuery: String
    ): List<CustomGroupContent> {
        val pattern = if (query.isBlank()) "%" else "%" + query.trim() + "%"
        return when (type) {
            "LIVE" -> database.channelDao().searchTitle(pattern, userId, SEARCH_LIMIT, playlistId).map { live(it) }
            "SERIE" -> database.serieDao().searchTitle(pattern, userId, SEARCH_LIMIT, playlistId).map { serie(it) }
            else -> database.filmDao().searchTitle(pattern, userId, SEARCH_LIMIT, playlistId).map { film(it) }
        }
    }

    /** Items of one source group of the playlist. */
    fun getSourceGroupContent(userId: Long, playlistId: Long, type: String, groupId: Long): List<CustomGroupContent> =
        when (type) {
            "LIVE" -> database.channelDao().findByGroup(playlistId, groupId).map { live(it) }
            "SERIE" -> database.serieDao().getSeriesByGroup(userId, playlistId, groupId, SEARCH_LIMIT, 0).map { serie(it) }
            else -> database.filmDao().getFilmsByGroup(userId, playlistId, groupId, SEARCH_LIMIT, 0).map { film(it) }
        }

    // ChaineTVEntity keeps the playlist id in endTime and the logo in streamUrl (see its columns).
    private fun live(channel: ChaineTVEntity) = CustomGroupContent(
        "LIVE", channel.channelId.toLong(), channel.getDisplayName(), null, channel.groupName, null,
        channel.streamUrl, channel.endTime, channel
    )

    private fun film(film: FilmEntity) = CustomGroupContent(
        "VOD", film.id.toLong(), film.title ?: "", film.year?.toString(), film.groupName, film.genre,
        film.posterUrl, film.playlistId, film
    )

    private fun serie(serie: SerieEntity) = CustomGroupContent(
        "SERIE", serie.id.toLong(), serie.title ?: "", serie.releaseDate, serie.category, serie.genre,
        serie.cover, serie.playlistId, serie
    )

    companion object {
        private const val SEARCH_LIMIT = 300
    }
}
