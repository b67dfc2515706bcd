/*
 * Removes one key from CacheRegistry.entries under CacheRegistry.mutex, returning the removed
 * value as a map.
 */
package app.ui

suspend fun removeCacheKey(key: String): Map<*, *>? {
    val mutex = CacheRegistry.mutex
    mutex.lock()
    try {
        return CacheRegistry.entries.remove(key) as Map<*, *>?
    } finally {
        // The unlock sits in finally, so the mutex is released even if the cast to Map throws.
        mutex.unlock(null)
    }
}
