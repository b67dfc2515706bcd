// Library cases taken out of app/ui/DataHolder.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 34-45 ---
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
// --- first commit, lines 47-61 ---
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
// --- first commit, lines 64-83 ---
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
// --- first commit, lines 166-182 ---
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
// --- first commit, lines 234-251 ---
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
// --- first commit, lines 263-279 ---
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
// --- first commit, lines 296-315 ---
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
// --- first commit, lines 334-406 ---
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
// --- first commit, lines 507-546 ---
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

// --- first commit, lines 549-599 ---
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
// --- first commit, lines 675-738 ---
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

// --- first commit, lines 746-770 ---
    /**
     * A null id is bound as SQL NULL. The statement goes back to its holder even if the update
     * throws.
     */
    override fun delete(workSpecId: String?) {
        val database: BaseDatabase = first as WorkDatabase_Impl
        database.assertNotMainThread()
        val deleteStatement: androidx.room.SharedSQLiteStatement = second as WorkSqlStatement
        val statement = deleteStatement.acquire()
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
            deleteStatement.release(statement)
        }
    }

    override fun onVerified(result: androidx.leanback.widget.c0_2) {
// --- first commit, lines 880-1095 ---
    override fun deleteAll() {
        val database: BaseDatabase = first as WorkDatabase_Impl
        database.assertNotMainThread()
        val deleteStatement: androidx.room.SharedSQLiteStatement = third as WorkSqlStatement
        val statement = deleteStatement.acquire()
        database.beginTransaction()
        try {
            statement.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            deleteStatement.release(statement)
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
                val outputPrefix: ImmutableBytes
                if (variant == noPrefix) {
                    outputPrefix = ImmutableBytes.copyOf(ByteArray(0))
                } else if (variant == GcmVariant.CRUNCHY) {
                    outputPrefix = ImmutableBytes.copyOf(ByteBuffer.allocate(5).put(0.toByte()).putInt(third as Int).array())
                } else {
                    if (variant != GcmVariant.TINK) {
                        throw IllegalStateException("Unknown AesGcmParameters.Variant: " + (first as GcmParameters).variant)
                    }
                    outputPrefix = ImmutableBytes.copyOf(ByteBuffer.allocate(5).put(1.toByte()).putInt(third as Int).array())
                }
                return GcmKey(first as GcmParameters, outputPrefix)
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

// --- first commit, lines 1121-1167 ---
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
// --- first commit, lines 1196-1204 ---
    }

    /**
     * Rewinds first, so decoding starts where header parsing started.
     */
    override fun decodeBitmap(options: BitmapFactory.Options): Bitmap? {
        val stream = (first as com.bumptech.glide.load.data.i_2).b as BufferedImageStream
        stream.reset()
        return BitmapFactory.decodeStream(stream, null, options)
// --- first commit, lines 1240-1250 ---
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
// --- first commit, lines 1252-1286 ---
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
