// Library cases taken out of androidx/activity/DispatchRunnable.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 10-12 ---
import androidx.core.app.c_2
import androidx.core.app.d_2
import androidx.leanback.widget.m1_2
// --- first commit, lines 50-52 ---
import futures.CancelledValue
import helpers.StreamHelper
import helpers.Warnings
// --- first commit, lines 57-67 ---
import sheets.SettleRunnable
import tasks.PostedTask
import text.StringConcat
import tracing.Tracing
import typeface.TypefaceHelper
import workcore.FailureResult
import workcore.RetryResult
import workcore.WorkLog
import workcore.WorkerFactories
import workers.WorkerTags
import workimpl.WorkManagerRuntime
// --- first commit, lines 73-185 ---
            0 -> {
                // Kind 0 sets holder.b to null right after run(), so dispatching the same holder
                // again finds null and does nothing.
                val holder = target as n_2
                val r = holder.b
                if (r != null) {
                    r.run()
                    holder.b = null
                }
            }
            1 -> t_2.a(target as t_2)
            2 -> {
                // Kind 2 skips a finishing activity. From API 28 it calls recreate() directly.
                // Below that it goes through reflectRecreate: on SDK 27, for example,
                // needsRelaunch is true, so d_2.f is required there.
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        val needsRelaunch = sdk == 26 || sdk == 27
                        val method = d_2.f
                        reflectRecreate(activity, needsRelaunch, method)
                    }
                }
            }
            3 -> {
                val holder = target as androidx.emoji2.text.r_2
                // Kind 3 returns at once when holder.h is null. That check uses the holder.d lock,
                // which also surrounds both callback calls further down.
                synchronized(holder.d) {
                    if (holder.h == null) {
                        return
                    }
                }

                // This is set only in the catch below. The success path returns before it is read,
                // so only failures reach the v call.
                var error: Throwable
                try {
                    val fontInfo = holder.c()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == 2) {
                        synchronized(holder.d) {}
                    }

                    // Any result code other than 0 becomes an exception and ends in the failure
                    // path, including code 2 after its empty lock block.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }

                    val metadata = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context: Context = holder.a
                        val fontInfos = arrayOf(fontInfo)
                        // This section is closed by the Trace.endSection() in the finally on the
                        // next line, so the pair stays balanced even when createFromFontInfo
                        // throws.
                        Tracing.beginSection("TypefaceCompat.createFromFontInfo")
                        val tf: Typeface? = try { TypefaceHelper.impl.createFromFontInfo(context, fontInfos, 0) } finally { Trace.endSection() }

                        val buffer: MappedByteBuffer? = FileMapping.mapFile(holder.a, fontInfo.location)
                        // A null mapped buffer or a null typeface is thrown here and reported
                        // through the failure path below.
                        if (buffer == null || tf == null) {
                            throw RuntimeException("Unable to open file.")
                        }

                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            val repo = m1_2.E(buffer)
                            // The object built here is the value of the try expression and becomes
                            // metadata. The two finally blocks close both Trace sections opened
                            // above.
                            androidx.emoji2.text.u_2(tf, repo)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }

                    synchronized(holder.d) {
                        val callback = holder.h
                        callback?.w(metadata)
                    }
                    // holder.b() runs after the success call here and after the failure call
                    // below, in both cases outside the lock.
                    holder.b()
                    return
                } catch (e: Throwable) {
                    error = e
                }

                synchronized(holder.d) {
                    val callback = holder.h
                    callback?.v(error)
                }
                holder.b()
            }
            4 -> {
                val holder = target as androidx.lifecycle.j0_2
                // Kind 4: when holder.b is 0, it sets holder.c and sends ON_PAUSE. If holder.a is
                // also 0 and holder.c is set, ON_STOP follows and holder.d is set. With b = 0 and
                // a = 0, both events go out in one run.
                val count = holder.b
                val registry = holder.f
                if (count == 0) {
                    holder.c = true
                    registry.e(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (holder.a == 0 && holder.c) {
                    registry.e(androidx.lifecycle.n_2.ON_STOP)
                    holder.d = true
                }
            }
            5 -> DefaultAnalyticsCollector.R(target as DefaultAnalyticsCollector)
            6 -> AdsMediaSource.d(target as AdsMediaSource)
            7 -> delegateWork()
// --- first commit, lines 187-204 ---
            9 -> StreamHelper.closeStream(target as ByteArrayInputStream)
            10 -> {
                // Kind 10 does nothing without a composition layer. The semaphore is held only
                // around updateProgress and is released in finally even if that call throws.
                val holder = target as CompositionDrawable
                val semaphore = holder.progressLock
                val renderer = holder.compositionLayer
                if (renderer != null) {
                    try {
                        semaphore.acquire()
                        try {
                            renderer.updateProgress(holder.animator.animatedProgress())
                        } finally {
                            semaphore.release()
                        }
                    } catch (e: InterruptedException) {
                        // An interrupt while waiting skips this update and restores the thread's
                        // interrupt flag, so callers can still see it.
                        Thread.currentThread().interrupt()
                    }
                }
            }
            11 -> dispatchLottieResult()
            12 -> AppIntroBase.r(target as AppIntroBase)
// --- first commit, lines 209-222 ---
            17 -> {
                val holder = target as SettleRunnable
                // isPosted is false before the branch runs. If the helper keeps settling, the same
                // target state is scheduled again. Otherwise x() gets the target state only when
                // sheet.k is 2, and any other k ends the run.
                holder.isPosted = false
                val sheet = holder.behavior as SideSheetBehavior<*>
                val helper = sheet.l
                if (helper != null && helper.continueSettling()) {
                    holder.schedule(holder.targetState)
                } else if (sheet.k == 2) {
                    sheet.x(holder.targetState)
                }
            }
// --- first commit, lines 317-342 ---
    // Below API 28: recreates through the reflected ActivityThread members, falling back to Activity.recreate() on any failure.
    private fun reflectRecreate(activity: Activity, needsRelaunch: Boolean, f: Method?) {
        // The reflective path needs a non-null f whenever needsRelaunch is true, and at least one
        // of d_2.e or d_2.d to be non-null. For example, needsRelaunch true with f null goes
        // straight to the recreate() at the bottom.
        if ((!needsRelaunch || f != null) && (d_2.e != null || d_2.d != null)) {
            try {
                val token = d_2.c.get(activity)
                if (token != null) {
                    val activityThread = d_2.b.get(activity)
                    if (activityThread != null) {
                        val application = activity.application
                        val callbacks = c_2(activity)
                        // The callbacks are registered before the relaunch, and a kind-2
                        // PostedTask carrying the token is queued on d_2.g. The kind-3 task in
                        // finally is queued even when the relaunch throws.
                        application.registerActivityLifecycleCallbacks(callbacks)
                        val handler = d_2.g
                        handler.post(PostedTask(callbacks, token, false, 2))
                        try {
                            if (needsRelaunch) {
                                // The ActivityThread and token are followed by fixed null, 0 and
                                // false arguments. If the count does not match the reflected
                                // method, invoke throws and the bottom recreate() runs.
                                f!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                            } else {
                                activity.recreate()
// --- first commit, lines 344-463 ---
                        } finally {
                            handler.post(PostedTask(application, callbacks, false, 3))
                        }
                        return
                    }
                }
            } catch (e: Throwable) {
            }
        }
        activity.recreate()
    }

    private fun delegateWork() {
        val worker = target as ConstraintTrackingWorker
        // Nothing is done once the result future already holds a cancelled value.
        if (worker.k.value is CancelledValue) return

        val className = worker.b.b.b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
        val logger = WorkLog.get()
        // A null or empty class name, a factory returning null, and a missing WorkSpec each set a
        // FailureResult and return before any constraint listening starts.
        if (className.isNullOrEmpty()) {
            logger.error(WorkerTags.tag, "No worker to delegate to.")
            val future = worker.k
            future.set(FailureResult())
            return
        }

        val ctx = worker.a
        val params: WorkerParameters = worker.e
        val delegate = WorkerFactories.createWorker(ctx, className, params)
        // The delegate is stored before the null check, so worker.l stays null after a failed
        // creation.
        worker.l = delegate
        if (delegate == null) {
            logger.debug(WorkerTags.tag, "No worker to delegate to.")
            val future = worker.k
            future.set(FailureResult())
            return
        }

        val manager = WorkManagerRuntime.getInstance(worker.a)
        val dao: WorkSpecDao = manager.database.workSpecDao()
        val spec: WorkSpec? = dao.u(worker.b.a.toString())
        if (spec == null) {
            val future = worker.k
            future.set(FailureResult())
            return
        }

        val tracker = ConstraintsChecker(manager.trackers)
        val dispatcher: TaskDispatcher = manager.taskExecutor.taskCoroutineDispatcher
        val job: LaunchedJob = ConstraintListeners.listen(tracker, spec, dispatcher, worker)
        // Constraint listening starts before the check. A kind-8 DispatchRunnable wrapping the job
        // is added to the result future and runs through TaskExecutor(3).
        worker.k.addListener(DispatchRunnable(job, 8), TaskExecutor(3))
        // When all constraints are met, the delegate's startWork() future gets a kind-12 r_2
        // listener run on worker.b.e. Otherwise a RetryResult is set at once.
        if (tracker.allConstraintsMet(spec)) {
            logger.debug(WorkerTags.tag, "Constraints met for delegate $className")
            try {
                val h = worker.l!!.startWork()
                h.addListener(r_2(worker, h, 12), worker.b.e)
            } catch (e: Throwable) {
                val tag = WorkerTags.tag
                val msg = StringConcat.concat("Delegated worker ", className, " threw exception in startWork.")
                // The stack trace is logged only when the level is 3 or lower, the value of
                // Log.DEBUG.
                if (logger.level <= 3) Log.d(tag, msg, e)
                // Under the worker.f lock, worker.j picks the outcome: set gives RetryResult,
                // clear gives FailureResult.
                synchronized(worker.f) {
                    if (worker.j) {
                        logger.debug(tag, "Constraints were unmet, Retrying.")
                        worker.k.set(RetryResult())
                    } else {
                        worker.k.set(FailureResult())
                    }
                }
            }
        } else {
            logger.debug(WorkerTags.tag, "Constraints not met for delegate $className. Requesting retry.")
            worker.k.set(RetryResult())
        }
    }

    private fun dispatchLottieResult() {
        val task = target as ResultTask
        // Nothing is dispatched until a result exists. A non-null value goes to the success
        // listeners; otherwise the exception goes to the failure listeners.
        val result = task.result ?: return
        val value = result.value
        if (value != null) {
            synchronized(task) {
                // The listeners are copied under the task lock, so the loop runs over a snapshot
                // that adding or removing a listener during a callback does not disturb.
                for (listener in ArrayList(task.successListeners)) {
                    listener.onResult(value)
                }
            }
        } else {
            val error = result.exception
            synchronized(task) {
                val list = ArrayList(task.failureListeners)
                // With no failure listener, the error goes only to Warnings.warn.
                if (list.isEmpty()) {
                    Warnings.warn("Lottie encountered an error but no failure listener was added:", error)
                } else {
                    for (listener in list) {
                        listener.onResult(error)
                    }
                }
            }
        }
    }
}
// --- first commit, line 24 and line 205 (sweeper): Firestore ListenerRegistration removal (Firestore isn't served; no app caller) ---
import com.google.firebase.firestore.ListenerRegistration
            /**
             * Kind 13 removes the Firestore listener registration held as the target.
             */
            13 -> (target as ListenerRegistration).remove()
// --- moved by finisher: case 20 (nothing creates kind 20): the channel list of ChannelVisibilityManagementFragment through a repository and groupId that fragment does not have, shown by common.VisibilityUiTask, which exists nowhere ---
import common.VisibilityUiTask
            20 -> {
                val fragment = target as ChannelVisibilityManagementFragment
                val list = fragment.repository.loadChannels(fragment.groupId)
                // isFav stays false when the DAO is missing, when either id is -1, or when the
                // count query throws. It is true only for a count above 0.
                var isFav = false
                val dao = fragment.favoriteDao
                if (dao != null) {
                    val p = fragment.playlistId
                    if (p != -1L) {
                        val o = fragment.groupId
                        if (o != -1L) {
                            try {
                                isFav = dao.countFavorites(p, o) > 0
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
                // The loaded list and flag reach the UI thread only while the fragment is added;
                // otherwise they are dropped.
                if (fragment.isAdded) {
                    fragment.requireActivity().runOnUiThread(VisibilityUiTask(fragment, isFav, list, 2))
                }
            }
