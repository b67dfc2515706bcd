// Library cases taken out of app/listeners/TaggedDispatcher.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 37-48 ---
import com.google.firebase.database.android.AndroidAppCheckTokenProvider
import com.google.firebase.database.android.AndroidAuthTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.functions.PublisherStream
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
// --- first commit, lines 88-91 ---
    ListenerSet.IterationFinishedEvent<Player.Listener>,
    AsyncFunction<Any?, Any?>,
    DefaultTrackSelector.TrackInfo.Factory<Nothing>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
// --- first commit, lines 126-186 ---
    override fun invoke(resultSpec: Player.Listener, resultActions: FlagSet) {
        SimpleBasePlayer.s(delegate as SimpleBasePlayer, resultSpec, resultActions)
    }

    override fun apply(input: Any?): ListenableFuture<Any?> {
        return SimpleBasePlayer.r(delegate.uncheckedCast(), input).uncheckedCast()
    }

    override fun apply_2(result: Any?): Any? {
        // Tag 20 goes to EventGDTLogger. Any other tag expects an EpgSourceFunction delegate.
        return if (tag == 20) {
            EventGDTLogger.a(delegate as EventGDTLogger, result as SessionEvent)
        } else {
            (delegate as EpgSourceFunction).invoke(result)
        }
    }

    override fun consume(presentationTimeUs: Long, buffer: ParsableByteArray) {
        FragmentedMp4Extractor.c(delegate as FragmentedMp4Extractor, presentationTimeUs, buffer)
    }

    override fun create(
        groupIndex: Int,
        group: TrackGroup,
        formatSupport: IntArray
    ): List<Nothing> {
        return DefaultTrackSelector.b(delegate as DefaultTrackSelector.Parameters, groupIndex, group, formatSupport)
            .uncheckedCast()
    }

    override fun createAdaptiveTrackSelection(
        selectionDefinition: ExoTrackSelection.Definition
    ): ExoTrackSelection? {
        return RandomTrackSelection.Factory.a(delegate as RandomTrackSelection.Factory, selectionDefinition)
    }

    override fun handle(result: Provider<Any?>) {
        // Tags 13 and 14 expect the app-check and auth token providers. Any other tag is cast to
        // FirebaseAuthCredentialsProvider.
        when (tag) {
            13 -> AndroidAppCheckTokenProvider.b(delegate as AndroidAppCheckTokenProvider, result.uncheckedCast())
            14 -> AndroidAuthTokenProvider.d(delegate as AndroidAuthTokenProvider, result.uncheckedCast())
            else -> FirebaseAuthCredentialsProvider.b(
                delegate as FirebaseAuthCredentialsProvider,
                result.uncheckedCast()
            )
        }
    }

    override fun then(result: Task<Any?>): Any? {
        // Tag 16 expects a Transaction. Any other tag is passed on as FirebaseRemoteConfig.
        return if (tag == 16) {
            Transaction.a(delegate as Transaction, result.uncheckedCast())
        } else {
            FirebaseRemoteConfig.d(delegate.uncheckedCast(), result.uncheckedCast())
        }
    }

    override fun then(result: Any?): Task<Any?> {
        return ConfigFetchHandler.b(delegate as ConfigFetchHandler.FetchResponse, result as ConfigContainer)
            .uncheckedCast()
// --- first commit, line 92 (supertype) and lines 434-439 (sweeper): media3 FLAC BinarySearchSeeker.SeekTimestampConverter, protected in the published media3 ---
    BinarySearchSeeker.SeekTimestampConverter,

    override fun timeUsToTargetTime(timeUs: Long): Long {
        // Converts a seek time into a FLAC sample number, the unit the binary search works in. For
        // example, 2,000,000 µs at 44,100 Hz gives sample 88,200.
        return (delegate as FlacStreamMetadata).getSampleNumber(timeUs)
    }
