package app.ui

import app.util.DateUtils
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.EPGEntity
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** A channel's programmes of one day, in start order, as the guide shows them. */
typealias EpgEntry = List<EPGEntity>

/**
 * The guide's EPG store for the batch loaders: the database, the batch size and the yield interval
 * of a load, a flag held while a load runs, and the programmes already loaded, kept per playlist,
 * group, day and limit and looked up by channel id.
 */
class EpgRepository2(
    @JvmField val database: AppDatabase,
    @JvmField val batchSize: Int = 20,
    @JvmField val yieldIntervalMs: Long = 50L
) {
    @JvmField val tag = "EpgRepository2"
    @JvmField val loadingInProgress = AtomicBoolean(false)
    private val loaded = ConcurrentHashMap<String, Map<String, EpgEntry>>()

    companion object {
        private fun key(playlistId: Long, groupId: Long, day: LocalDate, limit: Int) =
            "$playlistId:$groupId:$day:$limit"

        /** The programmes already loaded for these channels, by channel id. */
        @JvmStatic
        fun fetchBatch(
            repository: EpgRepository2, playlistId: Long, groupId: Long, day: LocalDate, limit: Int,
            channels: List<SimpleChannel>
        ): Map<String, EpgEntry> {
            val stored = repository.loaded[key(playlistId, groupId, day, limit)] ?: return emptyMap()
            val result = HashMap<String, EpgEntry>()
            for (channel in channels) stored[channel.id]?.let { result[channel.id] = it }
            return result
        }

        /**
         * Database rows given to the channels by tvg-id: the programmes that overlap the day, in
         * start order, at most [limit] per channel. Channels without any get no entry.
         */
        @JvmStatic
        fun mapSchedules(
            repository: EpgRepository2, rows: List<EPGEntity>, channels: List<SimpleChannel>, zone: ZoneId,
            dayStart: Instant, dayEnd: Instant, limit: Int
        ): Map<String, EpgEntry> {
            val byKey = rows.groupBy { it.channelKey }
            val from = dayStart.toEpochMilli()
            val to = dayEnd.toEpochMilli()
            val result = HashMap<String, EpgEntry>()
            for (channel in channels) {
                val programs = (byKey[channel.tvgId] ?: continue)
                    .filter { DateUtils.parseMillis(it.startTime) < to && DateUtils.parseMillis(it.stopTime) > from }
                    .sortedBy { DateUtils.parseMillis(it.startTime) }
                    .take(limit)
                if (programs.isNotEmpty()) result[channel.id] = programs
            }
            return result
        }

        /** Keeps the loaded programmes, so the next load of these channels finds them. */
        @JvmStatic
        fun storeBatch(
            repository: EpgRepository2, playlistId: Long, groupId: Long, day: LocalDate, limit: Int,
            programs: Map<String, EpgEntry>
        ) {
            repository.loaded.merge(key(playlistId, groupId, day, limit), programs) { old, new -> old + new }
        }
    }
}

/** The programmes of these tvg-ids between two XMLTV times, from the database. */
internal fun loadTvgSchedules(
    repository: EpgRepository2, playlistId: Long, tvgIds: List<String>, from: String, to: String
): List<EPGEntity> =
    repository.database.epgDao().findProgramsForChannels(playlistId, ArrayList(tvgIds), from, to) ?: emptyList()
