// Library cases taken out of androidx/emoji2/text/l_2.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 29-46 ---
import com.google.common.util.concurrent.j0_2
import com.google.common.util.concurrent.p0_2
import com.google.common.util.concurrent.t_2
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.GaugeMetric
import com.google.firebase.perf.v1.NetworkRequestMetric
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
// --- first commit, lines 107-248 ---
            0 -> {
                // Kind 0 builds an emoji config from loader.a. A null config is thrown so that,
                // like any other failure here, it reaches callback.v and shuts the executor down.
                val loader = any1 as n_2
                val callback = any2 as android.support.v4.media.session.GuideState
                val executor = any3 as ThreadPoolExecutor
                try {
                    val config = EmojiConfigFactory.create(loader.a)
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader = config.b as r_2
                    // The executor is stored on the metadata loader under its d lock before
                    // config.b's a() gets an m_2 wrapping the same callback and executor.
                    synchronized(metadataLoader.d) {
                        metadataLoader.f = executor
                    }
                    (config.b as j).a(m_2(callback, executor))
                } catch (e: Throwable) {
                    callback.v(e)
                    // Shutdown happens only on this failure path; the success path leaves the
                    // executor running.
                    executor.shutdown()
                }
            }

            /**
             * Kinds 1 to 16 each cast the three stored arguments to one static member's parameter
             * types and forward them. A kind paired with the wrong arguments fails with
             * ClassCastException.
             */
            1 -> {
                Util.c(any1 as j0_2, any2 as p0_2, any3 as t_2)
            }

            /**
             * any3 is passed uncast, so any value is accepted in that position.
             */
            2 -> {
                Util.a(any1 as p0_2, any2 as Runnable, any3)
            }

            3 -> {
                AudioRendererEventListener.EventDispatcher.h(
                    any1 as AudioRendererEventListener.EventDispatcher,
                    any2 as Format,
                    any3 as DecoderReuseEvaluation
                )
            }

            4 -> {
                DrmSessionEventListener.EventDispatcher.e(
                    any1 as DrmSessionEventListener.EventDispatcher,
                    any2 as DrmSessionEventListener,
                    any3 as Exception
                )
            }

            /**
             * any3 is cast as a nullable MediaSource, so a null third argument passes through. The
             * exception in kind 6 is nullable the same way.
             */
            5 -> {
                BasePreloadManager.c(
                    any1 as BasePreloadManager,
                    any2 as PreloadException,
                    any3 as MediaSource?
                )
            }

            /**
             * any2 goes through uncast because the listener is typed with a star projection.
             */
            6 -> {
                AsyncEventListener.a(
                    any1 as AsyncEventListener<*>,
                    any2,
                    any3 as FirebaseFirestoreException?
                )
            }

            /**
             * Kinds 7 to 9 all call FirestoreClient and differ in the second argument: a
             * BundleReader, a List or a String.
             */
            7 -> {
                FirestoreClient.c(
                    any1 as FirestoreClient,
                    any2 as BundleReader,
                    any3 as LoadBundleTask
                )
            }

            8 -> {
                FirestoreClient.e(
                    any1 as FirestoreClient,
                    any2 as List<*>,
                    any3 as TaskCompletionSource<*>
                )
            }

            9 -> {
                FirestoreClient.i(
                    any1 as FirestoreClient,
                    any2 as String,
                    any3 as TaskCompletionSource<*>
                )
            }

            /**
             * The Throwable array cast keeps the same reference, so AsyncQueue.b works on the
             * caller's own array, not a copy.
             */
            10 -> {
                AsyncQueue.b(
                    any1 as Runnable,
                    any2 as Array<Throwable?>,
                    any3 as Semaphore
                )
            }

            11 -> {
                AsyncQueue.c(
                    any1 as Callable<*>,
                    any2 as Executor,
                    any3 as TaskCompletionSource<*>
                )
            }

            12 -> {
                SessionManager.a(any1 as SessionManager, any2 as Context, any3 as PerfSession)
            }

            /**
             * Kinds 13 to 15 all pass an ApplicationProcessState third and differ only in the
             * metric type, each going to a different TransportManager member.
             */
            13 -> {
                TransportManager.f(
                    any1 as TransportManager,
                    any2 as GaugeMetric,
                    any3 as ApplicationProcessState
                )
            }

            14 -> {
                TransportManager.c(
                    any1 as TransportManager,
                    any2 as TraceMetric,
                    any3 as ApplicationProcessState
                )
            }

            15 -> {
                TransportManager.d(
                    any1 as TransportManager,
                    any2 as NetworkRequestMetric,
                    any3 as ApplicationProcessState
                )
            }

            16 -> {
                // Kind 16 passes the consumer, the parameter name and the ConfigContainer in that
                // order. A second argument that is not a String fails the cast.
                ConfigGetParameterHandler.a(
                    any1 as BiConsumer<*, *>,
                    any2 as String,
                    any3 as ConfigContainer
                )
            }

