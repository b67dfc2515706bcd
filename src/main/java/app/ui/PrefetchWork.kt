package app.ui

import app.util.HttpFetch
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches one logo ahead of display (launched by prefetch on the IO dispatcher): its bytes go to
 * ChannelLogoCache.firstCache and its time to timestamps. A failed URL is remembered in lastCache.
 * The URL leaves inFlightUrls whatever the outcome, so the next prefetch may start.
 */
class PrefetchWork(
    private val logoUrl: String,
    private val timestampMillis: Long,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val bytes = HttpFetch.openStream(logoUrl, 5000, 10000).use { it.readBytes() }
            ChannelLogoCache.firstCache.put(logoUrl, bytes)
            ChannelLogoCache.lock.acquire()
            try {
                ChannelLogoCache.timestamps[logoUrl] = timestampMillis
            } finally {
                ChannelLogoCache.lock.release(null)
            }
        } catch (e: Exception) {
            ChannelLogoCache.lastLock.lock()
            try {
                ChannelLogoCache.lastCache.add(logoUrl)
            } finally {
                ChannelLogoCache.lastLock.unlock(null)
            }
        } finally {
            ChannelLogoCache.lock.acquire()
            try {
                ChannelLogoCache.inFlightUrls.remove(logoUrl)
            } finally {
                ChannelLogoCache.lock.release(null)
            }
        }
    }
}
