/*
 * Holds one of several unrelated roles in a single class, chosen by the constructor and recorded
 * in kind, with the untyped fields first, second and third holding that role's state. Kind 0
 * caches series JSON and image URLs and builds per-season episode maps. Kind 15 resolves names
 * against exact and simplified lookup tables. Kind 12 implements the group lock DAO over a Room
 * database, kind 4 describes an intent for toString, kind 16 wraps a TypedArray, and kind 14
 * receives premium verification results. Each method casts the fields to the types its own role
 * stores, so calling it on an instance built for another role throws.
 */
package app.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.LruCache
import android.util.TypedValue

import androidx.lifecycle.LifecycleService
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.WorkProgressDao

import com.bumptech.glide.load.ImageHeaderParser.ImageType
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.AppDatabase as AppDatabase_Impl
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.dao.GroupLockDao
import com.albevo.wave_iptv.entity.GroupLockEntity

import app.billing.BillingManager as SubscriptionManager
import data.NameNormalizer

import premium.VerificationCallback
import premium.VerificationError
import androidx.room.RoomDatabase as BaseDatabase
import persistence.QueryStatement as RoomQuery
import sql.AppSqlStatement
import database.DbUtil
import cursors.CursorColumns as Checks

import java.io.IOException
import java.lang.reflect.Array as ReflectArray
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Function

import org.json.JSONArray
import org.json.JSONObject

class DataHolder : GroupLockDao, VerificationCallback {

