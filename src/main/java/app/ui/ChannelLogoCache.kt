package app.ui

import android.util.LruCache
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide caches of channel logos: logo URL per channel id with the time it was stored, logo
 * bytes fetched ahead of display, and the URLs seen and in flight, which bound prefetching.
 * CacheClearTask empties them. The maps are only touched under their lock.
 */
object ChannelLogoCache {
    /** A coroutine lock taken by acquire() and given back by release(owner). */
    class Lock {
        private val mutex = Mutex()

        suspend fun acquire() = mutex.lock(null)

        fun release(owner: Any?) = mutex.unlock(owner)
    }

    /** Guards probers, timestamps, seenUrls and inFlightUrls. */
    @JvmField val lock = Lock()

    /** Logo URL per channel id. */
    @JvmField val cache = LruCache<String, String>(500)

    /** When each key was last stored or probed, in epoch milliseconds. */
    @JvmField val timestamps = HashMap<String, Long>()

    /** Who last probed each key. */
    @JvmField val probers = HashMap<String, String>()

    /** URLs already prefetched; cleared once it holds more than 30. */
    @JvmField val seenUrls = HashSet<String>()

    /** URLs being fetched now (at most two). */
    @JvmField val inFlightUrls = HashSet<String>()

    @JvmField val firstLock = Mutex()

    /** Logo bytes per URL, fetched ahead of display. */
    @JvmField val firstCache = LruCache<String, ByteArray>(30)

    @JvmField val secondLock = Mutex()

    /** Logo URL per channel id, as shown on the player overlay. */
    @JvmField val secondCache = LruCache<String, String>(200)

    @JvmField val thirdCache = HashMap<String, String>()
    @JvmField val fourthCache = HashMap<String, String>()
    @JvmField val fifthCache = HashSet<String>()
    @JvmField val sixthCache = HashSet<String>()

    @JvmField val lastLock = Mutex()

    /** URLs whose fetch failed, not retried until the caches are cleared. */
    @JvmField val lastCache = HashSet<String>()
}
