package app.ui

import android.text.SpannedString
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

/**
 * The guide's schedule: the channels shown (one row each), their programmes by channel id, the
 * day range the timeline covers and the visible time window. Listeners hear onStart2 when the
 * window moves and onStop2 when channels or programmes change.
 */
class ChannelSchedule {

    companion object {
        /** Half of the window kept around now when the day shown is today. */
        @JvmField val DEFAULT_OFFSET: Long = TimeUnit.HOURS.toMillis(1)
        @JvmField val FALLBACK_EPG_WINDOW_MS: Long = TimeUnit.HOURS.toMillis(2)

        private val xmltvFormat = ThreadLocal.withInitial {
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        /** Epoch milliseconds of an XMLTV time ("yyyyMMddHHmmss Z"), or null when unreadable. */
        @JvmStatic
        fun parseXmltv(value: String?): Long? {
            if (value.isNullOrBlank()) return null
            return try {
                xmltvFormat.get()!!.parse(value.trim())?.time
            } catch (e: Exception) {
                try { xmltvFormat.get()!!.parse(value.trim().take(14) + " +0000")?.time } catch (e2: Exception) { null }
            }
        }

        @JvmStatic
        fun toSimpleChannel(item: Any?): SimpleChannel? = when (item) {
            is SimpleChannel -> item
            is ChaineTVEntity -> SimpleChannel(
                item.channelId.toString(),
                SpannedString(item.getDisplayName() ?: ""),
                item.streamUrl?.takeIf { it.isNotEmpty() },
                item.programTitle ?: "",
                item.tvgId ?: "",
                item.isLive()
            )
            else -> null
        }

        @JvmStatic
        fun toProgramEntry(item: Any?, channel: SimpleChannel?): ProgramEntry? = when (item) {
            is ProgramEntry -> item
            is EPGEntity -> {
                val start = parseXmltv(item.startTime)
                val end = parseXmltv(item.stopTime)
                if (start == null || end == null || end <= start) null
                else ProgramEntry(item.id, channel, start, end, item.title, channel?.logoUrl, item)
            }
            else -> null
        }
    }

    val listeners = CopyOnWriteArraySet<LifecycleCallbacks>()

    /** Channel rows in display order. */
    val channels = ArrayList<SimpleChannel>()
    @JvmField
    val rows: List<SimpleChannel> = channels

    /** Programmes of each channel id, sorted by start, with gaps filled. */
    val programs = HashMap<String, List<ProgramEntry>>()

    var startHour: Int = 0
    /** Start and end of the days the timeline covers. */
    var startTime: Long = 0L
    var endTime: Long = 0L
    /** Visible window. */
    var fromUtcMillis: Long = 0L
    var toUtcMillis: Long = 0L
    var selectedDate: LocalDate? = null
    var zone: ZoneId? = null

    val baseTime: Long get() = startTime

    fun channelAt(position: Int): SimpleChannel? = channels.getOrNull(position)

    fun indexOfChannel(channelId: String?): Int = channels.indexOfFirst { it.id == channelId }

    fun findPositionByTvgId(tvgId: String?): Int? {
        if (tvgId == null) return null
        val index = channels.indexOfFirst { it.tvgId == tvgId || it.id == tvgId }
        return if (index >= 0) index else null
    }

    fun programsOf(channelId: String): List<ProgramEntry> = programs[channelId] ?: emptyList()

    fun programCount(channelId: String): Int = programsOf(channelId).size

    fun programAt(index: Int, channelId: String): ProgramEntry = programsOf(channelId)[index]

    /** Index of the programme airing at [millis] on [channelId], or -1. */
    fun programIndexAt(millis: Long, channelId: String): Int =
        programsOf(channelId).indexOfFirst { millis >= it.startTime && millis < it.endTime }

    /** Index of the programme airing at [millis] in the given row, or -1. */
    fun findPosition(row: Int, millis: Long): Int {
        val channel = channelAt(row) ?: return -1
        return programIndexAt(millis, channel.id)
    }

    /** The focus task's name for [findPosition]. */
    fun findProgramIndexAt(row: Int, millis: Long): Int = findPosition(row, millis)

    fun currentProgram(channelId: String, now: Long = System.currentTimeMillis()): ProgramEntry? =
        programsOf(channelId).firstOrNull { it.isCurrent(now) && it.program != null }

    fun setTimeRange(from: Long, to: Long) {
        fromUtcMillis = from
        toUtcMillis = to
        for (listener in listeners) listener.onStart2()
    }

    /** Moves the window so that it starts at [millis], keeping its width. */
    fun scrollTo(millis: Long) {
        val span = (toUtcMillis - fromUtcMillis).takeIf { it > 0 } ?: FALLBACK_EPG_WINDOW_MS
        setTimeRange(millis, millis + span)
    }

    /** Moves the window so that [millis] lies a little after its start. */
    fun scrollToTime(millis: Long) {
        val lead = TimeUnit.MINUTES.toMillis(30)
        scrollTo((millis - lead).coerceAtLeast(startTime))
    }

    fun jumpTo(millis: Long) = scrollToTime(millis)

    /** With no programme airing now in the first row, the window is moved to [millis] instead of a row. */
    fun markPending(millis: Long) = scrollToTime(millis)

    /**
     * Replaces channels and programmes. Channels may be SimpleChannel or ChaineTVEntity; the map is
     * keyed by channel id (String or Long) with lists of ProgramEntry or EPGEntity.
     */
    fun updateChannels(newChannels: List<*>, newEntries: Map<*, *>, date: LocalDate, zoneId: ZoneId, resetWindow: Boolean) {
        // Another day moves the rows and the window to that day, as the timeline does.
        val reset = resetWindow || (selectedDate != null && date != selectedDate)
        selectedDate = date
        zone = zoneId
        val dayStart = date.atStartOfDay(zoneId).toInstant().toEpochMilli()
        val dayEnd = dayStart + TimeUnit.DAYS.toMillis(1)
        if (startTime == 0L || reset) startTime = dayStart
        if (endTime < dayEnd || reset) endTime = dayEnd
        channels.clear()
        programs.clear()
        for (item in newChannels) {
            val channel = toSimpleChannel(item) ?: continue
            channels.add(channel)
        }
        val byId = channels.associateBy { it.id }
        for ((key, value) in newEntries) {
            val id = key?.toString() ?: continue
            val channel = byId[id] ?: channels.firstOrNull { it.tvgId == id }
            val list = (value as? List<*>)?.mapNotNull { toProgramEntry(it, channel) } ?: continue
            programs[channel?.id ?: id] = fillGaps(list.sortedBy { it.startTime }, channel, startTime, endTime)
        }
        for (channel in channels) {
            if (!programs.containsKey(channel.id)) programs[channel.id] = fillGaps(emptyList(), channel, startTime, endTime)
        }
        if (reset || fromUtcMillis == 0L) {
            val now = System.currentTimeMillis()
            if (now in dayStart until dayEnd) setTimeRange(now - DEFAULT_OFFSET, now + DEFAULT_OFFSET)
            else setTimeRange(dayStart, dayStart + FALLBACK_EPG_WINDOW_MS)
        }
        for (listener in listeners) listener.onStop2()
    }

    fun updateData(newChannels: List<*>, newEntries: Map<*, *>, date: LocalDate, zoneId: ZoneId, resetWindow: Boolean) =
        updateChannels(newChannels, newEntries, date, zoneId, resetWindow)

    fun setGuideData(channelList: List<*>, programguideDatas: Map<*, *>, filter: LocalDate, localZoneId: ZoneId, isForTV: Boolean) =
        updateChannels(channelList, programguideDatas, filter, localZoneId, true)

    /** Starts the time bar at [nowMillis]: the window moves so that now is in view. */
    fun startTimeBar(nowMillis: Long) = scrollToTime(nowMillis)

    /** Programmes clipped to [from, to) with empty entries in the gaps, so each row spans the day. */
    private fun fillGaps(sorted: List<ProgramEntry>, channel: SimpleChannel?, from: Long, to: Long): List<ProgramEntry> {
        val result = ArrayList<ProgramEntry>()
        var cursor = from
        for (entry in sorted) {
            if (entry.endTime <= cursor || entry.startTime >= to) continue
            if (entry.startTime > cursor) result.add(ProgramEntry(-1, channel, cursor, entry.startTime, null, null, null))
            result.add(entry)
            cursor = entry.endTime
        }
        if (cursor < to) result.add(ProgramEntry(-1, channel, cursor, to, null, null, null))
        return result
    }
}
