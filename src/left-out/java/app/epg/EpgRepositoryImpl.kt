// Library cases taken out of app/epg/EpgRepositoryImpl.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 3-8 ---
import aead.Decrypter
import aeadkeys.EaxKey
import aeadkeys.EaxParameters
import aeadkeys.GcmSivKey
import aeadkeys.GcmSivParameters
import aeadkeys.Variant
// --- first commit, lines 30-33 ---
import bitmaps.BitmapTranscoder
import bufutil.BufferStream
import bufutil.BufferUtil
import bufutil.Checks
// --- first commit, lines 39-132 ---
import common.InstanceHolder
import common.Tools
import cryptoutil.Engines
import cryptoutil.KeyValidators
import dbquery.Queries
import decode.DecodeOptions
import decode.HeaderParser
import drawer.ToggleDelegate
import errors.BugException
import extras.EmptyExtras
import extras.Extras
import extras.MutableExtras
import factory.KindProvider
import fips.FipsCompat
import flow.CountFlow
import frame.TickCallback
import gif.AnimatedDrawable
import imaging.BitmapHolder
import imaging.BufferedStream
import imaging.HeaderSource
import inject.InstanceProvider
import keyproto.EncryptedKeysetProto
import keyproto.KeyEntry
import keyproto.KeyStatus
import keyproto.KeysetProto
import keyproto.MaterialType
import keyproto.PrefixType
import keyset.KeyEntryHolder
import keyset.KeyObject
import keyset.KeysetInfo
import keyset.KeysetSource
import keyset.PrimaryEntry
import keyset.Registry
import keyset.WrapperSpec
import layout.StringJoin
import layout.Widget
import layout.WidgetContainer
import macparams.MacParameters
import macparams.MacVariant
import measure.Measurement
import measurer.ChildMeasurer
import messages.MessageProducer
import monitoring.Annotations
import net.DiagnosticText
import net.MimeType
import net.TextSource
import octets.ByteSeq
import persistence.QueryStatement
import persistence.TableFlow
import pool.ArrayCache
import pool.BitmapCache
import pooling.SyncPool
import pools.ObjectFactory
import pools.Poolable
import prf.KeyedFunction
import provide.ValueSource
import resource.ResourceHolder
import rpc.BalancerOptions
import rpc.CallAttributes
import rpc.CallKind
import rpc.CallObserver
import rpc.CallStatus
import rpc.Headers
import rpc.StatusCode
import runtime.RuntimeCore
import scheduling.Scheduler
import secret.ByteSlice
import shared.CountQuery
import shared.EpgStatement
import shared.InsertAdapter
import shared.KeyMaterial
import shared.MultiValue
import shared.RedeemFailure
import sqltext.SqlBuilders
import store.EventStore
import strings.Describer
import subscription.RedeemState
import subscription.SubscriptionManager
import support.Guards
import tracing.Tracer
import transcode.AnimationTranscoder
import transcode.Transcoder
import transport.CallStreamListener
import transport.CloseTask
import transport.DeliveryProgress
import transport.ListenerTask
import transport.OutgoingCall
import transport.ReadyTask
import upload.AlarmPlanner
import upload.SchedulerConfig
import upload.Uploader
import upload.WorkInitializer
import worktag.TagDeleteStatement
import worktag.TagInsertAdapter
// --- first commit, lines 207-236 ---
    /**
     * For any kind except 12, secondary and tertiary are the same object, so a change made through
     * one is seen through the other. Kind 12 gets a new random boundary for each instance.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            12 -> {
                val boundary = UUID.randomUUID().toString()
                ByteSeq.EMPTY
                primary = Tools.encodeUtf8(boundary)
                secondary = MimeType.MIXED
                tertiary = ArrayList<Any?>()
            }
            else -> {
                primary = androidx.leanback.widget.s0_2(1)
                val shared = androidx.leanback.widget.s0_2(0)
                secondary = shared
                tertiary = shared
            }
        }
    }

    constructor(database: WorkDatabase_Impl) {
        kind = 24
        primary = database
        secondary = TagInsertAdapter(database, 0)
        tertiary = TagDeleteStatement(database, 0)
    }

// --- first commit, lines 257-306 ---
    /**
     * Picks the registrar by API level: 34 and up, 33, or none below 33.
     */
    constructor(handler: BackHandler, view: View) {
        kind = 26
        val sdk = Build.VERSION.SDK_INT
        primary = if (sdk >= 34) AnimatedBackRegistrar() else if (sdk >= 33) BackRegistrar() else null
        secondary = handler
        tertiary = view
    }

    constructor(store: androidx.lifecycle.g1_2, factory: androidx.lifecycle.d1, mask: Int) :
        this(store, factory, EmptyExtras.INSTANCE)

    /**
     * Builds kind 10. primary holds the AES key spec, and secondary and tertiary hold the two
     * 16-byte values that compute combines with the final block.
     */
    @Throws(GeneralSecurityException::class)
    constructor(key: ByteArray) {
        kind = 10
        KeyValidators.validateAesKeySize(key.size)
        val spec = SecretKeySpec(key, "AES")
        primary = spec
        // The FIPS check runs after the key length check and the spec assignment, but before any
        // cipher exists. A failing check leaves primary set and both subkey fields null.
        if (!FipsCompat.isCompatible(1)) {
            throw GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.")
        }
        val cipher = Engines.CIPHER.policy.getInstance("AES/ECB/NoPadding") as Cipher
        cipher.init(Cipher.ENCRYPT_MODE, spec)
        // Derive the two CMAC subkeys from the encrypted zero block.
        val firstSubkey = com.bumptech.glide.d_2.g(cipher.doFinal(ByteArray(16)))
        // secondary comes from the encrypted all-zero block and tertiary comes from secondary, so
        // they must be computed in this order. compute uses secondary for a complete final block
        // and tertiary for a padded one.
        secondary = firstSubkey
        tertiary = com.bumptech.glide.d_2.g(firstSubkey)
    }

    /**
     * The measure list and the Measurement are created once per instance and reused by every later
     * measure.
     */
    constructor(container: WidgetContainer) {
        kind = 4
        primary = ArrayList<Any?>()
        secondary = Measurement()
        tertiary = container
    }
