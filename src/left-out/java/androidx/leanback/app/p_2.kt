// Library cases taken out of androidx/leanback/app/p_2.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 39-42 ---
import drag.DragHelper
import drawer.DrawerParams
import drawer.PeekCallback
import invalidation.TableChangeTracker
// --- first commit, lines 48-50 ---
import media.ConnectionRemoval
import menus.BatchedMenu
import picker.ColumnRange
// --- first commit, lines 52-57 ---
import query.SqlQuery
import refs.QueuedReference
import sheet.SettleTracker
import tasks.TaskScheduler
import toolbar.ToolbarMenuHost
import views.StateAwareView
// --- first commit, lines 79-107 ---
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

// --- first commit, lines 112-239 ---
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

// --- first commit, lines 265-274 ---
            }

            10 -> {
                (this.b as MotionLayout).I.a()
            }

            11 -> {
                val removal = this.b as ConnectionRemoval
                // Connections are keyed by the messenger's binder, so removal uses the same key.
                removal.service.connections.remove((removal.callbacks.messenger as Messenger).binder)
// --- first commit, lines 405-611 ---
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
// --- first commit, lines 757-806 ---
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
// --- first commit, lines 810-812 ---
        }
    }
}
