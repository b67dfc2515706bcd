/*
 * Runs one of several deferred UI or playback tasks, picked by an integer code and applied to a
 * target object given at construction. The target is cast to a type that depends on the code, so a
 * mismatched code and target throws ClassCastException when the task runs. Several branches post
 * this same instance again on a handler owned by the target (the guide time indicator, the
 * progress adapter, the program guide refresh and the playback health monitor), which makes each
 * one a repeating loop. The auto-scroll branch does not post itself again; it posts other actions
 * for its pauses at the top and bottom.
 */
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
import androidx.leanback.widget.picker.DatePicker
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.Worker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.oscar.flix.R
import com.albevo.wave_iptv.EPGGuideActivity
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.ProgramGuideItemView
import com.albevo.wave_iptv.SynopsisAutoScrollView
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity
import app.ui.DispatchRunnable as PostedAction
import common.PostedScrollAction
import common.ProgressItemAdapter
import date.CalendarDay
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import playback.PlaybackHealthMonitor

/**
 * Runnable that performs one of several deferred actions; [a] selects the action and [b] holds its target.
 */
class p_2 : Runnable {

    /**
     * Action code, set once in the constructor and read on every run.
     */
    @JvmField
    val a: Int

    /**
     * Target object; run() casts it to the type that the code in a requires.
     */
    @JvmField
    val b: Any

    /**
     * The parameter order (target, type) is the reverse of the field order: type goes into a and
     * target into b.
     */
    constructor(target: Any, type: Int) {
        this.a = type
        this.b = target
    }

