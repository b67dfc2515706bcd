package app.ui

import android.content.Context
import app.util.DateUtils
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A channel as a programme list shows it: its name, its group and its logo. */
data class ChannelInfo(val name: String?, val group: String?, val logo: String?)

/** A span of time in ms, the start included and the end not. */
data class TimeRange(val startMillis: Long, val endMillis: Long)

/**
 * A programme of a channel's EPG: its times as the guide gives them, the times that replace them
 * when set, and whether it is locked (a locked programme is never shown as airing).
 */
data class EpgProgram(
    val id: Long,
    val title: String?,
    val channel: ChannelInfo?,
    val channelKey: String?,
    val timeRange: TimeRange,
    val startOverride: Long? = null,
    val endOverride: Long? = null,
    val locked: Boolean = false
)

/** The EPG of some channels read from the database, for the live player's programme lists. */
object EpgProgramSource {
    private fun xmltv(millis: Long): String =
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    /** The programmes of [channels] (by tvg-id) from the start of [day] over [days] days. */
    fun fetch(
        context: Context, userId: Long, playlistId: Long, channels: List<ChaineTVEntity>, day: LocalDate, days: Int
    ): List<EpgProgram> {
        val zone = ZoneId.systemDefault()
        val from = xmltv(day.atStartOfDay(zone).toInstant().toEpochMilli())
        val to = xmltv(day.plusDays(days.toLong()).atStartOfDay(zone).toInstant().toEpochMilli())
        val byKey = channels.filter { !it.tvgId.isNullOrEmpty() }.associateBy { it.tvgId }
        if (byKey.isEmpty()) return emptyList()
        val rows = AppDatabase.getInstance(context).epgDao()
            .findProgramsForChannels(playlistId, ArrayList(byKey.keys), from, to) ?: return emptyList()
        return rows.map { epg ->
            val channel = byKey[epg.channelKey]
            EpgProgram(
                epg.id, epg.title, channel?.let { ChannelInfo(it.displayName, it.groupName, it.logo) }, epg.channelKey,
                TimeRange(DateUtils.parseMillis(epg.startTime), DateUtils.parseMillis(epg.stopTime))
            )
        }
    }

    /** The programmes of [channel] among [programs]. */
    fun group(programs: List<EpgProgram>, channel: ChaineTVEntity): List<EpgProgram> =
        programs.filter { it.channelKey == channel.tvgId }
}