// --- first commit, lines 327-370 ---

    /**
     * Choreographer.getInstance belongs to the calling thread and fails on a thread without a
     * Looper, so this constructor must run on a Looper thread.
     */
    constructor(client: ui.FrameClient) {
        kind = 16
        primary = client
        secondary = Choreographer.getInstance()
        tertiary = TickCallback(this)
    }

    /**
     * Both null checks run before anything is stored, so a null pool or parser list fails before
     * the descriptor is wrapped.
     */
    constructor(descriptor: ParcelFileDescriptor, parsers: ArrayList<*>?, arrayPool: ArrayCache?) {
        kind = 7
        Checks.checkNotNull(arrayPool, "Argument must not be null")
        primary = arrayPool
        Checks.checkNotNull(parsers, "Argument must not be null")
        secondary = parsers
        tertiary = com.bumptech.glide.load.data.i_2(descriptor)
    }

    /**
     * tertiary is set before the observer check, so a failed check still leaves the call stored.
     */
    constructor(call: OutgoingCall, observer: CallObserver?) {
        kind = 27
        tertiary = call
        Guards.checkNotNull(observer, "observer")
        primary = observer
    }

    /**
     * entries must have one slot per key in the keyset, in the same order.
     */
    constructor(keyset: KeysetProto, entries: List<*>) {
        kind = 20
        primary = keyset
        secondary = entries
        tertiary = Annotations.EMPTY
    }
// --- first commit, lines 383-392 ---
    constructor(addresses: List<*>?, attrs: CallAttributes?, customOptions: Array<Array<Any?>>?) {
        kind = 23
        Guards.checkNotNull(addresses, "addresses are not set")
        primary = addresses
        Guards.checkNotNull(attrs, "attrs")
        secondary = attrs
        Guards.checkNotNull(customOptions, "customOptions")
        tertiary = customOptions
    }

// --- first commit, lines 394-443 ---

        /**
         * Returns a kind 20 instance whose entry list has one slot per key, in key order. A key
         * that can't be parsed, or whose status ordinal is outside 1 to 3, gets a null slot
         * instead of failing the call.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun fromKeyset(keyset: KeysetProto): EpgRepositoryImpl {
            if (keyset.getKeyCount() <= 0) {
                throw GeneralSecurityException("empty keyset")
            }
            val count = keyset.getKeyCount()
            val entries = ArrayList<Any?>(count)
            for (entry in keyset.getKeyList() as List<KeyEntry>) {
                val keyId = entry.getKeyId()
                // RAW keys carry no id requirement, so null is passed for them. Every other prefix
                // type requires the key id.
                val idRequirement: Int? = if (entry.getOutputPrefixType() == PrefixType.RAW) null else keyId
                val serialization = try {
                    com.google.crypto.tink.internal.s_2.b(
                        entry.getKeyData().getTypeUrl(),
                        entry.getKeyData().getValue(),
                        entry.getKeyData().getKeyMaterialType(),
                        entry.getOutputPrefixType(),
                        idRequirement
                    )
                } catch (e: GeneralSecurityException) {
                    // Serialization failure is rethrown as BugException, not
                    // GeneralSecurityException, so the catch below that writes null slots doesn't
                    // swallow it.
                    throw BugException("Creating a protokey serialization failed", e)
                }
                try {
                    val key: KeyObject = com.google.crypto.tink.internal.m_2.b.a(serialization)
                    val ordinal = entry.getStatus().ordinal
                    if (ordinal != 1 && ordinal != 2 && ordinal != 3) {
                        throw GeneralSecurityException("Unknown key status")
                    }
                    entries.add(KeyEntryHolder(key))
                } catch (e: GeneralSecurityException) {
                    // The null placeholder keeps the list the same length as the key list, which
                    // getPrimitive depends on when it indexes both together.
                    entries.add(null)
                }
            }
            // The list is wrapped read-only, so later index lookups always see the entries built
            // here.
            return EpgRepositoryImpl(keyset, Collections.unmodifiableList(entries))
        }
// --- first commit, lines 470-481 ---
         * The options start as a zero-row array with two columns, matching the [key, value] rows
         * that findCustomOption reads.
         */
        @JvmStatic
        fun newAddressBuilder(): MultiValue {
            val builder = MultiValue(23, false)
            builder.secondary = CallAttributes.EMPTY
            builder.tertiary = java.lang.reflect.Array.newInstance(Any::class.java, 0, 2) as Array<Array<Any?>>
            return builder
        }

        /**
// --- first commit, lines 491-527 ---
        /**
         * Decrypts with empty associated data, so the keyset must have been encrypted with empty
         * associated data too. The source input must be a ByteArrayInputStream, or the cast
         * throws.
         */
        @JvmStatic
        @Throws(IOException::class, GeneralSecurityException::class)
        fun readEncrypted(source: KeysetSource, aead: Decrypter): EpgRepositoryImpl {
            val associatedData = ByteArray(0)
            val stream = source.input as ByteArrayInputStream
            val encrypted = try {
                EncryptedKeysetProto.parseFrom(stream, com.google.crypto.tink.shaded.protobuf.p_2.a())
            } finally {
                // The stream is closed even when parsing throws.
                stream.close()
            }
            // An empty ciphertext is rejected before decryption is tried.
            if (encrypted.getEncryptedKeyset().size() == 0) {
                throw GeneralSecurityException("empty keyset")
            }
            val keyset = try {
                val parsed = KeysetProto.parseFrom(
                    aead.decrypt(encrypted.getEncryptedKeyset().j(), associatedData),
                    com.google.crypto.tink.shaded.protobuf.p_2.a()
                )
                // This check sits inside the try, but it throws GeneralSecurityException, which
                // the d0 catch doesn't match, so it passes through unchanged. Decryption failures
                // from aead pass through unchanged as well.
                if (parsed.getKeyCount() <= 0) {
                    throw GeneralSecurityException("empty keyset")
                }
                parsed
            } catch (e: com.google.crypto.tink.shaded.protobuf.d0) {
                throw GeneralSecurityException("invalid keyset, corrupted key material")
            }
            return fromKeyset(keyset)
        }
