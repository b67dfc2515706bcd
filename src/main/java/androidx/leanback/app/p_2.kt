package androidx.leanback.app

import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.leanback.widget.m1_2
import androidx.leanback.widget.picker.DatePicker
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.Worker
import autoscroll.ListAutoScroller
import com.github.appintro.internal.AppIntroViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.oscar.flix.R
import com.albevo.wave_iptv.EPGGuideActivity
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.ProgramGuideItemView
import com.albevo.wave_iptv.SynopsisAutoScrollView
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity
import common.PostedAction
import common.PostedScrollAction
import common.ProgressItemAdapter
import date.CalendarDay
import drag.DragHelper
import drawer.DrawerParams
import drawer.PeekCallback
import invalidation.TableChangeTracker
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import media.ConnectionRemoval
import menus.BatchedMenu
import picker.ColumnRange
import playback.PlaybackHealthMonitor
import query.SqlQuery
import refs.QueuedReference
import sheet.SettleTracker
import tasks.TaskScheduler
import toolbar.ToolbarMenuHost
import views.StateAwareView

/**
 * Runnable that performs one of several deferred actions; [a] selects the action and [b] holds its target.
 */
class p_2 : Runnable {

    @JvmField
    val a: Int

    @JvmField
    val b: Any

    /**
     * type picks the branch in run() and must match the class of target, which run() casts without
     * checking.
     */
    constructor(target: Any, type: Int) {
        this.a = type
        this.b = target
    }

    // Holds the fragment weakly and schedules itself on the fragment's view.
    constructor(fragment: DetailsSupportFragment) {
        this.a = 1
        // A weak reference lets the fragment be collected while this 200 ms post is pending. The
        // constructor throws if the fragment has no view.
        this.b = WeakReference(fragment)
        fragment.view!!.postDelayed(this, 200L)
    }

