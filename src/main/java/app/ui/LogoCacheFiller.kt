package app.ui

import kotlinx.coroutines.CoroutineScope

// Stores the first program's logo for each channel unless a logo is already cached.
class LogoCacheFiller(private val programsByChannel: Map<String, List<ProgramEntry>>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for ((channelId, programs) in programsByChannel) {
            // Channels with no programs, or whose first logo is null, are skipped. A cached logo
            // is never replaced, and its timestamp is written only on insert.
            val logoUrl = programs.firstOrNull()?.logoUrl
            if (logoUrl != null && ChannelLogoCache.cache.get(channelId) == null) {
                ChannelLogoCache.cache.put(channelId, logoUrl)
                ChannelLogoCache.timestamps.put(channelId, System.currentTimeMillis())
            }
        }
    }
}
