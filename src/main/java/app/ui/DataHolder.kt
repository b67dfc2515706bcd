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
import com.albevo.wave_iptv.AppDatabase_Impl
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.dao.GroupLockDao
import com.albevo.wave_iptv.entity.GroupLockEntity

import aead.GcmKey
import aead.GcmParameters
import aead.GcmVariant
import annotations.AnnotationSet
import billing.SubscriptionManager
import bytes.ImmutableBytes
import call.CallOptionKeys
import call.OptionValue
import callbacks.AnimatorTuple
import callbacks.ResourceCallback
import checks.Checks
import compat.ContextHelper
import data.NameNormalizer
import data.UpsertionAdapter
import engine.Engine
import engine.LoadJob
import fonts.FontLoader
import image.BufferedImageStream
import image.ImageReader
import keyframes.ShapeKeyframeAnimation
import mac.CmacKey
import mac.CmacParameters
import mac.HmacKey
import mac.HmacParameters
import mac.MacVariant
import masks.Mask
import night.TwilightState
import pool.ArrayPool
import premium.VerificationCallback
import premium.VerificationError
import primitives.PrefixKey
import primitives.PrimitiveEntry
import registry.Registry
import resources.ResourceHelper
import room.BaseDatabase
import room.RoomQuery
import roomutil.DbUtil
import scheduling.Priority
import sql.AppSqlStatement
import sql.WorkSqlStatement
import statemachine.Event
import statemachine.State
import statemachine.Transition
import transport.TransportDescriptor
import validation.Validate
import widgetres.DrawableManager
import widgetres.FontCallback
import window.LayoutInfo
import windowext.LayoutChangeListener
import windowext.WindowBackend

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

/**
 * One class serving many roles. kind, set by the constructor, picks the role, and first, second
 * and third mean different things in each. A method only works on an instance built by the
 * matching constructor; on any other, its casts fail.
 */
class DataHolder : ImageReader, GroupLockDao, VerificationCallback, WorkProgressDao {

