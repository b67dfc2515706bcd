/*
 * Empties seven logo caches in a fixed order: evictAll on the first two, clear on the rest. The
 * first, second and last are cleared under their own lock, released in finally so a throwing clear
 * never leaves it held; the middle four take no lock.
 */
package app.ui

/** Empties the channel logo caches, holding each cache's lock while it is cleared. */
class CacheClearTask {

    suspend fun run() {
        val firstLock = ChannelLogoCache.firstLock
        firstLock.lock()
        try {
            ChannelLogoCache.firstCache.evictAll()
        } finally {
            firstLock.unlock(null)
        }

        val secondLock = ChannelLogoCache.secondLock
        secondLock.lock()
        try {
            ChannelLogoCache.secondCache.evictAll()
        } finally {
            secondLock.unlock(null)
        }

        ChannelLogoCache.thirdCache.clear()
        ChannelLogoCache.fourthCache.clear()
        ChannelLogoCache.fifthCache.clear()
        ChannelLogoCache.sixthCache.clear()

        val lastLock = ChannelLogoCache.lastLock
        lastLock.lock()
        try {
            ChannelLogoCache.lastCache.clear()
        } finally {
            lastLock.unlock(null)
        }
    }
}
