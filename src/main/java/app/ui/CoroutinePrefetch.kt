/*
 * Starts a background prefetch for a logo URL that has not been seen yet, while fewer than 2 URLs
 * are in flight. The shared cache lock is held while the seen and in-flight sets are updated and
 * the work is launched.
 */
package app.ui

import app.coroutines.CoroutineLauncher
import kotlinx.coroutines.CoroutineScope
import app.scheduling.IoDispatcher

suspend fun CoroutineScope.prefetch(logoUrl: String, timestampMillis: Long) {
        ChannelLogoCache.lock.acquire()
        try {
            if (!ChannelLogoCache.seenUrls.contains(logoUrl) && ChannelLogoCache.inFlightUrls.size < 2) {
                ChannelLogoCache.seenUrls.add(logoUrl)
                ChannelLogoCache.inFlightUrls.add(logoUrl)
                // Once the seen set passes 30 entries it is wiped, so earlier URLs can be
                // prefetched again.
                if (ChannelLogoCache.seenUrls.size > 30) {
                    ChannelLogoCache.seenUrls.clear()
                }
                CoroutineLauncher.launch(
                    this,
                    IoDispatcher.INSTANCE,
                    PrefetchWork(logoUrl, timestampMillis, null),
                    2
                )
            }
        } finally {
            ChannelLogoCache.lock.release(null)
        }
    }