    override fun run() {
        // a selects the action; a value not listed does nothing.
        when (this.a) {
            // Code 9 moves focus to the first usable control on the subscription screen; it runs
            // once and does not post itself again.
            9 -> {
                val activity = this.b as SubscriptionActivity
                // While the activity is loading or processing, nothing is focused, and this
                // attempt is not retried.
                if (!activity.loading && !activity.processing) {
                    var view: View? = null
                    val primary = activity.redeemCodeInput
                    // Focus candidates are tried in order: the code field, the redeem button,
                    // then the revoke button. Each must be shown and enabled.
                    if (primary != null && primary.isShown && primary.isEnabled) {
                        view = primary
                    } else {
                        val secondary = activity.redeemButton
                        if (secondary != null && secondary.isShown && secondary.isEnabled) {
                            view = secondary
                        } else {
                            val fallback = activity.revokeDeviceButton
                            if (fallback != null && fallback.isShown && fallback.isEnabled) {
                                view = fallback
                            }
                        }
                    }
                    // Candidates were already checked for isShown and isEnabled; this adds
                    // isFocusable and skips the request when the view already has focus.
                    if (view != null && view.isShown && view.isFocusable && view.isEnabled && !view.hasFocus()) {
                        view.requestFocus()
                    }
                }
            }

            // Code 12 shifts the current-time indicator right by 7 each minute, so after 60 runs
            // its left margin has grown by 420.
            12 -> {
                val activity = this.b as EPGGuideActivity
                val indicator = activity.findViewById<View>(R.id.currentTimeIndicator)
                if (indicator != null) {
                    // The cast assumes the indicator sits in a RelativeLayout; any other parent's
                    // params would throw here. Reassigning layoutParams makes the margin change
                    // take effect.
                    val layoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.leftMargin += 7
                    indicator.layoutParams = layoutParams
                }
                // The next run is posted even when the indicator is not found, so the minute loop
                // keeps going.
                activity.indicatorHandler.postDelayed(this, TimeUnit.MINUTES.toMillis(1L))
            }

            // Code 13 is a single focus request on the target view, with no rescheduling.
            13 -> {
                (this.b as View).requestFocus()
            }

            // Code 14 rebinds the current item every 30 seconds with a payload, so the adapter can
            // do a partial bind instead of a full one.
            14 -> {
                val adapter = this.b as ProgressItemAdapter
                val position = adapter.findCurrentPosition()
                // -1 means no current item. The notify is skipped, but the 30-second repost below
                // still happens.
                if (position != -1) {
                    adapter.notifyItemChanged(position, "PROGRESS_CHANGED")
                }
                adapter.handler.postDelayed(this, 30000L)
            }

            15 -> {
                // One timestamp is taken so that the fragment and every visible item are updated
                // against the same moment.
                val currentTimeMillis = System.currentTimeMillis()
                val fragment = this.b as ProgramGuideFragment<*>
                fragment.updateCurrentTime(currentTimeMillis)
                // Only views that are currently attached to the grid and to each row are walked.
                // Items scrolled off screen are not updated here.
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

                // Day-change check. The first run only records today, with no reload.
                val today = CalendarDay.today()
                if (fragment.currentDay == null) {
                    fragment.currentDay = today
                } else if (fragment.currentDay != today) {
                    val message = "\ud83c\udf05 CHANGEMENT DE JOUR D\u00c9TECT\u00c9 : " + fragment.currentDay + " \u2192 " + today
                    val tag = ProgramGuideFragment.TAG
                    Log.i(tag, message)
                    fragment.currentDay = today

                    // The guide reloads by itself only when the user is looking at the day that
                    // has just ended. For example, if the day rolls from the 10th to the 11th and
                    // the 10th is displayed, the 11th is loaded; if the 12th is displayed, the
                    // change is only logged.
                    val yesterday = today.plusDays(-1L)
                    if (fragment.displayedDay == yesterday) {
                        Log.i(tag, "\ud83d\udd04 Mise \u00e0 jour automatique du guide TV : hier \u2192 aujourd'hui")
                        fragment.loadDay(today)
                    } else {
                        Log.d(tag, "\ud83d\udcc5 Jour chang\u00e9 mais utilisateur consulte " + fragment.displayedDay + ", pas de mise \u00e0 jour automatique")
                    }
                }
                // The current-program refresh and the repost after REFRESH_INTERVAL_MS happen on
                // every run, whether or not the day changed.
                fragment.refreshCurrentPrograms()
                val handler = fragment.refreshHandler
                handler.postDelayed(this, ProgramGuideFragment.REFRESH_INTERVAL_MS)
            }

            // Code 16 is one step of the synopsis auto-scroll.
            16 -> {
                val scrollView = this.b as SynopsisAutoScrollView
                // When the view is not scrolling or the user has paused it, the branch returns
                // without posting anything, so the loop stops until something else starts it
                // again.
                if (!scrollView.isScrolling || scrollView.userPaused) {
                    Log.d("SynopsisAutoScrollView", "ScrollRunnable: Arr\u00eat\u00e9 (isScrolling=${scrollView.isScrolling}, userPaused=${scrollView.userPaused})")
                } else if (scrollView.isPausedInternally) {
                    Log.d("SynopsisAutoScrollView", "scrollRunnable : en pause interne, attente")
                } else {
                    val childAt = scrollView.getChildAt(0)
                    if (childAt != null) {
                        // Overflow is the child's height minus the view's height, plus the top and
                        // bottom padding. For example, 900 - 600 + 10 + 10 = 320. It stays 0
                        // unless the child is a TextView.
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
                        // Bottom reached: the view enters an internal pause, and after
                        // bottomPauseMs an action with code 12 is posted. Requiring maxScrollY > 0
                        // keeps content that cannot scroll from counting as being at the bottom.
                        if (scrollY >= maxScrollY && maxScrollY > 0) {
                            Log.d("SynopsisAutoScrollView", "ScrollRunnable: Bas atteint. Pause avant de remonter (scroll \u00e0 0).")
                            scrollView.isPausedInternally = true
                            scrollView.handler.postDelayed(PostedAction(this, 12), scrollView.bottomPauseMs)
                        } else if (scrollY == 0 && scrollView.scroller.isFinished()) {
                            Log.d("SynopsisAutoScrollView", "ScrollRunnable: Haut atteint/Initial. Pause avant de descendre.")
                            scrollView.isPausedInternally = true
                            scrollView.handler.postDelayed(PostedScrollAction(maxScrollY, scrollY, 2, this), scrollView.topPauseMs)
                        } else if (scrollView.scroller.isFinished() && SynopsisAutoScrollView.canScroll(scrollView)) {
                            val distance = maxScrollY - scrollY
                            if (distance > 0) {
                                // Duration is distance * 1000 / scrollSpeed milliseconds, with a
                                // floor of 1000. A distance of 300 at speed 50 gives 6000 ms; a
                                // distance of 30 gives 600, which is raised to 1000.
                                val duration = Math.max(1000, (distance * 1000) / scrollView.scrollSpeed)
                                scrollView.scroller.startScroll(0, scrollY, 0, distance, duration)
                                // Asks for a redraw on the next animation frame after the scroller
                                // starts.
                                scrollView.postInvalidateOnAnimation()
                            } else {
                                // When there is no distance left to cover, restartRunnable is
                                // posted instead of a scroll.
                                scrollView.handler.post(scrollView.restartRunnable)
                            }
                        }
                    }
                }
            }

            // Code 28 is one playback health check.
            28 -> {
                val monitor = this.b as PlaybackHealthMonitor
                // When the monitor is not running, nothing is done and nothing is posted, which
                // ends the loop.
                if (monitor.isRunning) {
                    val listener = monitor.callback
                    val player: ExoPlayer? = listener.activity.player
                    val intervalMs = monitor.intervalMs
                    val handler: Handler = monitor.handler
                    // With no player yet, the check is skipped but polling continues at the same
                    // interval.
                    if (player == null) {
                        if (monitor.isRunning) {
                            handler.postDelayed(this, intervalMs)
                        }
                        return
                    }
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    try {
                        val playbackState = player.getPlaybackState()
                        val playWhenReady = player.getPlayWhenReady()
                        val canRecover = listener.canRecover()

                        val playbackSuppressionReason = player.getPlaybackSuppressionReason()
                        // True when the player reports any suppression reason other than 0; such
                        // playback is handled below like a paused player.
                        val hasSuppressionReason = (if (playbackSuppressionReason != 0) 1 else 0) != 0

                        val isLive = listener.activity.isLive
                        // Live streams use their own thresholds for stalls and buffering.
                        val stallThresholdMs = if (isLive) monitor.liveStallThresholdMs else monitor.stallThresholdMs
                        val bufferingTimeoutMs = if (isLive) monitor.liveBufferingTimeoutMs else monitor.bufferingTimeoutMs

                        val videoDecoderCounters: DecoderCounters? = player.getVideoDecoderCounters()
                        videoDecoderCounters?.ensureUpdated()
                        // Without decoder counters this is -1, which turns off frame-stall
                        // tracking, since that branch needs renderedFrames >= 0.
                        val renderedFrames: Long = videoDecoderCounters?.renderedOutputBufferCount?.toLong() ?: -1L

                        if (playWhenReady && !hasSuppressionReason) {
                            // State 3 is ExoPlayer's STATE_READY.
                            if (playbackState == 3) {
                                val currentPosition = player.getCurrentPosition()
                                val bufferedPosition = player.getBufferedPosition()
                                // An unset buffered position counts as nothing buffered ahead.
                                val bufferedAhead = if (bufferedPosition == -9223372036854775807L) 0L else bufferedPosition - currentPosition
                                val lastPosition = monitor.lastPositionMs
                                // Progress counts only when nothing has been recorded yet, or when
                                // the position moved more than 500 ms past the last recorded one.
                                // From 10000, a position of 10400 is not progress, but 10600 is.
                                if (lastPosition == -9223372036854775807L || currentPosition > lastPosition + 500) {
                                    monitor.lastPositionMs = currentPosition
                                    monitor.lastProgressTime = elapsedRealtime
                                    // This checks for frames stalling while the position still
                                    // advances. The first run without new frames starts a timer;
                                    // once it exceeds frameStallThresholdMs and the nudge cooldown
                                    // has passed, the surface is nudged.
                                    if (renderedFrames > monitor.lastRenderedFrameCount) {
                                        monitor.lastRenderedFrameCount = renderedFrames
                                        monitor.frameStallStartTime = 0L
                                    } else if (renderedFrames >= 0) {
                                        val frameStallStartTime = monitor.frameStallStartTime
                                        if (frameStallStartTime == 0L) {
                                            monitor.frameStallStartTime = elapsedRealtime
                                        } else {
                                            if (elapsedRealtime - frameStallStartTime > monitor.frameStallThresholdMs && (elapsedRealtime - monitor.lastNudgeTime) > monitor.nudgeCooldownMs) {
                                                if (listener.activity.nudgeVideoSurface()) {
                                                    Log.w("PlaybackHealthMonitor", "Playback health: nudge surface/video renderer after stall")
                                                } else {
                                                    Log.w("PlaybackHealthMonitor", "Playback health: nudge skipped (no surface/player)")
                                                }
                                                // After a nudge the stall timer, the nudge time and
                                                // the frame baseline are reset, so a second nudge
                                                // has to wait out both the threshold and the
                                                // cooldown again.
                                                monitor.lastNudgeTime = elapsedRealtime
                                                monitor.frameStallStartTime = elapsedRealtime
                                                monitor.lastRenderedFrameCount = renderedFrames
                                            }
                                        }
                                    }
                                } else if (bufferedAhead > 1500L) {
                                    // If the position is stuck but more than 1500 ms is buffered
                                    // ahead, this counts as progress, so no stall recovery is
                                    // triggered.
                                    monitor.lastProgressTime = elapsedRealtime
                                } else if (!canRecover) {
                                } else {
                                    // A stall is no progress for longer than stallThresholdMs.
                                    // Live streams try the recovery manager first and fall back to
                                    // a restart; other content restarts directly. Resetting
                                    // lastProgressTime stops the recovery from firing again on the
                                    // very next run.
                                    val lastProgressTime = monitor.lastProgressTime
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
                                // Any ready run clears the buffering timer, so buffering time is
                                // only measured across consecutive buffering runs.
                                monitor.bufferingStartTime = -9223372036854775807L
                            } else if (playbackState == 2 && playWhenReady) {
                                val bufferingStartTime = monitor.bufferingStartTime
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
                            // While the player is paused or suppressed, all stall trackers are
                            // reset to the present, so resuming does not trigger an immediate
                            // stall or buffering recovery.
                            monitor.bufferingStartTime = -9223372036854775807L
                            monitor.lastProgressTime = elapsedRealtime
                            monitor.lastPositionMs = player.getCurrentPosition()
                            monitor.frameStallStartTime = 0L
                            monitor.lastRenderedFrameCount = renderedFrames
                        }
                    } catch (e5: Exception) {
                        // Errors from player or recovery calls are logged and swallowed. The
                        // finally block still posts the next check.
                        Log.w("PlaybackHealthMonitor", "Playback health monitor error", e5)
                    } finally {
                        // Reschedule the next check on every path, including errors.
                        if (monitor.isRunning) {
                            handler.postDelayed(this, intervalMs)
                        }
                    }
                }
            }

        }
    }
}