    companion object {
        /**
         * Shared kind 0 holder created lazily by getInstance; it is public and mutable, so any
         * code can replace or clear it.
         */
        @JvmField var instance: DataHolder? = null

        @JvmField var defaultInstance: DataHolder? = null

        /**
         * Synchronized on the companion, so concurrent first calls create only one holder; the
         * context matters only on that first call and later calls ignore it.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DataHolder {
            if (instance == null) {
                instance = DataHolder(context)
            }
            return instance!!
        }

        @JvmStatic
        fun normalizeKey(name: String?): String? {
            if (name == null) {
                return null
            }
            // Trims every character at or below space, control characters included, then
            // lowercases in Locale.ROOT so the result does not depend on the device locale; for
            // example "  BBC One\t" becomes "bbc one", and a blank name gives null.
            val trimmed = name.trim { it <= ' ' }
            if (trimmed.isEmpty()) {
                return null
            }
            return trimmed.lowercase(Locale.ROOT)
        }

        @JvmStatic
        fun obtainStyledAttributes(context: Context, attrs: AttributeSet?, attrsId: IntArray): DataHolder {
            // The returned holder owns the TypedArray, so the caller must call recycle once it has
            // read the attributes.
            val a = context.obtainStyledAttributes(attrs, attrsId)
            return DataHolder(context, a)
        }

        @JvmStatic
        fun obtainStyledAttributes(
            context: Context,
            attrs: AttributeSet?,
            attrsId: IntArray,
            defStyleAttr: Int,
        ): DataHolder {
            // Passes 0 as the default style resource, so only defStyleAttr supplies theme
            // defaults.
            val a = context.obtainStyledAttributes(attrs, attrsId, defStyleAttr, 0)
            return DataHolder(context, a)
        }

        @JvmStatic
        fun fromGroupNames(db: AppDatabase?, userId: Long): DataHolder {
            var names: List<String>? = null
            // With no database, a userId of 0 or less, or a query that throws, names stays null
            // and both maps end up empty, which makes resolve return every normalized key
            // unchanged.
            if (db != null && userId > 0L) {
                try {
                    names = db.channelDao().getTvgIds(userId)
                } catch (e: Exception) {
                    names = null
                }
            }
            val exact = HashMap<String, String>()
            val lower = HashMap<String, String>()
            if (names != null) {
                for (n in names) {
                    val k = normalizeKey(n) ?: continue
                    // Each normalized key maps to itself, so one lookup both tests membership and
                    // returns the canonical form.
                    exact[k] = k
                    val t = NameNormalizer.simplify(n)
                    // The first name to produce a given simplified form wins; later names with the
                    // same simplified form keep the earlier name's key.
                    if (t != null && t.isNotEmpty() && !lower.containsKey(t)) {
                        lower[t] = k
                    }
                }
            }
            return DataHolder(exact, lower)
        }
    }

    // Selects which of the roles below this instance serves.
    @JvmField var kind: Int = 0

    /**
     * Series JSON cache, exact name map, database, intent URI, TypedArray or verification adapter,
     * depending on kind; setBackendName also writes here.
     */
    @JvmField var first: Any? = null

    /**
     * Image URL cache, simplified name map, delete statement, intent action or verification code,
     * depending on kind.
     */
    @JvmField var second: Any? = null

    /**
     * Application context, simplified-name LRU cache, upsertion adapter, MIME type, styling
     * context or subscription manager, depending on kind.
     */
    @JvmField var third: Any? = null

    /**
     * Sets only kind; the three fields stay null and the flag argument is not stored.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    constructor(context: Context) {
        kind = 0
        // Stores the application context rather than the caller's, so the long-lived singleton
        // does not keep a shorter-lived context reachable.
        third = context.applicationContext
        // Sizes both caches from the heap limit in kilobytes: with a 256 MB limit, maxMemoryKb is
        // 262144, giving the series cache 32768 and the image cache 16384.
        val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
        val seriesCacheSize = maxMemoryKb / 8
        first = MemoryCache(seriesCacheSize, 0)
        val imageCacheSize = maxMemoryKb / 16
        second = MemoryCache(imageCacheSize, 1)
    }

    constructor(exact: HashMap<String, String>, lower: HashMap<String, String>) {
        kind = 15
        first = exact
        second = lower
        // Math.max(128, 4096) is 4096, so the simplified-name cache holds up to 4096 entries
        // before evicting the least recently used.
        third = LruCache<String, String>(Math.max(128, 4096))
    }

    constructor(database: AppDatabase_Impl) {
        kind = 12
        first = database
        // The delete statement in second is reused by deleteLock, and third combines an insert and
        // an update adapter for upsert.
        second = AppSqlStatement(database, 5)
        val insertAdapter = EntityInsertAdapter(database, 13)
        val updateAdapter = EntityUpdateAdapter(database, 15)
        third = androidx.room.EntityUpsertionAdapter(insertAdapter, updateAdapter)
    }

    constructor(intent: Intent) {
        // Any of data, action and type may be null; toString prints only the non-null ones.
        kind = 4
        val data = intent.data
        val action = intent.action
        val type = intent.type
        first = data
        second = action
        third = type
    }

    constructor(context: Context?, attributes: TypedArray?) {
        kind = 16
        // recycle reads the TypedArray from first.
        third = context
        first = attributes
    }

    constructor(manager: SubscriptionManager?, adapter: Any?, code: String?) {
        // onVerified hands manager, adapter and code back to SubscriptionManager.handleVerified.
        kind = 14
        third = manager
        first = adapter
        second = code
    }

    /**
     * Returns an empty map when no series JSON is cached, when it has no episodes object, or when
     * any step throws, including a malformed episode field or a failed insert.
     */
    fun getEpisodesMap(seriesId: Int): HashMap<Int, MutableList<EpisodeEntity>> {
        val context = third as Context
        try {
            val seriesInfo = getSeriesInfo(seriesId)
            if (seriesInfo == null) {
                Log.e("SeriesCache", "getEpisodesMap: seriesInfo est null pour seriesId=$seriesId")
                return HashMap()
            }
            // Prefer episodes already stored in the database.
            val stored = AppDatabase.getInstance(context).episodeDao().findEpisodesBySeriesId(seriesId.toString())
            // When the database already has rows for the series they are grouped by seasonNumber
            // and the JSON episodes are not read, though cached seriesInfo is still required to
            // reach this point.
            if (!stored.isEmpty()) {
                val map = HashMap<Int, MutableList<EpisodeEntity>>()
                for (entity in stored) {
                    map.computeIfAbsent(
                        entity.seasonNumber,
                        ListFactory(9) as Function<Int, MutableList<EpisodeEntity>>,
                    ).add(entity)
                }
                return map
            }
            val episodesJson = seriesInfo.optJSONObject("episodes")
            if (episodesJson == null) {
                Log.e("SeriesCache", "getEpisodesMap: episodes est null pour seriesId=$seriesId")
                return HashMap()
            }
            val map = HashMap<Int, MutableList<EpisodeEntity>>()
            val keys = episodesJson.keys()
            val futures = ArrayList<CompletableFuture<*>>()
            val database = AppDatabase.getInstance(context)
            while (keys.hasNext()) {
                // getJSONArray, getString and getInt throw on missing fields, which ends the whole
                // call with an empty map rather than skipping one episode.
                val episodesArray = episodesJson.getJSONArray(keys.next())
                val seasonEpisodes = ArrayList<EpisodeEntity>()
                for (i in 0 until episodesArray.length()) {
                    val episodeJson = episodesArray.getJSONObject(i)
                    val entity = EpisodeEntity()
                    val id = episodeJson.getString("id")
                    val extension = episodeJson.optString("container_extension")
                    Log.d("SeriesCache", "Episode $id - Extension: $extension")
                    entity.id = id
                    entity.seriesId = seriesId.toString()
                    entity.episodeNumber = episodeJson.getInt("episode_num")
                    entity.setTitle(episodeJson.getString("title"))
                    entity.seasonNumber = episodeJson.getInt("season")
                    entity.setContainerExtension(extension)
                    entity.setAdded(episodeJson.getString("added"))
                    entity.setDirectSource(episodeJson.optString("direct_source", ""))
                    val info = episodeJson.optJSONObject("info")
                    if (info != null) {
                        entity.durationSeconds = info.optInt("duration_secs", 0)
                        // updatedAt receives the duration in milliseconds, e.g. duration_secs 1500
                        // gives 1500000.
                        entity.updatedAt = entity.durationSeconds * 1000L
                        entity.setDuration(info.optString("duration", ""))
                        entity.bitrate = info.optInt("bitrate", 0)
                    }
                    // Each episode is inserted in its own task on the common pool, so inserts run
                    // alongside parsing and each other.
                    futures.add(CompletableFuture.supplyAsync {
                        database.episodeDao().insertAll(listOf(entity))
                        entity
                    })
                    seasonEpisodes.add(entity)
                }
                if (!seasonEpisodes.isEmpty()) {
                    // The season key comes from the first episode of each array, so every episode
                    // in that array is filed under that season.
                    map[seasonEpisodes[0].seasonNumber] = seasonEpisodes
                }
            }
            // Wait for the episodes to be stored, then swap in the stored copies.
            CompletableFuture.allOf(*futures.toTypedArray()).join()
            // Each future yields the entity it inserted; the loop finds the entry with the same id
            // in any season list and replaces it, stopping at the first match within each list.
            for (future in futures) {
                val saved = future.get() as EpisodeEntity
                for (episodes in map.values) {
                    for (i in 0 until episodes.size) {
                        if (episodes[i].id == saved.id) {
                            episodes[i] = saved
                            break
                        }
                    }
                }
            }
            return map
        } catch (e: Exception) {
            return HashMap()
        }
    }

    /**
     * Returns null when the id was never cached or its entry was evicted.
     */
    fun getSeriesInfo(seriesId: Int): JSONObject? {
        return (first as MemoryCache).get(seriesId) as JSONObject?
    }

    fun putSeriesInfo(seriesId: Int, seriesInfo: JSONObject?) {
        // Ids of 0 or less and null JSON are ignored.
        if (seriesId > 0 && seriesInfo != null) {
            try {
                (first as MemoryCache).put(seriesId, seriesInfo)
                // Without an info object only the series JSON is cached, with no poster or
                // backdrop entries.
                val info = seriesInfo.optJSONObject("info") ?: return
                val cover = info.optString("cover", "")
                val imageCache = second as MemoryCache
                if (!cover.isEmpty()) {
                    imageCache.put("poster_$seriesId", cover)
                }
                // optJSONArray returns null when backdrop_path is a plain string, so that case
                // falls to the string branch; an array contributes only its first element.
                val backdrops = info.optJSONArray("backdrop_path")
                if (backdrops != null && backdrops.length() > 0) {
                    imageCache.put("backdrop_$seriesId", backdrops.getString(0))
                } else {
                    val backdrop = info.optString("backdrop_path", "")
                    if (!backdrop.isEmpty()) {
                        imageCache.put("backdrop_$seriesId", backdrop)
                    }
                }
            } catch (e: Exception) {
                // Caching is best effort.
            }
        }
    }

    /**
     * Valid only on kind 16 holders; the TypedArray must not be read after this call.
     */
    fun recycle() {
        (first as TypedArray).recycle()
    }

    /**
     * Returns the exact normalized match first, then the canonical key whose simplified form
     * matches, and null for blank names or when neither table matches.
     */
    fun resolve(name: String?): String? {
        val key = normalizeKey(name) ?: return null
        val exact = first as HashMap<String, String>
        val match = exact[key]
        if (match != null) {
            return match
        }
        val empty = exact.isEmpty()
        val lower = second as HashMap<String, String>
        // With both tables empty the normalized input itself is returned, e.g. " Foo " gives
        // "foo".
        if (empty && lower.isEmpty()) {
            return key
        }
        val simplifiedCache = third as LruCache<String, String>
        var simplified = simplifiedCache.get(key)
        if (simplified == null) {
            val computed = NameNormalizer.simplify(name)
            // A null simplification is cached as an empty string, so it is not recomputed and the
            // lookup below is skipped.
            simplified = computed ?: ""
            simplifiedCache.put(key, simplified)
        }
        if (!simplified.isEmpty()) {
            val found = lower[simplified]
            if (found != null) {
                return found
            }
        }
        return null
    }

    fun setBackendName(backendName: String?) {
        if (backendName == null) {
            throw NullPointerException("Null backendName")
        }
        // Replaces whatever role state was held in first.
        first = backendName
    }

    override fun onVerified(result: Map<String, Any>) {
        SubscriptionManager.handleVerified(
            third as SubscriptionManager?,
            result,
            first,
            second as String?,
            false,
        )
    }

    /**
     * Runs the upsert in a transaction; if it throws, endTransaction runs without
     * setTransactionSuccessful and the write is rolled back, and assertNotMainThread throws when
     * called on the main thread.
     */
    override fun upsert(entity: GroupLockEntity) {
        val database: BaseDatabase = first as AppDatabase_Impl
        database.assertNotMainThread()
        database.beginTransaction()
        try {
            @Suppress("UNCHECKED_CAST")
            (third as androidx.room.EntityUpsertionAdapter<GroupLockEntity>).upsert(entity)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun getLockStates(userId: Long, playlistId: Long): LinkedHashMap<Long?, Boolean?> {
        val query = RoomQuery.acquire(2, "SELECT groupId, isLocked FROM group_locks WHERE userId = ? AND playlistId = ?")
        query.bindLong(1, userId)
        query.bindLong(2, playlistId)
        val database: BaseDatabase = first as AppDatabase_Impl
        database.assertNotMainThread()
        val cursor: Cursor = DbUtil.query(database, query, false)
        val map = LinkedHashMap<Long?, Boolean?>()
        try {
            val groupIdIndex = Checks.getColumnIndexOrThrow("groupId", cursor)
            val isLockedIndex = Checks.getColumnIndexOrThrow("isLocked", cursor)
            while (cursor.moveToNext()) {
                val groupId: Long? = if (cursor.isNull(groupIdIndex)) null else cursor.getLong(groupIdIndex)
                // A null isLocked always overwrites the group's entry with null, while a non-null
                // value is kept only for the first row seen for that groupId; rows with a null
                // groupId share one null key.
                if (cursor.isNull(isLockedIndex)) {
                    map[groupId] = null
                    continue
                }
                val value: Int? = if (cursor.isNull(isLockedIndex)) null else cursor.getInt(isLockedIndex)
                var isLocked: Boolean? = null
                if (value != null) {
                    isLocked = value != 0
                }
                if (!map.containsKey(groupId)) {
                    map[groupId] = isLocked
                }
            }
        } finally {
            // The cursor is closed and the query released even when a column lookup throws.
            cursor.close()
            query.release()
        }
        return map
    }

    override fun deleteLock(userId: Long, playlistId: Long, groupId: Long) {
        val database: BaseDatabase = first as AppDatabase_Impl
        database.assertNotMainThread()
        // The shared statement's parameters 1 to 3 receive userId, playlistId and groupId in that
        // order.
        val deleteStatement: androidx.room.SharedSQLiteStatement = second as AppSqlStatement
        val statement = deleteStatement.acquire()
        statement.bindLong(1, userId)
        statement.bindLong(2, playlistId)
        statement.bindLong(3, groupId)
        try {
            database.beginTransaction()
            try {
                statement.executeUpdateDelete()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        } finally {
            // Released in the outer finally, so the statement is returned even when
            // beginTransaction or the delete throws.
            deleteStatement.release(statement)
        }
    }

    /**
     * Returns null when no row matches or isLocked is null; any nonzero value counts as locked.
     */
    override fun isLocked(userId: Long, playlistId: Long, groupId: Long): Boolean? {
        val query = RoomQuery.acquire(3, "SELECT isLocked FROM group_locks WHERE userId = ? AND playlistId = ? AND groupId = ?")
        query.bindLong(1, userId)
        query.bindLong(2, playlistId)
        query.bindLong(3, groupId)
        val database: BaseDatabase = first as AppDatabase_Impl
        database.assertNotMainThread()
        val cursor: Cursor = DbUtil.query(database, query, false)
        var result: Boolean? = null
        try {
            // Only the first row is read if several rows match.
            if (cursor.moveToFirst()) {
                val value: Int? = if (cursor.isNull(0)) null else cursor.getInt(0)
                if (value != null) {
                    result = value != 0
                }
            }
        } finally {
            cursor.close()
            query.release()
        }
        return result
    }

    override fun onVerificationFailed(error: VerificationError) {
        Log.w("SubscriptionManager", "Remote premium verification failed: $error")
        val ordinal = error.ordinal
        val manager = third as SubscriptionManager
        val context = manager.context as Context
        val statusMessage = manager.statusMessage
        // Ordinals 0 to 4 clear premium with true, and of those only PERMISSION_DENIED, NOT_FOUND
        // and EXPIRED post the revoked message; ordinal 5 posts only the cooldown message, and any
        // other ordinal is just logged.
        if (ordinal != 0 && ordinal != 1 && ordinal != 2 && ordinal != 3 && ordinal != 4) {
            if (ordinal == 5) {
                statusMessage.postValue(context.getString(R.string.fire_redeem_status_error_cooldown))
            }
        } else {
            manager.clearPremium(true)
            if (error == VerificationError.PERMISSION_DENIED ||
                error == VerificationError.NOT_FOUND ||
                error == VerificationError.EXPIRED
            ) {
                statusMessage.postValue(context.getString(R.string.fire_redeem_status_error_revoked))
            }
        }
    }

    override fun toString(): String {
        // Only kind 4 has custom text, e.g. an intent carrying only the action VIEW gives
        // "NavDeepLinkRequest{ action=VIEW }"; other kinds use Object.toString.
        when (kind) {
            4 -> {
                val builder = StringBuilder("NavDeepLinkRequest{")
                val uri = first as Uri?
                if (uri != null) {
                    builder.append(" uri=")
                    builder.append(uri.toString())
                }
                val action = second as String?
                if (action != null) {
                    builder.append(" action=")
                    builder.append(action)
                }
                val mimeType = third as String?
                if (mimeType != null) {
                    builder.append(" mimetype=")
                    builder.append(mimeType)
                }
                return builder.append(" }").toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * A cached value that is null, empty or "[]" triggers the fallback: the first season with a
     * non-empty cover_big, otherwise info's cover, which may be "".
     */
    fun getBackdropUrl(seriesId: Int): String? {
        val key = "backdrop_$seriesId"
        val cached = (second as MemoryCache).get(key) as String?
        if (cached == null || cached.isEmpty() || cached == "[]") {
            try {
                val seriesInfo = getSeriesInfo(seriesId)
                if (seriesInfo != null) {
                    // getJSONObject throws when info is missing, and the catch then returns the
                    // unusable cached value.
                    val info = seriesInfo.getJSONObject("info")
                    if (info != null) {
                        // Seasons are read from the top-level series JSON, not from info.
                        val seasons: JSONArray? = seriesInfo.optJSONArray("seasons")
                        if (seasons != null && seasons.length() > 0) {
                            for (i in 0 until seasons.length()) {
                                val cover = seasons.getJSONObject(i).optString("cover_big")
                                if (cover != null && !cover.isEmpty()) {
                                    return cover
                                }
                            }
                        }
                        return info.optString("cover", "")
                    }
                }
            } catch (e: Exception) {
                // Fall back to the cached value.
            }
        }
        return cached
    }

}