    companion object {
        @JvmField var instance: DataHolder? = null

        @JvmField var defaultInstance: DataHolder? = null

        /**
         * Creates the single instance on first call. Later calls ignore their context argument.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DataHolder {
            if (instance == null) {
                instance = DataHolder(context)
            }
            return instance!!
        }

        /**
         * Trims every char up to and including space, control characters too. Null and blank both
         * give null. Locale.ROOT keeps lowercasing the same on every device locale. Example: "
         * News HD " becomes "news hd".
         */
        @JvmStatic
        fun normalizeKey(name: String?): String? {
            if (name == null) {
                return null
            }
            val trimmed = name.trim { it <= ' ' }
            if (trimmed.isEmpty()) {
                return null
            }
            return trimmed.lowercase(Locale.ROOT)
        }

        /**
         * The caller must call recycle() when done with the attributes.
         */
        @JvmStatic
        fun obtainStyledAttributes(context: Context, attrs: AttributeSet?, attrsId: IntArray): DataHolder {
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
            val a = context.obtainStyledAttributes(attrs, attrsId, defStyleAttr, 0)
            return DataHolder(context, a)
        }

        /**
         * Registers the transition on both ends so either state can reach it.
         */
        @JvmStatic
        fun addTransition(fromState: State, toState: State) {
            val transition = Transition(fromState, toState)
            toState.addIncoming(transition)
            fromState.addOutgoing(transition)
        }

        @JvmStatic
        fun addTransition(fromState: State, toState: State, event: Event) {
            val transition = Transition(fromState, toState, event)
            toState.addIncoming(transition)
            fromState.addOutgoing(transition)
        }

        /**
         * Builds the kind-15 resolver. A missing database, a userId of zero or less, or any query
         * failure gives empty maps. exact maps each normalized name to itself. For lower, the
         * first name to produce a given simplified form keeps it and later duplicates are ignored.
         */
        @JvmStatic
        fun fromGroupNames(db: AppDatabase?, userId: Long): DataHolder {
            var names: List<String>? = null
            if (db != null && userId > 0L) {
                try {
                    names = db.groupDao().getGroupNames(userId)
                } catch (e: Exception) {
                    names = null
                }
            }
            val exact = HashMap<String, String>()
            val lower = HashMap<String, String>()
            if (names != null) {
                for (n in names) {
                    val k = normalizeKey(n) ?: continue
                    exact[k] = k
                    val t = NameNormalizer.simplify(n)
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

    @JvmField var first: Any? = null

    @JvmField var second: Any? = null

    @JvmField var third: Any? = null

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * first and second are parallel lists, so index i in each belongs to masks[i]. third keeps the
     * masks themselves.
     */
    constructor(masks: List<*>) {
        kind = 8
        third = masks
        first = ArrayList<Any?>(masks.size)
        second = ArrayList<Any?>(masks.size)
        for (i in 0 until masks.size) {
            val pathAnimations = first as ArrayList<Any?>
            val maskPath: com.google.crypto.tink.internal.g_2 = (masks[i] as Mask).maskPath
            pathAnimations.add(ShapeKeyframeAnimation(maskPath.b as List<*>))
            val opacity = (masks[i] as Mask).opacity
            (second as ArrayList<Any?>).add(opacity.createAnimation())
        }
    }

    /**
     * Cache sizes come from the max heap in KB: one eighth for series info, one sixteenth for
     * images. Example: a 256 MB heap is 262144 KB, giving 32768 and 16384.
     */
    constructor(context: Context) {
        kind = 0
        third = context.applicationContext
        val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
        val seriesCacheSize = maxMemoryKb / 8
        first = MemoryCache(seriesCacheSize, 0)
        val imageCacheSize = maxMemoryKb / 16
        second = MemoryCache(imageCacheSize, 1)
    }

    constructor(service: LifecycleService) {
        kind = 3
        first = androidx.lifecycle.x_2(service)
        second = Handler()
    }

    /**
     * second serves delete(workSpecId) and third serves deleteAll().
     */
    constructor(database: WorkDatabase_Impl) {
        kind = 24
        first = database
        EntityInsertAdapter(database, 28)
        second = WorkSqlStatement(database, 13)
        third = WorkSqlStatement(database, 14)
    }

    constructor(exact: HashMap<String, String>, lower: HashMap<String, String>) {
        kind = 15
        first = exact
        second = lower
        // Evaluates to 4096 entries.
        third = LruCache<String, String>(Math.max(128, 4096))
    }

    /**
     * second serves deleteLock and third serves upsert.
     */
    constructor(database: AppDatabase_Impl) {
        kind = 12
        first = database
        second = AppSqlStatement(database, 5)
        val insertAdapter = EntityInsertAdapter(database, 13)
        val updateAdapter = EntityUpdateAdapter(database, 15)
        third = UpsertionAdapter(insertAdapter, updateAdapter)
    }

    constructor(presenterSelector: androidx.leanback.widget.m_2?) {
        kind = 2
        val observable = androidx.leanback.widget.a1_2()
        first = observable
        if (presenterSelector == null) {
            throw IllegalArgumentException("Presenter selector must not be null")
        }
        val hadSelector = (second as androidx.leanback.widget.m_2?) != null
        second = presenterSelector
        if (hadSelector) {
            observable.a()
        }
        third = ArrayList<Any?>()
        ArrayList<Any?>()
    }

    constructor(intent: Intent) {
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
        third = context
        first = attributes
    }

    constructor(context: Context?, locationManager: LocationManager?) {
        kind = 10
        second = TwilightState(0)
        third = context
        first = locationManager
    }

    /**
     * Both arguments are checked before they are stored.
     */
    constructor(stream: com.google.protobuf.a_2?, parsers: ArrayList<*>?, arrayPool: ArrayPool?) {
        kind = 7
        Validate.checkNotNull(arrayPool, "Argument must not be null")
        second = arrayPool
        Validate.checkNotNull(parsers, "Argument must not be null")
        third = parsers
        first = com.bumptech.glide.load.data.i_2(stream, arrayPool)
    }

    constructor(
        primitives: ConcurrentHashMap<*, *>?,
        primary: PrimitiveEntry?,
        annotations: AnnotationSet?,
        primitiveClass: Class<*>?,
    ) {
        kind = 21
        first = primitives
        second = primary
        third = annotations
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            20 -> {
                first = ArrayList<Any?>()
                second = null
                third = androidx.leanback.widget.n0_2(this, 12)
            }
            else -> {
                first = ArrayList<Any?>()
                second = ArrayList<Any?>()
                third = ArrayList<Any?>()
            }
        }
    }

    /**
     * The lock guards third. Weak keys let a finished activity be collected without unregistering
     * it.
     */
    constructor(callbackInterface: LayoutCallbackAdapter) {
        kind = 13
        first = callbackInterface
        second = ReentrantLock()
        third = WeakHashMap<Activity, LayoutInfo?>()
    }

    constructor(engine: Engine?, callback: ResourceCallback?, job: LoadJob?) {
        kind = 26
        third = engine
        second = callback
        first = job
    }

    constructor(registry: Registry?) {
        kind = 11
        third = registry
        first = ArrayList<Any?>()
        second = ArrayList<Any?>()
    }

    constructor(manager: SubscriptionManager?, adapter: UpsertionAdapter?, code: String?) {
        kind = 14
        third = manager
        first = adapter
        second = code
    }

    /**
     * Needs the kind-0 instance, whose third is the application context. It returns an empty map
     * when the series info or its "episodes" object is missing, and on any exception. That covers
     * a missing required field, a non-array season entry and a failed save.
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
            val stored = AppDatabase.getInstance(context).episodeDao().getEpisodesBySeries(seriesId.toString())
            // Stored episodes win, and the JSON is not read at all when any exist for the series.
            if (!stored.isEmpty()) {
                val map = HashMap<Int, MutableList<EpisodeEntity>>()
                for (entity in stored) {
                    map.computeIfAbsent(
                        entity.season,
                        NewListFunction(9) as Function<Int, MutableList<EpisodeEntity>>,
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
                    entity.episodeNum = episodeJson.getInt("episode_num")
                    entity.setTitle(episodeJson.getString("title"))
                    entity.season = episodeJson.getInt("season")
                    entity.setContainerExtension(extension)
                    entity.setAdded(episodeJson.getString("added"))
                    entity.setDirectSource(episodeJson.optString("direct_source", ""))
                    val info = episodeJson.optJSONObject("info")
                    if (info != null) {
                        entity.durationSecs = info.optInt("duration_secs", 0)
                        // The 1000L multiplier keeps the product in Long. Example: 1500 s gives
                        // 1500000 ms.
                        entity.durationMs = entity.durationSecs * 1000L
                        entity.setDuration(info.optString("duration", ""))
                        entity.bitrate = info.optInt("bitrate", 0)
                    }
                    // Each episode is saved on the common pool, and the caller blocks at the join
                    // below until all are saved.
                    futures.add(CompletableFuture.supplyAsync(DatabaseTask(database, entity, 1)))
                    seasonEpisodes.add(entity)
                }
                if (!seasonEpisodes.isEmpty()) {
                    // The season key comes from the first episode in the array, not from the JSON
                    // key. A later array whose first episode has the same season replaces the
                    // earlier list.
                    map[seasonEpisodes[0].season] = seasonEpisodes
                }
            }
            // Wait for the episodes to be stored, then swap in the stored copies.
            CompletableFuture.allOf(*futures.toTypedArray()).join()
            // get() no longer blocks after the join. Each saved copy replaces the first episode
            // with the same id.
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
     * Caps markLimit at the buffer's current length, under the stream's own lock.
     */
    override fun stopGrowingBuffers() {
        val stream = (first as com.bumptech.glide.load.data.i_2).b as BufferedImageStream
        synchronized(stream) {
            stream.markLimit = stream.buf.size
        }
    }

    /**
     * Gives null when the attribute has no resource id or the context is restricted. The
     * TypedValue is created once and reused.
     */
    fun getFont(index: Int, style: Int, fontCallback: FontCallback?): Typeface? {
        val resourceId = (first as TypedArray).getResourceId(index, 0)
        if (resourceId == 0) {
            return null
        }
        if ((second as TypedValue?) == null) {
            second = TypedValue()
        }
        val typedValue = second as TypedValue
        val context = third as Context
        return if (!context.isRestricted) {
            FontLoader.loadFont(context, resourceId, typedValue, style, fontCallback, true, false)
        } else {
            null
        }
    }

    /**
     * An absent identifier gives an empty list, never null.
     */
    fun getPrimitive(identifier: ByteArray): List<*> {
        val key = PrefixKey(identifier)
        val list = (first as ConcurrentHashMap<Any?, Any?>)[key] as List<*>?
        return list ?: Collections.emptyList<Any>()
    }

    fun getSeriesInfo(seriesId: Int): JSONObject? {
        return (first as MemoryCache).get(seriesId) as JSONObject?
    }

    /**
     * The lock covers only the compare-and-store, so listeners run outside it. A layout equal to
     * the last one stored for the activity is dropped. Only listeners bound to this activity are
     * told.
     */
    fun onWindowLayoutChanged(activity: Activity, newLayout: LayoutInfo) {
        val lock = second as ReentrantLock
        lock.lock()
        val lastLayouts = third as WeakHashMap<Activity, LayoutInfo?>
        try {
            if (newLayout == lastLayouts[activity]) {
                return
            }
            lastLayouts.put(activity, newLayout)
        } finally {
            lock.unlock()
        }
        val callback = first as LayoutCallbackAdapter
        val listeners = (callback.backend as WindowBackend).listeners as CopyOnWriteArrayList<LayoutChangeListener>
        for (listener in listeners) {
            if (listener.activity != activity) {
                continue
            }
            listener.lastInfo = newLayout
            listener.callback.accept(newLayout)
        }
    }

    /**
     * Runs any pending dispatch now, before posting the next one at the front of the queue. Events
     * are therefore delivered in order.
     */
    fun postDispatchRunnable(event: androidx.lifecycle.n_2) {
        val lastRunnable = third as androidx.lifecycle.v0_2?
        lastRunnable?.run()
        val runnable = androidx.lifecycle.v0_2(first as androidx.lifecycle.x_2, event)
        third = runnable
        val handler = second as Handler
        handler.postAtFrontOfQueue(runnable)
    }

    /**
     * Rewinds the buffered stream before each probe so every parse starts from the mark.
     */
    @Throws(IOException::class)
    override fun getImageType(): ImageType {
        val stream = (first as com.bumptech.glide.load.data.i_2).b as BufferedImageStream
        stream.reset()
        return androidx.leanback.widget.m1_2.u(third as ArrayList<*>, stream, second as ArrayPool)
    }

    /**
     * Ignores a seriesId of zero or less and a null info. The series is cached before the image
     * keys, so a missing "info" object still leaves it cached. An array backdrop contributes its
     * first element, otherwise the plain string is used. Failures are dropped.
     */
    fun putSeriesInfo(seriesId: Int, seriesInfo: JSONObject?) {
        if (seriesId > 0 && seriesInfo != null) {
            try {
                (first as MemoryCache).put(seriesId, seriesInfo)
                val info = seriesInfo.optJSONObject("info") ?: return
                val cover = info.optString("cover", "")
                val imageCache = second as MemoryCache
                if (!cover.isEmpty()) {
                    imageCache.put("poster_$seriesId", cover)
                }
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
     * The TypedArray must not be read after this.
     */
    fun recycle() {
        (first as TypedArray).recycle()
    }

    /**
     * Lookup order: exact normalized key first. If both maps are empty the normalized key is
     * returned unchanged, so an empty group list passes every name through. Otherwise the
     * simplified form is looked up in lower, and null means no match. Example: with "news hd"
     * known, " News HD " resolves to "news hd".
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
        if (empty && lower.isEmpty()) {
            return key
        }
        val simplifiedCache = third as LruCache<String, String>
        // Simplified forms are cached by normalized key. A null from simplify is cached as "" so
        // it is not recomputed, and "" never matches.
        var simplified = simplifiedCache.get(key)
        if (simplified == null) {
            val computed = NameNormalizer.simplify(name)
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

    /**
     * Runs every unfinished state whose incoming transitions allow it, moving each from third to
     * second. The list is walked backwards so removeAt(i) never shifts an entry not yet visited.
     * The outer loop repeats until a pass changes nothing, so states enabled by transitions fired
     * in this pass also run. A state with no incoming list runs at once.
     */
    fun runUnfinishedStates() {
        var changed: Boolean
        do {
            val unfinished = third as ArrayList<State>
            changed = false
            for (i in unfinished.size - 1 downTo 0) {
                val state = unfinished[i]
                if (state.status == 1) {
                    continue
                }
                val incoming = state.incoming
                if (incoming != null) {
                    // A branchStart state waits for all incoming transitions to fire. Any other
                    // state needs just one.
                    if (state.branchStart) {
                        // Every incoming transition must have fired.
                        if (incoming.any { (it as Transition).state != 1 }) {
                            continue
                        }
                    } else {
                        // At least one incoming transition must have fired.
                        if (incoming.none { (it as Transition).state == 1 }) {
                            continue
                        }
                    }
                }
                state.status = 1
                state.run()
                val outgoing = state.outgoing
                // Only transitions with no event and no condition fire on their own. Unless the
                // state is a branchEnd, at most one of them fires, the first in list order.
                if (outgoing != null) {
                    for (transition in outgoing as ArrayList<Transition>) {
                        if (transition.event == null && transition.condition == null) {
                            state.invokedOutTransitions++
                            transition.state = 1
                            if (!state.branchEnd) {
                                break
                            }
                        }
                    }
                }
                unfinished.removeAt(i)
                (second as ArrayList<State>).add(state)
                changed = true
            }
        } while (changed)
    }

    /**
     * The empty check comes first. The list is copied, so later changes by the caller are not
     * seen.
     */
    fun setAddresses(addresses: List<*>) {
        Checks.checkArgument(!addresses.isEmpty(), "addrs is empty")
        first = Collections.unmodifiableList(ArrayList(addresses))
    }

    fun setBackendName(backendName: String?) {
        if (backendName == null) {
            throw NullPointerException("Null backendName")
        }
        first = backendName
    }

    /**
     * A null id is bound as SQL NULL. The statement goes back to its holder even if the update
     * throws.
     */
    override fun delete(workSpecId: String?) {
        val database: BaseDatabase = first as WorkDatabase_Impl
        database.assertNotMainThread()
        val deleteStatement: com.google.crypto.tink.internal.h_2 = second as WorkSqlStatement
        val statement = deleteStatement.a()
        if (workSpecId == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, workSpecId)
        }
        database.beginTransaction()
        try {
            statement.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            deleteStatement.l(statement)
        }
    }

    override fun onVerified(result: androidx.leanback.widget.c0_2) {
        SubscriptionManager.handleVerified(
            third as SubscriptionManager?,
            result,
            first as UpsertionAdapter?,
            second as String?,
            false,
        )
    }

    override fun upsert(entity: GroupLockEntity) {
        val database: BaseDatabase = first as AppDatabase_Impl
        database.assertNotMainThread()
        database.beginTransaction()
        try {
            (third as UpsertionAdapter).upsert(entity)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Rows come back in cursor order. A row with a NULL isLocked always stores null for its
     * groupId. Any other row is kept only if its groupId is not already present, and a nonzero
     * value means true.
     */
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
            cursor.close()
            query.release()
        }
        return map
    }

    /**
     * The statement is returned even if beginTransaction itself throws.
     */
    override fun deleteLock(userId: Long, playlistId: Long, groupId: Long) {
        val database: BaseDatabase = first as AppDatabase_Impl
        database.assertNotMainThread()
        val deleteStatement: com.google.crypto.tink.internal.h_2 = second as AppSqlStatement
        val statement = deleteStatement.a()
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
            deleteStatement.l(statement)
        }
    }

    /**
     * Gives null when no row matches or the column is NULL, otherwise true for any nonzero value.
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

    override fun deleteAll() {
        val database: BaseDatabase = first as WorkDatabase_Impl
        database.assertNotMainThread()
        val deleteStatement: com.google.crypto.tink.internal.h_2 = third as WorkSqlStatement
        val statement = deleteStatement.a()
        database.beginTransaction()
        try {
            statement.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            deleteStatement.l(statement)
        }
    }

    /**
     * Rows are [key, value] pairs, and an existing row for the key is replaced. If the key is
     * missing, the table grows by one row and the pair goes last. Example: 3 rows with no match
     * gives 4 rows, with the new one at index 3.
     */
    fun putCustomOption(value: OptionValue?) {
        val key = CallOptionKeys.CUSTOM
        var index = 0
        while (true) {
            val options = third as Array<Array<Any?>>
            if (index >= options.size) {
                index = -1
                break
            }
            if (key == options[index][0]) {
                break
            }
            index++
        }
        if (index == -1) {
            // Grow the option table by one row.
            val newLength = (third as Array<Array<Any?>>).size + 1
            val grown = ReflectArray.newInstance(Any::class.java, newLength, 2) as Array<Array<Any?>>
            val options = third as Array<Array<Any?>>
            System.arraycopy(options, 0, grown, 0, options.size)
            third = grown
            index = grown.size - 1
        }
        (third as Array<Array<Any?>>)[index] = arrayOf<Any?>(key, value)
    }

    /**
     * Duplicates, by equals, are ignored.
     */
    fun addState(state: State) {
        val states = first as ArrayList<State>
        if (!states.contains(state)) {
            states.add(state)
        }
    }

    @Throws(IOException::class)
    override fun getImageOrientation(): Int {
        val stream = (first as com.bumptech.glide.load.data.i_2).b as BufferedImageStream
        stream.reset()
        return androidx.leanback.widget.m1_2.t(third as ArrayList<*>, stream, second as ArrayPool)
    }

    fun addStateAnimator(specs: IntArray, animator: ValueAnimator) {
        val tuple = AnimatorTuple(specs, animator)
        animator.addListener(third as androidx.leanback.widget.n0_2)
        (first as ArrayList<Any?>).add(tuple)
    }

    /**
     * Needs first to hold the parameters, second the key bytes and third an optional id
     * requirement. The key length must equal keySizeBytes. NO_PREFIX forbids an id and every other
     * variant requires one. The prefix is 5 bytes: a marker byte of 1 for TINK or 0 for LEGACY and
     * CRUNCHY, then the id big-endian. Example: id 0x12345678 with TINK gives 01 12 34 56 78.
     */
    @Throws(GeneralSecurityException::class)
    fun buildCmacKey(): CmacKey {
        val parameters = first as CmacParameters?
        if (parameters != null) {
            val keyBytes = second as SecretKeyBytes?
            if (keyBytes != null) {
                val length = (keyBytes.bytes as ImmutableBytes).array.size
                if (parameters.keySizeBytes != length) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                val noPrefix = MacVariant.CMAC_NO_PREFIX
                val variant = parameters.variant
                if (variant != noPrefix && (third as Int?) == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (variant == noPrefix && (third as Int?) != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                val outputPrefix: ImmutableBytes
                if (variant == noPrefix) {
                    outputPrefix = ImmutableBytes.copyOf(ByteArray(0))
                } else if (variant != MacVariant.CMAC_LEGACY && variant != MacVariant.CMAC_CRUNCHY) {
                    if (variant != MacVariant.CMAC_TINK) {
                        throw IllegalStateException(
                            "Unknown AesCmacParametersParameters.Variant: " + (first as CmacParameters).variant
                        )
                    }
                    outputPrefix = ImmutableBytes.copyOf(
                        ByteBuffer.allocate(5).put(1.toByte()).putInt(third as Int).array()
                    )
                } else {
                    outputPrefix = ImmutableBytes.copyOf(
                        ByteBuffer.allocate(5).put(0.toByte()).putInt(third as Int).array()
                    )
                }
                return CmacKey(first as CmacParameters, outputPrefix)
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

    /**
     * The same rules as buildCmacKey, applied to the HMAC variants.
     */
    @Throws(GeneralSecurityException::class)
    fun buildHmacKey(): HmacKey {
        val parameters = first as HmacParameters?
        if (parameters != null) {
            val keyBytes = second as SecretKeyBytes?
            if (keyBytes != null) {
                val length = (keyBytes.bytes as ImmutableBytes).array.size
                if (parameters.keySizeBytes != length) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                val noPrefix = MacVariant.HMAC_NO_PREFIX
                val variant = parameters.variant
                if (variant != noPrefix && (third as Int?) == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (variant == noPrefix && (third as Int?) != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                val outputPrefix: ImmutableBytes
                if (variant == noPrefix) {
                    outputPrefix = ImmutableBytes.copyOf(ByteArray(0))
                } else if (variant != MacVariant.HMAC_LEGACY && variant != MacVariant.HMAC_CRUNCHY) {
                    if (variant != MacVariant.HMAC_TINK) {
                        throw IllegalStateException("Unknown HmacParameters.Variant: " + (first as HmacParameters).variant)
                    }
                    outputPrefix = ImmutableBytes.copyOf(
                        ByteBuffer.allocate(5).put(1.toByte()).putInt(third as Int).array()
                    )
                } else {
                    outputPrefix = ImmutableBytes.copyOf(
                        ByteBuffer.allocate(5).put(0.toByte()).putInt(third as Int).array()
                    )
                }
                return HmacKey(first as HmacParameters, outputPrefix)
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

    /**
     * Collects every missing required field into one message; second is optional. Example: both
     * missing gives "Missing required properties: backendName priority".
     */
    fun build(): TransportDescriptor {
        var missing: String
        if ((first as String?) == null) {
            missing = " backendName"
        } else {
            missing = ""
        }
        if ((third as Priority?) == null) {
            missing = missing + " priority"
        }
        if (!missing.isEmpty()) {
            throw IllegalStateException("Missing required properties:" + missing)
        }
        return TransportDescriptor(first as String?, second as ByteArray?, third as Priority?)
    }

    /**
     * The same size and id checks as buildCmacKey. Here CRUNCHY takes the 0 marker and TINK takes
     * 1.
     */
    @Throws(GeneralSecurityException::class)
    fun buildGcmKey(): GcmKey {
        val parameters = first as GcmParameters?
        if (parameters != null) {
            val keyBytes = second as SecretKeyBytes?
            if (keyBytes != null) {
                val length = (keyBytes.bytes as ImmutableBytes).array.size
                if (parameters.keySizeBytes != length) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                val noPrefix = GcmVariant.NO_PREFIX
                val variant = parameters.variant
                if (variant != noPrefix && (third as Int?) == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (variant == noPrefix && (third as Int?) != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                if (variant == noPrefix) {
                    ImmutableBytes.copyOf(ByteArray(0))
                } else if (variant == GcmVariant.CRUNCHY) {
                    ImmutableBytes.copyOf(ByteBuffer.allocate(5).put(0.toByte()).putInt(third as Int).array())
                } else {
                    if (variant != GcmVariant.TINK) {
                        throw IllegalStateException("Unknown AesGcmParameters.Variant: " + (first as GcmParameters).variant)
                    }
                    ImmutableBytes.copyOf(ByteBuffer.allocate(5).put(1.toByte()).putInt(third as Int).array())
                }
                return GcmKey()
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

    /**
     * Depends on VerificationError ordinal order. Ordinals 0 to 4 clear premium, and only
     * PERMISSION_DENIED, NOT_FOUND and EXPIRED also show the revoked message. Ordinal 5 shows only
     * the cooldown message. Any other ordinal is just logged.
     */
    override fun onVerificationFailed(outcome: Outcome) {
        val error = outcome.value as VerificationError
        Log.w("SubscriptionManager", "Remote premium verification failed: $error")
        val ordinal = error.ordinal
        val manager = third as SubscriptionManager
        val context = manager.context as Context
        val statusMessage: androidx.lifecycle.b0_2 = manager.statusMessage as androidx.lifecycle.e0_2
        if (ordinal != 0 && ordinal != 1 && ordinal != 2 && ordinal != 3 && ordinal != 4) {
            if (ordinal == 5) {
                statusMessage.i(context.getString(R.string.fire_redeem_status_error_cooldown))
            }
        } else {
            manager.clearPremium(true)
            if (error == VerificationError.PERMISSION_DENIED ||
                error == VerificationError.NOT_FOUND ||
                error == VerificationError.EXPIRED
            ) {
                statusMessage.i(context.getString(R.string.fire_redeem_status_error_revoked))
            }
        }
    }

    /**
     * Storing null means the first real layout never compares equal, so it is always delivered.
     */
    fun registerActivity(activity: Activity) {
        val lock = second as ReentrantLock
        lock.lock()
        try {
            (third as WeakHashMap<Activity, LayoutInfo?>).put(activity, null)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Fires the transitions on finished states whose event is this same object, compared with ===.
     * A null event matches transitions with a null event. A state that is not a branchEnd and has
     * already fired an outgoing transition is skipped. Afterwards runUnfinishedStates carries the
     * change forward.
     */
    fun fireEvent(event: Event?) {
        var i = 0
        while (true) {
            val finished = second as ArrayList<State>
            if (i >= finished.size) {
                break
            }
            val state = finished[i]
            val outgoing = state.outgoing
            if (outgoing != null) {
                val branchEnd = state.branchEnd
                if (branchEnd || state.invokedOutTransitions <= 0) {
                    for (transition in outgoing as ArrayList<Transition>) {
                        if (transition.state != 1 && transition.event === event) {
                            transition.state = 1
                            state.invokedOutTransitions++
                            if (!branchEnd) {
                                break
                            }
                        }
                    }
                }
            }
            i++
        }
        runUnfinishedStates()
    }

    /**
     * Only kind 4 has a custom form, and null parts are left out.
     */
    override fun toString(): String {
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
     * Rewinds first, so decoding starts where header parsing started.
     */
    override fun decodeBitmap(options: BitmapFactory.Options): Bitmap? {
        val stream = (first as com.bumptech.glide.load.data.i_2).b as BufferedImageStream
        stream.reset()
        return BitmapFactory.decodeStream(stream, null, options)
    }

    /**
     * null, "" and "[]" count as missing. The fallback is the first non-empty season cover_big,
     * then the info cover, which may be "". A missing "info" object throws and the cached value is
     * returned.
     */
    fun getBackdropUrl(seriesId: Int): String? {
        val key = "backdrop_$seriesId"
        val cached = (second as MemoryCache).get(key) as String?
        if (cached == null || cached.isEmpty() || cached == "[]") {
            try {
                val seriesInfo = getSeriesInfo(seriesId)
                if (seriesInfo != null) {
                    val info = seriesInfo.getJSONObject("info")
                    if (info != null) {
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

    /**
     * Prefers the list resolved through the context, falling back to the TypedArray's own value.
     */
    fun getColorStateList(index: Int): ColorStateList? {
        val attributes = first as TypedArray
        if (attributes.hasValue(index)) {
            val resourceId = attributes.getResourceId(index, 0)
            if (resourceId != 0) {
                val colorStateList = ContextHelper.getColorStateList(third as Context, resourceId)
                if (colorStateList != null) {
                    return colorStateList
                }
            }
        }
        return attributes.getColorStateList(index)
    }

    fun getDrawable(index: Int): Drawable? {
        val attributes = first as TypedArray
        if (attributes.hasValue(index)) {
            val resourceId = attributes.getResourceId(index, 0)
            if (resourceId != 0) {
                return ResourceHelper.getDrawable(third as Context, resourceId)
            }
        }
        return attributes.getDrawable(index)
    }

    /**
     * Unlike getDrawable, there is no TypedArray fallback; it gives null when no resource id is
     * set.
     */
    fun getDrawableIfKnown(index: Int): Drawable? {
        if ((first as TypedArray).hasValue(index)) {
            val resourceId = (first as TypedArray).getResourceId(index, 0)
            if (resourceId != 0) {
                val manager = DrawableManager.get()
                val context = third as Context
                val drawable = synchronized(manager) {
                    manager.resourceManager.getDrawable(context, resourceId, true)
                }
                return drawable
            }
        }
        return null
    }
}
