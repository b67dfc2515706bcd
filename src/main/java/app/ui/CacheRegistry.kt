package app.ui

import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide caches of the live guide: channel logos by guide row id, and loaded guide data by
 * key. [refresh] drops the loaded data before a full reload; logos are kept.
 */
object CacheRegistry {
    val logos = ConcurrentHashMap<String, String>()
    val entries = ConcurrentHashMap<String, Any>()
    val mutex = Mutex()

    fun getLogo(rowId: String): String? = logos[rowId]

    fun putIfMissing(rowId: String, logoUrl: String) {
        logos.putIfAbsent(rowId, logoUrl)
    }

    fun refresh() {
        entries.clear()
    }
}
