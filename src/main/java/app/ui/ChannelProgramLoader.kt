/*
 * Builds the programme rows for one channel on one date as a suspend block returning ItemKey
 * items. It fetches EPG entries for that single channel through EpgProgramSource, groups them and
 * sorts them with GroupOrderComparator. Each entry then becomes an ItemKey carrying its times and
 * a flag for whether it is airing now.
 */
package app.ui

import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import org.threeten.bp.LocalDate
import kotlinx.coroutines.CoroutineScope

class ChannelProgramLoader(
    val instance: VideoPlayerActivity_TV,
    val zoneId: Long,
    val imageUrl: Long,
    val channel: ChaineTVEntity,
    val key: LocalDate
) : suspend (CoroutineScope) -> List<ItemKey> {
    override suspend fun invoke(scope: CoroutineScope): List<ItemKey> {
        val appCtx = instance.applicationContext
        // Only this channel is requested, wrapped in a one-element list.
        val epgProgrammes = EpgProgramSource.fetch(appCtx, zoneId, imageUrl, listOf(channel), key, 3)
        val programs = EpgProgramSource.group(epgProgrammes, channel)
        val programiptvs = programs
            .sortedWith(GroupOrderComparator(2))
            .map { epgProgramEntity ->
                val start = epgProgramEntity.startOverride ?: epgProgramEntity.timeRange.startMillis
                val end = epgProgramEntity.endOverride ?: epgProgramEntity.timeRange.endMillis
                // The interval is half-open. With start 1000 and end 2000, a clock of 1999 counts
                // as now and 2000 does not. Locked entries are never marked now, and a range with
                // end <= start never is.
                val now = !epgProgramEntity.locked && System.currentTimeMillis() in start until end
                // Text falls back step by step: name to the entry id, programme to title, then
                // group, then "".
                val channelInfo = epgProgramEntity.channel as ChannelInfo?
                ItemKey(
                    name = channelInfo?.name ?: epgProgramEntity.id.toString(),
                    programme = epgProgramEntity.title ?: channelInfo?.group ?: "",
                    image = channelInfo?.logo ?: "",
                    start = start,
                    end = end,
                    isnow = now
                )
            }
        return programiptvs
    }
}