// --- first commit, lines 681-704 ---
        }
    }

    /**
     * The delete commits only if executeUpdateDelete returns. statement.release(bound) runs in the
     * finally after endTransaction, even when the delete throws.
     */
    override fun H(id: String?) {
        val db = primary as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        val statement: androidx.room.SharedSQLiteStatement = tertiary as TagDeleteStatement
        val bound = statement.acquire()
        if (id == null) {
            bound.bindNull(1)
        } else {
            bound.bindString(1, id)
        }
        db.beginTransaction()
        try {
            bound.executeUpdateDelete()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            statement.release(bound)
// --- first commit, lines 941-1006 ---
     * The producer isn't read on this thread; ListenerTask consumes it on call.executor. If
     * scheduling fails, a throwable from the trailing Tracer step is attached as suppressed, so
     * the original failure is the one rethrown.
     */
    override fun messagesAvailable(producer: MessageProducer) {
        val call = tertiary as OutgoingCall
        Tracer.startTask()
        try {
            Tracer.linkIn()
            Tracer.linkOut()
            call.executor.execute(ListenerTask(this, producer))
        } catch (e: Throwable) {
            try {
                Tracer.impl.javaClass
            } catch (suppressed: Throwable) {
                e.addSuppressed(suppressed)
            }
            throw e
        }
        Tracer.impl.javaClass
    }

    /**
     * Parsers are tried in order and the first result other than UNKNOWN wins. An empty parser
     * list gives UNKNOWN. Each attempt opens a new stream, and rewinder.e() runs after every
     * attempt, including one that throws.
     */
    @Throws(IOException::class)
    override fun getImageType(): ImageHeaderParser.ImageType {
        when (kind) {
            6 -> {
                val buffer = BufferUtil.rewind(primary as ByteBuffer?)
                return androidx.leanback.widget.m1_2.v(secondary as ArrayList<*>, buffer)
            }
            else -> {
                val rewinder = tertiary as com.bumptech.glide.load.data.i_2
                val arrayPool = primary as ArrayCache
                val parsers = secondary as ArrayList<*>
                val size = parsers.size
                var index = 0
                while (true) {
                    if (index >= size) {
                        return ImageHeaderParser.ImageType.UNKNOWN
                    }
                    val parser = parsers[index] as HeaderParser
                    var stream: BufferedStream? = null
                    val type = try {
                        stream = BufferedStream(FileInputStream(rewinder.e().fileDescriptor), arrayPool)
                        parser.getType(stream)
                    } catch (e: Throwable) {
                        stream?.release()
                        rewinder.e()
                        throw e
                    }
                    stream?.release()
                    rewinder.e()
                    if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                        return type
                    }
                    index++
                }
            }
        }
    }

    /**
// --- first commit, lines 1199-1336 ---
     * The factory is called only when the pool returns null. Poolable instances are marked not
     * released on every handout, whether new or reused.
     */
    fun acquire(): Any? {
        var instance: Any? = (tertiary as SyncPool).acquire()
        if (instance == null) {
            val created = (primary as ObjectFactory).create()
            instance = created
            if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                Log.v("FactoryPools", "Created new " + created.javaClass)
            }
        }
        if (instance is Poolable) {
            instance.getVerifier().released = false
        }
        return instance
    }

    /**
     * All three parts must be set. primary holds the key size in bytes (16 or 32 when set through
     * setKeySize), secondary the tag size and tertiary the variant.
     */
    @Throws(GeneralSecurityException::class)
    fun buildMacParameters(): MacParameters {
        val keySize = primary as Int? ?: throw GeneralSecurityException("key size not set")
        if ((secondary as Int?) == null) {
            throw GeneralSecurityException("tag size not set")
        }
        if ((tertiary as MacVariant?) == null) {
            throw GeneralSecurityException("variant not set")
        }
        return MacParameters(keySize, secondary as Int, tertiary as MacVariant)
    }

    /**
     * The key material length must equal the parameters' key size. An id requirement must be
     * present exactly when the variant has a prefix. An unknown variant throws
     * IllegalStateException rather than GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    fun buildEaxKey(): EaxKey {
        val parameters = primary as EaxParameters?
        if (parameters != null) {
            val material = secondary as KeyMaterial?
            if (material != null) {
                val length = (material.material as ByteSlice).data.size
                if (parameters.keySizeBytes != length) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                val noPrefix = Variant.EAX_NO_PREFIX
                val variant = parameters.variant
                if (variant != noPrefix && (tertiary as Int?) == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (variant == noPrefix && (tertiary as Int?) != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                // Output prefix: none, or a marker byte followed by the 4-byte key id.
                val outputPrefix = if (variant == noPrefix) {
                    ByteSlice.copyFrom(ByteArray(0))
                } else if (variant == Variant.EAX_PREFIX_ZERO) {
                    // ByteBuffer writes big-endian, so id 0x01020304 under PREFIX_ONE gives the
                    // bytes 01 01 02 03 04, and under PREFIX_ZERO the first byte is 00.
                    ByteSlice.copyFrom(ByteBuffer.allocate(5).put(0.toByte()).putInt(tertiary as Int).array())
                } else {
                    if (variant != Variant.EAX_PREFIX_ONE) {
                        throw IllegalStateException("Unknown AesEaxParameters.Variant: " + (primary as EaxParameters).variant)
                    }
                    ByteSlice.copyFrom(ByteBuffer.allocate(5).put(1.toByte()).putInt(tertiary as Int).array())
                }
                return EaxKey(parameters, material, outputPrefix, tertiary as Int?)
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

    /**
     * Same rules as buildEaxKey: matching key length, an id requirement only with a prefixed
     * variant, and IllegalStateException for an unknown variant.
     */
    @Throws(GeneralSecurityException::class)
    fun buildGcmSivKey(): GcmSivKey {
        val parameters = primary as GcmSivParameters?
        if (parameters != null) {
            val material = secondary as KeyMaterial?
            if (material != null) {
                val length = (material.material as ByteSlice).data.size
                if (parameters.keySizeBytes != length) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                val noPrefix = Variant.GCM_SIV_NO_PREFIX
                val variant = parameters.variant
                if (variant != noPrefix && (tertiary as Int?) == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (variant == noPrefix && (tertiary as Int?) != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                val outputPrefix = if (variant == noPrefix) {
                    ByteSlice.copyFrom(ByteArray(0))
                } else if (variant == Variant.GCM_SIV_PREFIX_ZERO) {
                    ByteSlice.copyFrom(ByteBuffer.allocate(5).put(0.toByte()).putInt(tertiary as Int).array())
                } else {
                    if (variant != Variant.GCM_SIV_PREFIX_ONE) {
                        throw IllegalStateException("Unknown AesGcmSivParameters.Variant: " + (primary as GcmSivParameters).variant)
                    }
                    ByteSlice.copyFrom(ByteBuffer.allocate(5).put(1.toByte()).putInt(tertiary as Int).array())
                }
                return GcmSivKey(parameters, material, outputPrefix, tertiary as Int?)
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

    /**
     * A CANCELLED status that arrives after an expired deadline is reported as DEADLINE_EXCEEDED,
     * and the received headers are replaced by empty ones. Any other status, or a missing or
     * unexpired deadline, passes through unchanged.
     */
    fun deliverClosed(status: CallStatus, headers: Headers) {
        val call = tertiary as OutgoingCall
        val deadline = call.options.deadline
        var finalStatus = status
        var finalHeaders = headers
        // The deadline is checked at close time, so a cancel issued just before expiry but
        // delivered after it is still reported as a timeout.
        if (status.code == StatusCode.CANCELLED && deadline != null && deadline.isExpired()) {
            val insight = DiagnosticText(2)
            call.stream.appendTimeoutInsight(insight)
            finalStatus = CallStatus.DEADLINE_EXCEEDED.withDetail("ClientCall was cancelled at or after deadline. " + insight)
            finalHeaders = Headers()
        }
        Tracer.linkOut()
        val task = CloseTask(this, finalStatus, finalHeaders)
        call.executor.execute(task)
    }

    /**
// --- first commit, lines 1392-1554 ---
     * Each option row is [key, value]; the first row whose key equals OPTION_KEY wins, and null
     * means it isn't set.
     */
    fun findCustomOption(): Any? {
        val key = BalancerOptions.OPTION_KEY
        var index = 0
        while (true) {
            val options = tertiary as Array<Array<Any?>>
            if (index >= options.size) {
                return null
            }
            if (key == options[index][0]) {
                return options[index][1]
            }
            index++
        }
    }

    @Throws(GeneralSecurityException::class)
    fun getPrimitive(primitiveClass: Class<*>): Any? {
        Registry.state
        var wrappedClass: Class<*>? = null
        try {
            // A failed lookup is treated the same as a missing wrapper, so both surface as "No
            // wrapper found".
            wrappedClass = com.google.crypto.tink.internal.l_2.b.a(primitiveClass)
        } catch (e: GeneralSecurityException) {
        }
        if (wrappedClass == null) {
            throw GeneralSecurityException("No wrapper found for " + primitiveClass.name)
        }
        KeysetInfo.INIT
        val keyset = primary as KeysetProto
        val primaryKeyId = keyset.getPrimaryKeyId()
        val iterator = keyset.getKeyList().iterator()
        var allPublic = true
        var enabledCount = 0
        var hasPrimary = false
        val enabled = KeyStatus.ENABLED
        // Validate the enabled keys before any primitive is built.
        while (iterator.hasNext()) {
            val entry = iterator.next() as KeyEntry
            if (entry.getStatus() != enabled) {
                continue
            }
            if (!entry.hasKeyData()) {
                throw GeneralSecurityException(String.format("key %d has no key data", entry.getKeyId()))
            }
            if (entry.getOutputPrefixType() == PrefixType.UNKNOWN_PREFIX) {
                throw GeneralSecurityException(String.format("key %d has unknown prefix", entry.getKeyId()))
            }
            if (entry.getStatus() == KeyStatus.UNKNOWN_STATUS) {
                throw GeneralSecurityException(String.format("key %d has unknown status", entry.getKeyId()))
            }
            // The primary id may match only one enabled key. A second enabled key with the same id
            // throws, but a matching non-enabled key is ignored.
            if (entry.getKeyId() == primaryKeyId) {
                if (hasPrimary) {
                    throw GeneralSecurityException("keyset contains multiple primary keys")
                }
                hasPrimary = true
            }
            if (entry.getKeyData().getKeyMaterialType() != MaterialType.ASYMMETRIC_PUBLIC) {
                allPublic = false
            }
            enabledCount++
        }
        if (enabledCount == 0) {
            throw GeneralSecurityException("keyset must contain at least one ENABLED key")
        }
        // A keyset without a primary key is accepted only when every enabled key is
        // ASYMMETRIC_PUBLIC, since nothing in such a keyset would need a primary for writing.
        if (!hasPrimary && !allPublic) {
            throw GeneralSecurityException("keyset doesn't contain a valid primary key")
        }
        val builder = androidx.emoji2.text.u_2(wrappedClass)
        if ((builder.c as ConcurrentHashMap<*, *>?) == null) {
            throw IllegalStateException("setAnnotations cannot be called after build")
        }
        builder.e = tertiary as Annotations
        for (index in 0 until keyset.getKeyCount()) {
            val entry = keyset.getKey(index)
            if (entry.getStatus() == enabled) {
                var fullPrimitive: Any?
                try {
                    val keyData = entry.getKeyData()
                    Registry.state
                    fullPrimitive = Registry.primitiveFromData(keyData.getTypeUrl(), keyData.getValue(), wrappedClass)
                } catch (e: GeneralSecurityException) {
                    // Only the two "no manager" and "not supported" messages are tolerated; the
                    // entry then gets a null full primitive. Any other failure aborts the whole
                    // call. A GeneralSecurityException with a null message throws
                    // NullPointerException here instead.
                    if (!e.message!!.contains("No key manager found for key type ")
                        && !e.message!!.contains(" not supported by key manager of type ")
                    ) {
                        throw e
                    }
                    fullPrimitive = null
                }
                // secondary must line up with the key list index for index, as fromKeyset builds
                // it. A null slot or a failed conversion leaves keyPrimitive null, and the entry
                // is still added with only its full primitive.
                val keyEntries = secondary as List<*>
                var keyPrimitive: Any?
                if (keyEntries[index] != null) {
                    val key = (keyEntries[index] as KeyEntryHolder).key
                    keyPrimitive = try {
                        Registry.primitiveFromKey(key, wrappedClass)
                    } catch (e: GeneralSecurityException) {
                        null
                    }
                } else {
                    keyPrimitive = null
                }
                if (entry.getKeyId() == keyset.getPrimaryKeyId()) {
                    builder.t0(keyPrimitive, fullPrimitive, entry, true)
                } else {
                    builder.t0(keyPrimitive, fullPrimitive, entry, false)
                }
            }
        }
        // Reading builder.c and then setting it to null makes a second build on the same builder
        // throw IllegalStateException.
        val primitives = builder.c as ConcurrentHashMap<*, *>?
            ?: throw IllegalStateException("build cannot be called twice")
        val inputClass = builder.b as Class<*>
        val primitiveSet = MultiValue(primitives, builder.d as PrimaryEntry?, builder.e as Annotations?, inputClass)
        builder.c = null
        Registry.state
        val wrappers = (com.google.crypto.tink.internal.l_2.b.a.get() as com.google.crypto.tink.internal.r_2).b
        // The wrapper is looked up again after the primitives are built. A wrapper that became
        // unregistered in between fails here, and no partly built result is returned.
        if (!wrappers.containsKey(primitiveClass)) {
            throw GeneralSecurityException("No wrapper found for " + primitiveClass)
        }
        val wrapper = wrappers.get(primitiveClass) as WrapperSpec
        if (inputClass != wrapper.inputClass() || wrapper.inputClass() != inputClass) {
            throw GeneralSecurityException("Input primitive type of the wrapper doesn't match the type of primitives in the provided PrimitiveSet")
        }
        return wrapper.wrap(primitiveSet)
    }

    /**
     * Same tracing pattern as messagesAvailable around the closing delivery.
     */
    override fun closed(status: CallStatus, progress: DeliveryProgress, headers: Headers) {
        Tracer.startTask()
        try {
            Tracer.linkIn()
            deliverClosed(status, headers)
        } catch (e: Throwable) {
            try {
                Tracer.impl.javaClass
            } catch (suppressed: Throwable) {
                e.addSuppressed(suppressed)
            }
            throw e
        }
        Tracer.impl.javaClass
    }

    /**
// --- first commit, lines 1702-1737 ---
    }

    /**
     * The same Measurement object is overwritten on every call, so measureChild must not be
     * reentered while a measure is running. Returns whether the measurer asked for a solver pass.
     */
    fun measureChild(strategy: Int, widget: Widget, measurer: ChildMeasurer): Boolean {
        val behaviors = widget.dimensionBehaviors
        val measure = secondary as Measurement
        measure.horizontalBehavior = behaviors[0]
        measure.verticalBehavior = behaviors[1]
        measure.horizontalDimension = widget.getWidth()
        measure.verticalDimension = widget.getHeight()
        measure.measuredNeedsSolverPass = false
        measure.measureStrategy = strategy
        val horizontalMatch = measure.horizontalBehavior == 3
        val verticalMatch = measure.verticalBehavior == 3
        val horizontalUsesRatio = horizontalMatch && widget.dimensionRatio > 0.0f
        val verticalUsesRatio = verticalMatch && widget.dimensionRatio > 0.0f
        val matchDefaults = widget.resolvedMatchDefaults
        // A ratio-driven side is measured with a fixed behaviour instead.
        if (horizontalUsesRatio && matchDefaults[0] == 4) {
            measure.horizontalBehavior = 1
        }
        if (verticalUsesRatio && matchDefaults[1] == 4) {
            measure.verticalBehavior = 1
        }
        measurer.measure(widget, measure)
        widget.setWidth(measure.measuredWidth)
        widget.setHeight(measure.measuredHeight)
        widget.hasBaseline = measure.measuredHasBaseline
        widget.setBaselineDistance(measure.measuredBaseline)
        // measureStrategy is reset to 0 after each measure, so a later measure on this Measurement
        // doesn't inherit the strategy.
        measure.measureStrategy = 0
        return measure.measuredNeedsSolverPass
// --- first commit, lines 1766-1804 ---
    }

    /**
     * Each call builds a new RuntimeCore or AlarmPlanner from the current provider values, and
     * nothing is cached here.
     */
    override fun get(): Any {
        when (kind) {
            17 -> {
                val timeSource = Tools(19)
                val kindProvider = KindProvider(18)
                val scheduler = (primary as androidx.leanback.widget.c0_2).get() as Scheduler
                val uploader = (secondary as androidx.leanback.widget.k2).get() as Uploader
                val initializer = (tertiary as androidx.emoji2.text.u_2).get() as WorkInitializer
                return RuntimeCore(timeSource, kindProvider, scheduler, uploader, initializer)
            }
            else -> {
                val context = (primary as InstanceHolder).instance as Context
                val eventStore = (secondary as ValueSource).get() as EventStore
                val config = (tertiary as KindProvider).get() as SchedulerConfig
                return AlarmPlanner(context, eventStore, config)
            }
        }
    }

    /**
     * The insert commits only if insert returns normally.
     */
    override fun h(tag: WorkTag) {
        val db = primary as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            val dao = secondary as TagInsertAdapter
            dao.insert(tag)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
// --- first commit, lines 1860-1948 ---
     * Lists are cleared before going back to the pool unless secondary's kind is 8. For any other
     * kind the instance must be a MutableList, or the cast throws. Returns the pool's result for
     * the release.
     */
    fun release(instance: Any?): Boolean {
        if (instance is Poolable) {
            instance.getVerifier().released = true
        }
        when ((secondary as KindProvider).kind) {
            8 -> {
            }
            else -> (instance as MutableList<*>).clear()
        }
        return (tertiary as SyncPool).release(instance)
    }

    /**
     * Kind 6 reads the buffer; any other kind reads the file descriptor. -1 means unknown, and a
     * null buffer gives -1 without calling any parser.
     */
    @Throws(IOException::class)
    override fun getImageOrientation(): Int {
        when (kind) {
            6 -> {
                val buffer = BufferUtil.rewind(primary as ByteBuffer?)
                val arrayPool = tertiary as ArrayCache
                val unknown = -1
                if (buffer != null) {
                    val parsers = secondary as ArrayList<*>
                    val size = parsers.size
                    for (index in 0 until size) {
                        val parser = parsers[index] as HeaderParser
                        val orientation = try {
                            parser.getBufferOrientation(buffer, arrayPool)
                        } finally {
                            (buffer as Buffer).position(0)
                        }
                        if (orientation != -1) {
                            return orientation
                        }
                    }
                    return unknown
                }
                return unknown
            }
            else -> {
                val rewinder = tertiary as com.bumptech.glide.load.data.i_2
                val arrayPool = primary as ArrayCache
                val parsers = secondary as ArrayList<*>
                val size = parsers.size
                var index = 0
                while (true) {
                    if (index >= size) {
                        return -1
                    }
                    val parser = parsers[index] as HeaderParser
                    var stream: BufferedStream? = null
                    val orientation = try {
                        stream = BufferedStream(FileInputStream(rewinder.e().fileDescriptor), arrayPool)
                        parser.getOrientation(stream, arrayPool)
                    } catch (e: Throwable) {
                        stream?.release()
                        rewinder.e()
                        throw e
                    }
                    stream?.release()
                    rewinder.e()
                    if (orientation != -1) {
                        return orientation
                    }
                    index++
                }
            }
        }
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        // Sizes are in bytes, and the message reports bits: a size of 24 is reported as "Invalid
        // key size 192".
        if (size != 16 && size != 32) {
            throw InvalidAlgorithmParameterException(
                String.format("Invalid key size %d; only 128-bit and 256-bit AES keys are supported", size * 8)
            )
        }
        primary = size
    }

    /**
// --- first commit, lines 2020-2070 ---
    fun solveWith(container: WidgetContainer, pass: Int, width: Int, height: Int) {
        val minWidth = container.minWidth
        val minHeight = container.minHeight
        // Minimums are cleared so the requested size applies, then restored (never negative).
        container.minWidth = 0
        container.minHeight = 0
        container.setWidth(width)
        container.setHeight(height)
        if (minWidth < 0) {
            container.minWidth = 0
        } else {
            container.minWidth = minWidth
        }
        if (minHeight < 0) {
            container.minHeight = 0
        } else {
            container.minHeight = minHeight
        }
        // The root's pass is set before layout runs, so layout sees the new pass value.
        val root = tertiary as WidgetContainer
        root.pass = pass
        root.layout()
    }

    /**
     * Bitmap drawables go through the bitmap transcoder, and animated drawables through the
     * animation transcoder with the original resource. Anything else, including a null drawable,
     * gives null.
     */
    override fun transcode(resource: ResourceHolder, options: DecodeOptions): ResourceHolder? {
        val drawable = resource.get() as Drawable?
        if (drawable is BitmapDrawable) {
            val bitmapResource = BitmapHolder.obtain(drawable.bitmap, primary as BitmapCache)
            return (secondary as BitmapTranscoder).transcode(bitmapResource, options)
        }
        if (drawable is AnimatedDrawable) {
            return (tertiary as AnimationTranscoder).transcode(resource, options)
        }
        return null
    }

    /**
     * Below API 33 no registrar exists, so this does nothing.
     */
    fun applyBackRegistration(flag: Boolean) {
        val registrar = primary as BackRegistrar?
        if (registrar != null) {
            registrar.register(secondary as BackHandler, tertiary as View, flag)
        }
    }

// --- first commit, lines 2122-2214 ---
    override fun getContext(): Context = (primary as androidx.appcompat.widget.Toolbar).context

    /**
     * Headers are delivered through call.executor, like messages, so listener callbacks keep the
     * order in which they were queued there.
     */
    override fun headersRead(headers: Headers) {
        val call = tertiary as OutgoingCall
        Tracer.startTask()
        try {
            Tracer.linkIn()
            Tracer.linkOut()
            call.executor.execute(ListenerTask(this, headers))
        } catch (e: Throwable) {
            try {
                Tracer.impl.javaClass
            } catch (suppressed: Throwable) {
                e.addSuppressed(suppressed)
            }
            throw e
        }
        Tracer.impl.javaClass
    }

    /**
     * The list is rebuilt from scratch each call. A child is kept if either side has behaviour 3,
     * and the graph is always marked for rebuild, even when nothing matched.
     */
    fun collectMatchConstraintChildren(container: WidgetContainer) {
        val matched = primary as ArrayList<Any?>
        matched.clear()
        val size = container.children.size
        for (index in 0 until size) {
            val child = container.children.get(index) as Widget
            val behaviors = child.dimensionBehaviors
            if (behaviors[0] == 3 || behaviors[1] == 3) {
                matched.add(child)
            }
        }
        container.graph.needsRebuild = true
    }

    @Throws(GeneralSecurityException::class)
    override fun compute(outputLength: Int, data: ByteArray): ByteArray {
        // The output can be no longer than one 16-byte cipher block, so longer requests are
        // rejected before any work is done.
        if (outputLength > 16) {
            throw InvalidAlgorithmParameterException("outputLength too large, max is 16 bytes")
        }
        // The FIPS check runs on every call as well as in the constructor, so an instance built
        // before FIPS mode became active still refuses to compute.
        if (!FipsCompat.isCompatible(1)) {
            throw GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.")
        }
        // Each call gets its own Cipher, so concurrent compute calls on one instance never share
        // cipher state. ECB without padding is fine here because every doFinal input is exactly
        // one 16-byte block.
        val cipher = Engines.CIPHER.policy.getInstance("AES/ECB/NoPadding") as Cipher
        cipher.init(Cipher.ENCRYPT_MODE, primary as SecretKeySpec)
        // The block count never drops below 1, so empty input still yields one padded final block.
        // With 40 bytes, ceil(2.5) gives 3 blocks and the final block is partial; with 32 bytes, 2
        // blocks come out exactly and the final block is complete.
        val blocks = Math.max(1, Math.ceil(data.size / 16.0).toInt())
        // The last block is XORed with the first subkey when complete, otherwise padded and XORed with the second.
        val lastBlock: ByteArray
        // A final block counts as complete only when the input length is a non-zero multiple of
        // 16. For 32 bytes the final block is bytes 16 to 31, combined with secondary; for 0 bytes
        // the test is 16 == 0, so the padded branch runs.
        if (blocks * 16 == data.size) {
            lastBlock = com.bumptech.glide.d_2.z(data, (blocks - 1) * 16, secondary as ByteArray, 0, 16)
        } else {
            val tail = Arrays.copyOfRange(data, (blocks - 1) * 16, data.size)
            if (tail.size >= 16) {
                throw IllegalArgumentException("x must be smaller than a block.")
            }
            val padded = Arrays.copyOf(tail, 16)
            // The 0x80 byte goes right after the last data byte, and the rest of the block stays
            // zero. For 40 bytes the tail is bytes 32 to 39, so index 8 gets 0x80 and indexes 9 to
            // 15 stay 0.
            padded[tail.size] = (-128).toByte()
            lastBlock = com.bumptech.glide.d_2.A(padded, tertiary as ByteArray)
        }
        var state = ByteArray(16)
        // Every block before the last is chained through the cipher in order, starting from an
        // all-zero state. The last block is handled after the loop, so the loop runs blocks - 1
        // times, which is zero times for input of 16 bytes or less.
        for (index in 0 until blocks - 1) {
            state = cipher.doFinal(com.bumptech.glide.d_2.z(state, 0, data, index * 16, 16))
        }
        // The full 16-byte result is cut to outputLength. A negative outputLength makes
        // Arrays.copyOf throw NegativeArraySizeException.
        return Arrays.copyOf(cipher.doFinal(com.bumptech.glide.d_2.A(lastBlock, state)), outputLength)
    }
// --- first commit, lines 2309-2371 ---
        setNavigationDescription(descriptionRes)
    }

    /**
     * Only kinds 0, 20 and 23 have their own text. Every other kind falls back to the default
     * Object text.
     */
    override fun toString(): String {
        when (kind) {
            0 -> return (primary as TextSource).toString()
            20 -> return KeysetInfo.describe(primary as KeysetProto).toString()
            23 -> {
                val helper = Describer.toStringHelper(this)
                helper.c(primary as List<*>, "addrs")
                helper.c(secondary as CallAttributes, "attrs")
                helper.c(Arrays.deepToString(tertiary as Array<Array<Any?>>), "customOptions")
                return helper.toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Duplicate tags collapse to one row, and a NULL tag comes back as null instead of being
     * dropped.
     */
    override fun u(id: String?): ArrayList<String?> {
        val statement = QueryStatement.acquire(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        if (id == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, id)
        }
        val db = primary as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)
        try {
            val result = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Kind 6 decodes from the rewound buffer. Any other kind decodes straight from the descriptor
     * returned by rewinder.e().
     */
    override fun decodeBitmap(options: BitmapFactory.Options): Bitmap? {
        when (kind) {
            6 -> {
                val buffer = BufferUtil.rewind(primary as ByteBuffer?)
                return BitmapFactory.decodeStream(BufferStream(buffer), null, options)
            }
            else -> return BitmapFactory.decodeFileDescriptor(
                (tertiary as com.bumptech.glide.load.data.i_2).e().fileDescriptor,
                null, options
            )
        }
// --- first commit, lines 2392-2416 ---
     * Ready events are forwarded only when the call type is neither UNARY nor SERVER_STREAMING.
     * For those two types this method does nothing.
     */
    override fun onReady() {
        val call = tertiary as OutgoingCall
        val type = call.method.type
        if (type != CallKind.UNARY && type != CallKind.SERVER_STREAMING) {
            Tracer.startTask()
            try {
                Tracer.linkIn()
                Tracer.linkOut()
                call.executor.execute(ReadyTask(this))
            } catch (e: Throwable) {
                try {
                    Tracer.impl.javaClass
                } catch (suppressed: Throwable) {
                    e.addSuppressed(suppressed)
                }
                throw e
            }
            Tracer.impl.javaClass
        }
    }

    /**