    /** Reads the ids of invalidated tables and clears their flags when any were found. */
    fun a(): Set<Int> {
        val tracker = this.b as TableChangeTracker
        val invalidatedTables = buildSet {
            tracker.database.query(SqlQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;")).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getInt(0))
                }
            }
        }
        // The cleanup statement runs only when some table was invalidated, sparing a write when
        // nothing changed. Column 0 of each row is taken as the table id.
        if (invalidatedTables.isNotEmpty()) {
            checkNotNull(tracker.cleanupStatement)
            val statement = requireNotNull(tracker.cleanupStatement)
            statement.executeUpdateDelete()
        }
        return invalidatedTables
    }

    override fun run() {
        // a selects the action. Any value not listed falls to the last branch, which expects a
        // ListAutoScroller in b.
        when (this.a) {
            0 -> {
                (this.b as DetailsSupportFragment).Q.v(true)
            }

            1 -> {
                // The fragment may already be gone when the delayed post runs.
                val fragment = (this.b as WeakReference<*>).get() as DetailsSupportFragment?
                if (fragment != null) {
                    fragment.w.t(fragment.K)
                }
            }

            2 -> {
                val manager = this.b as f0_2
                // The spinner is added at most once, since c must still be null. It is skipped if
                // the container is gone or the request was withdrawn.
                if (manager.e && manager.b != null && manager.f && manager.c == null) {
                    manager.c = ProgressBar(manager.b.context, null, android.R.attr.progressBarStyleLarge)
                    // -2 is WRAP_CONTENT and gravity 17 is Gravity.CENTER, so the spinner is
                    // centred at its natural size.
                    val params = FrameLayout.LayoutParams(-2, -2)
                    params.gravity = 17
                    manager.b.addView(manager.c, params)
                }
            }

            3 -> {
                (this.b as androidx.leanback.widget.b0_2).E0()
            }

            4 -> {
                val holder = this.b as androidx.lifecycle.b0_2
                val pendingValue: Any?
                synchronized(holder.a) {
                    pendingValue = holder.f
                    holder.f = androidx.lifecycle.b0_2.k
                }
                holder.k(pendingValue)
            }

            5 -> {
                val viewPager: ViewPager = this.b as AppIntroViewPager
                // The pager is reset to the idle scroll state before repopulating.
                viewPager.setScrollState(0)
                viewPager.populate()
            }

            6 -> {
                val adapter = this.b as androidx.viewpager2.adapter.d_2
                // The flag is cleared before g() runs.
                adapter.k = false
                adapter.g()
            }

            7 -> {
                val datePicker = this.b as DatePicker
                val columnIndexes = IntArray(3)
                columnIndexes[0] = datePicker.x
                columnIndexes[1] = datePicker.w
                columnIndexes[2] = datePicker.y
                var matchesMinDate = 1
                var matchesMaxDate = 1
                // Positions run from 2 down to 0, so each field is limited by the min and max only
                // while all fields processed before it match them. A negative column index skips
                // that field entirely.
                for (position in 2 downTo 0) {
                    val columnIndex = columnIndexes[position]
                    if (columnIndex >= 0) {
                        val field = DatePicker.F[position]
                        val columns = datePicker.c
                        val column: ColumnRange? = if (columns == null) null else columns[columnIndex] as ColumnRange
                        var minChanged: Int
                        if (matchesMinDate != 0) {
                            val minValue = datePicker.B.get(field)
                            if (minValue == column!!.minValue) {
                                minChanged = 0
                            } else {
                                column.minValue = minValue
                                minChanged = 1
                            }
                        } else {
                            val actualMinimum = datePicker.D.getActualMinimum(field)
                            if (actualMinimum == column!!.minValue) {
                                minChanged = 0
                            } else {
                                column.minValue = actualMinimum
                                minChanged = 1
                            }
                        }
                        var maxChanged: Int
                        if (matchesMaxDate != 0) {
                            val maxValue = datePicker.C.get(field)
                            if (maxValue == column.maxValue) {
                                maxChanged = 0
                            } else {
                                column.maxValue = maxValue
                                maxChanged = 1
                            }
                        } else {
                            val actualMaximum = datePicker.D.getActualMaximum(field)
                            if (actualMaximum == column.maxValue) {
                                maxChanged = 0
                            } else {
                                column.maxValue = actualMaximum
                                maxChanged = 1
                            }
                        }
                        val changed = minChanged or maxChanged
                        // These flags stay 1 only while every field handled so far equals the min
                        // (or max) date. Once a field differs, later fields get their calendar's
                        // full actual range instead of the bound's value.
                        matchesMinDate = matchesMinDate and (if (datePicker.D.get(field) == datePicker.B.get(field)) 1 else 0)
                        matchesMaxDate = matchesMaxDate and (if (datePicker.D.get(field) == datePicker.C.get(field)) 1 else 0)
                        if (changed != 0) {
                            datePicker.b(columnIndexes[position], column)
                        }
                        // The current value is re-applied after any range change, so the column
                        // shows the date's own value for this field.
                        datePicker.c(columnIndexes[position], datePicker.D.get(field))
                    }
                }
            }

            8 -> {
                val requestManager = this.b as com.bumptech.glide.s_2
                requestManager.c.c(requestManager)
            }

            9 -> {
                val activity = this.b as SubscriptionActivity
                if (!activity.isLoading && !activity.isDialogShowing) {
                    var view: View? = null
                    val primary = activity.primaryActionView
                    // Focus candidates are tried in order: primary, secondary, then fallback. Each
                    // must be shown and enabled.
                    if (primary != null && primary.isShown && activity.primaryActionView.isEnabled) {
                        view = activity.primaryActionView
                    } else {
                        val secondary = activity.secondaryActionView
                        if (secondary != null && secondary.isShown && activity.secondaryActionView.isEnabled) {
                            view = activity.secondaryActionView
                        } else {
                            val fallback = activity.fallbackActionView
                            if (fallback != null && fallback.isShown && activity.fallbackActionView.isEnabled) {
                                view = activity.fallbackActionView
                            }
                        }
                    }
                    // Focus is requested only if the chosen view does not already hold it.
                    if (view != null && view.isShown && view.isFocusable && view.isEnabled && !view.hasFocus()) {
                        view.requestFocus()
                    }
                }
            }

            10 -> {
                (this.b as MotionLayout).I.a()
            }

            11 -> {
                val removal = this.b as ConnectionRemoval
                // Connections are keyed by the messenger's binder, so removal uses the same key.
                removal.service.connections.remove((removal.callbacks.messenger as Messenger).binder)
            }

            12 -> {
                val activity = this.b as EPGGuideActivity
                val indicator = activity.findViewById<View>(R.id.currentTimeIndicator)
                if (indicator != null) {
                    val layoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.leftMargin += 7
                    indicator.layoutParams = layoutParams
                }
                // Each run shifts the indicator 7 px and reposts itself one minute later.
                activity.handler.postDelayed(this, TimeUnit.MINUTES.toMillis(1L))
            }

            13 -> {
                (this.b as View).requestFocus()
            }

            14 -> {
                val adapter = this.b as ProgressItemAdapter
                val position = adapter.findCurrentPosition()
                if (position != -1) {
                    adapter.notifyItemChanged(position, "PROGRESS_CHANGED")
                }
                // The payload lets the adapter rebind only progress. The refresh repeats every 30
                // s whether or not a current item was found.
                adapter.handler.postDelayed(this, 30000L)
            }

            15 -> {
                val currentTimeMillis = System.currentTimeMillis()
                val fragment = this.b as ProgramGuideFragment
                fragment.updateCurrentTime(currentTimeMillis)
                // Progress bars are updated only once the grid is ready. Only attached row
                // children are visited.
                if (fragment.isGridReady) {
                    val childCount = fragment.programGrid().childCount
                    for (rowIndex in 0 until childCount) {
                        val childAt = fragment.programGrid().getChildAt(rowIndex)
                        if (childAt != null) {
                            val group = childAt.findViewById<RecyclerView>(R.id.row)
                            if (group != null) {
                                val itemCount = group.childCount
                                for (itemIndex in 0 until itemCount) {
                                    val item = group.getChildAt(itemIndex)
                                    if (item is ProgramGuideItemView) {
                                        item.updateProgress(currentTimeMillis)
                                    }
                                }
                            }
                        }
                    }
                }

                val today = CalendarDay.today()
                // The first run only records today, so no day change is reported on start.
                if (fragment.currentDay == null) {
                    fragment.currentDay = today
                } else if (fragment.currentDay != today) {
                    val message = "\ud83c\udf05 CHANGEMENT DE JOUR D\u00c9TECT\u00c9 : " + fragment.currentDay + " \u2192 " + today
                    val tag = ProgramGuideFragment.TAG
                    Log.i(tag, message)
                    fragment.currentDay = today

                    val yesterday = today.plusDays(-1L)
                    // The guide reloads automatically only when it was showing the previous day. A
                    // user viewing another day keeps that view.
                    if (fragment.displayedDay == yesterday) {
                        Log.i(tag, "\ud83d\udd04 Mise \u00e0 jour automatique du guide TV : hier \u2192 aujourd'hui")
                        fragment.loadDay(today)
                    } else {
                        Log.d(tag, "\ud83d\udcc5 Jour chang\u00e9 mais utilisateur consulte " + fragment.displayedDay + ", pas de mise \u00e0 jour automatique")
                    }
                }
                fragment.refreshCurrentPrograms()
                val handler = fragment.refreshHandler
                // Reposting keeps the refresh running until its callbacks are removed from this
                // handler.
                handler.postDelayed(this, ProgramGuideFragment.REFRESH_INTERVAL_MS)
            }

            16 -> {
                val scrollView = this.b as SynopsisAutoScrollView
                // A stopped or user-paused view ends the cycle without reposting.
                if (!scrollView.isScrolling || scrollView.userPaused) {
                    Log.d("SynopsisAutoScrollView", "ScrollRunnable: Arr\u00eat\u00e9 (isScrolling=${scrollView.isScrolling}, userPaused=${scrollView.userPaused})")
                } else if (scrollView.isPausedInternally) {
                    Log.d("SynopsisAutoScrollView", "scrollRunnable : en pause interne, attente")
                } else {
                    val childAt = scrollView.getChildAt(0)
                    if (childAt != null) {
                        var overflow = 0
                        if (childAt is TextView) {
                            val heightDifference = childAt.height - scrollView.height
                            val withTopPadding = scrollView.paddingTop + heightDifference
                            overflow = scrollView.paddingBottom + withTopPadding
                        }
                        if (overflow <= 0 && SynopsisAutoScrollView.canScroll(scrollView)) {
                            SynopsisAutoScrollView.getMaxScrollY(scrollView)
                        }
                        val scrollY = scrollView.getScrollY()
                        val maxScrollY = SynopsisAutoScrollView.getMaxScrollY(scrollView)
                        Log.d("SynopsisAutoScrollView", "ScrollRunnable: currentY=$scrollY, maxScrollY=$maxScrollY")
                        // maxScrollY > 0 keeps text that already fits from cycling through bottom
                        // pauses.
                        if (scrollY >= maxScrollY && maxScrollY > 0) {
                            Log.d("SynopsisAutoScrollView", "ScrollRunnable: Bas atteint. Pause avant de remonter (scroll \u00e0 0).")
                            // The internal pause is set before posting the delayed action, so runs
                            // in the meantime only log and wait.
                            scrollView.isPausedInternally = true
                            scrollView.handler.postDelayed(PostedAction(this, 12), scrollView.bottomPauseMs)
                        } else if (scrollY == 0 && scrollView.scroller.isFinished()) {
                            Log.d("SynopsisAutoScrollView", "ScrollRunnable: Haut atteint/Initial. Pause avant de descendre.")
                            scrollView.isPausedInternally = true
                            scrollView.handler.postDelayed(PostedScrollAction(maxScrollY, scrollY, 2, this), scrollView.topPauseMs)
                        } else if (scrollView.scroller.isFinished() && SynopsisAutoScrollView.canScroll(scrollView)) {
                            val distance = maxScrollY - scrollY
                            if (distance > 0) {
                                // Duration is distance/speed in seconds, at least 1 s. For
                                // example, 300 px at speed 50 takes 6000 ms, and 20 px at speed 50
                                // would take 400 ms, so it is raised to 1000.
                                val duration = Math.max(1000, (distance * 1000) / scrollView.scrollSpeed)
                                scrollView.scroller.startScroll(0, scrollY, 0, distance, duration)
                                scrollView.postInvalidateOnAnimation()
                            } else {
                                // With nothing left to scroll, control passes to the restart
                                // runnable.
                                scrollView.handler.post(scrollView.restartRunnable)
                            }
                        }
                    }
                }
            }

            17 -> {
                (this.b as DragHelper).setDragState(0)
            }

            18 -> {
                val tracker = this.b as SettleTracker
                // The posted flag is cleared first so that continuing to settle can post this
                // again.
                tracker.isPosted = false
                val behavior = tracker.behavior as BottomSheetBehavior<*>
                val dragHelper = behavior.P
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettlingToState(tracker.targetState)
                } else if (behavior.O == 2) {
                    behavior.L(tracker.targetState)
                }
            }

            19 -> {
                val host = this.b as ToolbarMenuHost
                val callback = host.windowCallback
                val menu: Menu = host.obtainMenu()
                val batchedMenu = menu as? BatchedMenu
                batchedMenu?.stopDispatchingChanges()
                try {
                    menu.clear()
                    // If either callback declines the panel, the menu is cleared, so a half-built
                    // menu is never shown.
                    if (!callback.onCreatePanelMenu(0, menu) || !callback.onPreparePanel(0, null, menu)) {
                        menu.clear()
                    }
                } finally {
                    // Change dispatch resumes in finally, even if a callback throws.
                    batchedMenu?.startDispatchingChanges()
                }
            }

            20 -> {
                val endIcon = (this.b as TextInputLayout).c.j
                endIcon.performClick()
                endIcon.jumpDrawablesToCurrentState()
            }

            21 -> {
                val scheduler = this.b as TaskScheduler
                while (true) {
                    // The loop ends when no task is ready. Taking a task is done under the
                    // scheduler's lock, but running it is not.
                    val task = synchronized(scheduler) { scheduler.awaitTaskToRun() } ?: return
                    val queue = task.queue!!
                    // Timing is measured only when FINE logging is enabled; otherwise nanoTime is
                    // -1 and never used.
                    val isLoggable = TaskScheduler.logger.isLoggable(Level.FINE)
                    val nanoTime: Long
                    if (isLoggable) {
                        nanoTime = System.nanoTime()
                        m1_2.a(task, queue, "starting")
                    } else {
                        nanoTime = -1L
                    }
                    try {
                        try {
                            TaskScheduler.runTask(scheduler, task)
                        } catch (th: Throwable) {
                            // Hand the loop to a new worker before this one fails.
                            (scheduler.backend.executor as ThreadPoolExecutor).execute(this)
                            throw th
                        }
                    } catch (th: Throwable) {
                        if (isLoggable) {
                            m1_2.a(task, queue, "failed a run in " + m1_2.l(System.nanoTime() - nanoTime))
                        }
                        throw th
                    }
                    if (isLoggable) {
                        m1_2.a(task, queue, "finished run in " + m1_2.l(System.nanoTime() - nanoTime))
                    }
                }
            }

            22 -> {
                val view = this.b as StateAwareView
                view.pendingRunnable = null
                view.drawableStateChanged()
            }

            23 -> {
                (this.b as Toolbar).w()
            }

            24 -> {
                val callback = this.b as PeekCallback
                val edgeSize = callback.dragHelper.edgeSize
                val gravity = callback.gravity
                val fromLeft = if (gravity == 3) 1 else 0
                val drawerLayout = callback.drawerLayout
                val drawerView: View?
                val targetLeft: Int
                if (fromLeft != 0) {
                    drawerView = drawerLayout.f(3)
                    // For a left drawer, the target leaves only the edge visible: width 300 and
                    // edge 20 give -280. For a right drawer, a layout width of 1920 gives 1900.
                    targetLeft = (if (drawerView != null) -drawerView.width else 0) + edgeSize
                } else {
                    drawerView = drawerLayout.f(5)
                    targetLeft = drawerLayout.getWidth() - edgeSize
                }
                // A peek starts only if the drawer is not already past the target and
                // drawerLayout.j reports 0 for it.
                if (drawerView != null && ((fromLeft != 0 && drawerView.left < targetLeft) || (fromLeft == 0 && drawerView.left > targetLeft)) && drawerLayout.j(drawerView) == 0) {
                    val layoutParams = drawerView.layoutParams as DrawerParams
                    callback.dragHelper.smoothSlideViewTo(drawerView, targetLeft, drawerView.top)
                    layoutParams.isPeeking = true
                    drawerLayout.invalidate()
                    val otherDrawer = drawerLayout.f(if (gravity == 3) 5 else 3)
                    if (otherDrawer != null) {
                        drawerLayout.c(otherDrawer, true)
                    }

                    // The cancel event (MotionEvent action 3) goes to every child once, so
                    // in-progress touches on the content are dropped. The u flag stops repeats.
                    if (!drawerLayout.u) {
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0)

                        val childCount = drawerLayout.childCount
                        for (childIndex in 0 until childCount) {
                            drawerLayout.getChildAt(childIndex).dispatchTouchEvent(event)
                        }
                        event.recycle()
                        drawerLayout.u = true
                    }
                }
            }

            25 -> {
                val worker = this.b as Worker
                try {
                    // The result or the thrown error is handed to e, and exactly one of them is
                    // set per run.
                    val result = worker.f()
                    worker.e.i(result)
                } catch (th: Throwable) {
                    worker.e.j(th)
                }
            }

            26 -> {
                val tracker = this.b as TableChangeTracker
                val lock = tracker.database.readWriteLock.readLock()
                lock.lock()
                val invalidatedTables: Set<Int> = try {
                    // The refresh runs only once per pending flag, because compareAndSet clears
                    // it. It is skipped while the writable database is already inside a
                    // transaction, and then the flag stays cleared.
                    if (!tracker.ensureInitialized()
                        || !tracker.pendingRefresh.compareAndSet(true, false)
                        || tracker.database.openHelper().getWritableDatabase().inTransaction()
                    ) {
                        return
                    }
                    val writableDatabase = tracker.database.openHelper().getWritableDatabase()
                    // Reading and clearing invalidation flags happen in one transaction, so a flag
                    // set between the read and the cleanup is not lost.
                    writableDatabase.beginTransaction()
                    val tables: Set<Int>
                    try {
                        tables = a()
                        writableDatabase.setTransactionSuccessful()
                    } finally {
                        writableDatabase.endTransaction()
                    }
                    tables
                } catch (e: IllegalStateException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } catch (e2: SQLiteException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e2)
                    emptySet()
                } finally {
                    lock.unlock()
                }
                // Observers are notified after the read lock is released, holding only the
                // observer map's lock.
                if (!invalidatedTables.isEmpty()) {
                    synchronized(tracker.observers) {
                        for (entry in tracker.observers) {
                            entry.value.notifyTables(invalidatedTables)
                        }
                    }
                }
            }

            27 -> {
                val cleaner = this.b as androidx.emoji2.text.u_2
                while (true) {
                    try {
                        // This loop never exits. An interrupt is recorded again on the thread and
                        // waiting continues.
                        val reference = (cleaner.d as ReferenceQueue<*>).remove() as QueuedReference
                        cleaner.z0(reference)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }

            28 -> {
                val monitor = this.b as PlaybackHealthMonitor
                if (monitor.isRunning) {
                    val listener = monitor.callback
                    val player: ExoPlayer? = listener.activity.player
                    val intervalMs = monitor.intervalMs
                    val handler: Handler = monitor.handler
                    if (player == null) {
                        if (monitor.isRunning) {
                            handler.postDelayed(this, intervalMs)
                        }
                        // The early return is outside the try, so it reposts itself here when
                        // there is no player yet.
                        return
                    }
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    try {
                        val playbackState = player.getPlaybackState()
                        val playWhenReady = player.getPlayWhenReady()
                        val canRecover = listener.canRecover()

                        val playbackSuppressionReason = player.getPlaybackSuppressionReason()
                        // Any non-zero suppression reason means playback is not actually running
                        // despite playWhenReady.
                        val hasSuppressionReason = (if (playbackSuppressionReason != 0) 1 else 0) != 0

                        val isLive = listener.activity.isLive
                        val stallThresholdMs = if (isLive) monitor.liveStallThresholdMs else monitor.stallThresholdMs
                        val bufferingTimeoutMs = if (isLive) monitor.liveBufferingTimeoutMs else monitor.bufferingTimeoutMs

                        val videoDecoderCounters: DecoderCounters? = player.getVideoDecoderCounters()
                        videoDecoderCounters?.ensureUpdated()
                        // With no decoder counters the count is -1, which skips the frame-stall
                        // check below.
                        val renderedFrames: Long = videoDecoderCounters?.renderedOutputBufferCount?.toLong() ?: -1L

                        if (playWhenReady && !hasSuppressionReason) {
                            if (playbackState == 3) {
                                val currentPosition = player.getCurrentPosition()
                                val bufferedPosition = player.getBufferedPosition()
                                // An unset buffered position is treated as nothing buffered ahead.
                                val bufferedAhead = if (bufferedPosition == -9223372036854775807L) 0L else bufferedPosition - currentPosition
                                val lastPosition = monitor.lastPositionMs
                                // Progress counts only when the position moved more than 500 ms
                                // past the last recorded one. Small jitter therefore does not
                                // reset the stall timers. An unset last position (the media3 unset
                                // time) always counts.
                                if (lastPosition == -9223372036854775807L || currentPosition > lastPosition + 500) {
                                    monitor.lastPositionMs = currentPosition
                                    monitor.lastProgressTime = elapsedRealtime
                                    if (renderedFrames > monitor.lastRenderedFrameCount) {
                                        monitor.lastRenderedFrameCount = renderedFrames
                                        monitor.frameStallStartTime = 0L
                                    } else if (renderedFrames >= 0) {
                                        val frameStallStartTime = monitor.frameStallStartTime
                                        if (frameStallStartTime == 0L) {
                                            monitor.frameStallStartTime = elapsedRealtime
                                        } else {
                                            // A surface nudge needs both a frame stall longer than
                                            // the threshold and the cooldown since the last nudge.
                                            // Resetting the stall start and frame count afterwards
                                            // makes the next nudge wait another full threshold.
                                            if (elapsedRealtime - frameStallStartTime > monitor.frameStallThresholdMs && (elapsedRealtime - monitor.lastNudgeTime) > monitor.nudgeCooldownMs) {
                                                if (listener.activity.nudgeVideoSurface()) {
                                                    Log.w("PlaybackHealthMonitor", "Playback health: nudge surface/video renderer after stall")
                                                } else {
                                                    Log.w("PlaybackHealthMonitor", "Playback health: nudge skipped (no surface/player)")
                                                }
                                                monitor.lastNudgeTime = elapsedRealtime
                                                monitor.frameStallStartTime = elapsedRealtime
                                                monitor.lastRenderedFrameCount = renderedFrames
                                            }
                                        }
                                    }
                                } else if (bufferedAhead > 1500L) {
                                    monitor.lastProgressTime = elapsedRealtime
                                } else if (!canRecover) {
                                } else {
                                    val lastProgressTime = monitor.lastProgressTime
                                    // A restart happens only after progress has been missing for
                                    // longer than the live or non-live stall threshold. The
                                    // progress time is then reset, so the next restart needs
                                    // another full threshold.
                                    if (lastProgressTime != -9223372036854775807L && elapsedRealtime - lastProgressTime > stallThresholdMs) {
                                        if (isLive) {
                                            val activity = listener.activity
                                            if (!activity.recoveryManager().tryRecover(activity, "position-stall")) {
                                                listener.activity.restartPlayback("position-stall")
                                            }
                                        } else {
                                            listener.activity.restartPlayback("position-stall")
                                        }
                                        monitor.lastProgressTime = elapsedRealtime
                                    }
                                }
                                // Any ready state ends the current buffering period.
                                monitor.bufferingStartTime = -9223372036854775807L
                            } else if (playbackState == 2 && playWhenReady) {
                                val bufferingStartTime = monitor.bufferingStartTime
                                // The first buffering check only records the start time. A timeout
                                // needs a later check.
                                if (bufferingStartTime == -9223372036854775807L) {
                                    monitor.bufferingStartTime = elapsedRealtime
                                } else if (canRecover && elapsedRealtime - bufferingStartTime > bufferingTimeoutMs) {
                                    if (isLive) {
                                        val activity = listener.activity
                                        if (!activity.recoveryManager().tryRecover(activity, "buffering-timeout")) {
                                            listener.activity.restartPlayback("buffering-timeout")
                                        }
                                    } else {
                                        listener.activity.restartPlayback("buffering-timeout")
                                    }
                                    monitor.bufferingStartTime = elapsedRealtime
                                }
                            } else if (playbackState == 4 && playWhenReady && canRecover && isLive) {
                                val activity = listener.activity
                                if (!activity.recoveryManager().tryRecover(activity, "ended-monitor")) {
                                    listener.activity.restartPlayback("ended-monitor")
                                }
                            }
                        } else {
                            // While playback is paused or suppressed, every baseline moves to now.
                            // Time spent not playing is therefore never counted as a stall or
                            // buffering timeout after resuming.
                            monitor.bufferingStartTime = -9223372036854775807L
                            monitor.lastProgressTime = elapsedRealtime
                            monitor.lastPositionMs = player.getCurrentPosition()
                            monitor.frameStallStartTime = 0L
                            monitor.lastRenderedFrameCount = renderedFrames
                        }
                    } catch (e5: Exception) {
                        Log.w("PlaybackHealthMonitor", "Playback health monitor error", e5)
                    } finally {
                        // Reschedule the next check on every path, including errors.
                        if (monitor.isRunning) {
                            handler.postDelayed(this, intervalMs)
                        }
                    }
                }
            }

            else -> {
                val autoScroller = this.b as ListAutoScroller
                if (autoScroller.isAnimating) {
                    val scroller = autoScroller.scroller
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = now
                        scroller.stopTime = -1L
                        scroller.deltaTime = now
                        scroller.stopValue = 0.5f
                    }

                    // Animation stops once a requested stop (stopTime > 0) has run past its
                    // ramp-down time, or when the scroller reports nothing more to animate.
                    // Otherwise it reposts itself on the next animation frame.
                    if ((scroller.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration) || !autoScroller.shouldAnimate()) {
                        autoScroller.isAnimating = false
                    } else {
                        val needsCancel = autoScroller.needsCancel
                        val target = autoScroller.target
                        if (needsCancel) {
                            autoScroller.needsCancel = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0)
                            target.onTouchEvent(event)
                            event.recycle()
                        }

                        // A delta time of 0 means the ramp was never started. The reset block
                        // above sets it to the current time on the first frame after a reset.
                        if (scroller.deltaTime == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }

                        val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
                        val value = scroller.getValueAt(currentAnimationTimeMillis)
                        val elapsed = currentAnimationTimeMillis - scroller.deltaTime
                        // The timestamp advances before the scroll, so the next frame measures its
                        // elapsed time from this frame rather than from the start.
                        scroller.deltaTime = currentAnimationTimeMillis

                        // The factor 4v − 4v² peaks at 1.0 when the interpolated value is 0.5 and
                        // is 0 at 0 or 1. For example, 16 ms elapsed, value 0.5 and scroll rate 2
                        // give a scroll of 32 px, truncated toward zero.
                        val scrollBy = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.scrollRate).toInt()

                        val listView = autoScroller.listView
                        listView.scrollListBy(scrollBy)
                        target.postOnAnimation(this)
                    }
                }
            }
        }
    }
}
