/*
 * Runs one small UI or background step chosen by taskId, casting target and payload to the types
 * that branch expects, so a mismatched pair throws ClassCastException. The branches cover player
 * focus and release, program and variant lists, PIN dialogs, backup restore and sync on the intro
 * screen, QR errors and a hot-swap probe. Some branches chain by building another
 * DeferredTaskRunnable: PIN success in branch 14 queues branch 11, and backup restore in branch 17
 * hands its result to branch 20 through runOnUiThread. Ids 13, 24 and any value outside 0 to 28
 * match no branch and do nothing.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.listener.ListenerAdapter
import app.util.AppUtils
import app.util.HotSwapProbe
import app.util.ZoneGuard
import com.google.firebase.database.DatabaseError
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import java.util.Random

/**
 * Runs one of several small UI tasks, selected by [taskId], on [target] with [payload].
 */
class DeferredTaskRunnable(
    val target: Any,
    val payload: Any?,
    val taskId: Int,
) : Runnable {

    override fun run() {
        val p = payload
        val obj = target
        val id = taskId
        // Each branch reads payload only through its own cast, and a null payload is accepted only
        // where that cast is nullable, as with the fallback view in branch 1.
        when (id) {
            0 -> {
                val that2 = obj as VideoPlayerActivity
                val adapter2 = that2.relatedContentAdapter
                // Without an adapter the films are dropped and only logged. With one, the current
                // film is passed to updateFilms along with the list.
                if (adapter2 != null) {
                    @Suppress("UNCHECKED_CAST")
                    val movies = p as List<FilmEntity>
                    val film = that2.film
                    adapter2.updateFilms(movies, film, null)
                } else {
                    android.util.Log.e("VideoPlayerActivity", "[RelatedContent] relatedContentAdapter est null lors de la mise à jour des films !")
                }
            }

            1 -> {
                val that2 = obj as VideoPlayerActivity
                // The three ids are tried in order and the first view found wins, so a combined
                // play/pause control is preferred over separate play or pause buttons.
                val playPauseButton = that2.playerView.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_play_pause)
                    ?: that2.playerView.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_play)
                    ?: that2.playerView.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_pause)
                // A button that is found but not visible is not focused. Focus moves on to the
                // time bar, and only when that is absent to the payload view, which may be null
                // and then leaves focus unchanged.
                if (playPauseButton != null && playPauseButton.visibility == android.view.View.VISIBLE) {
                    android.util.Log.d("VideoPlayerActivity", "Focus défini sur le bouton play/pause")
                    playPauseButton.requestFocus()
                } else {
                    val timeBar = that2.playerView.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_progress)
                    if (timeBar != null) {
                        timeBar.requestFocus()
                    } else {
                        val playerViewFallback = p as android.view.View?
                        playerViewFallback?.requestFocus()
                    }
                }
            }

            2 -> {
                // Releases the player; the activity's reference is cleared only if it still points to it.
                val that2 = obj as VideoPlayerActivity
                val localPlayer = p as androidx.media3.exoplayer.ExoPlayer
                // Teardown runs in this order: detach from error recovery, stop playback, clear
                // items, then release. An exception at any step skips the remaining steps and is
                // only logged.
                try {
                    that2.errorRecovery.detach(localPlayer)
                    localPlayer.playWhenReady = false
                    localPlayer.stop()
                    localPlayer.clearMediaItems()
                    localPlayer.release()
                } catch (e: Exception) {
                    android.util.Log.w("VideoPlayerActivity", "Erreur lors de la libération du player", e)
                } finally {
                    // The finally block runs even after a failed release. The identity check keeps
                    // a newer player, assigned to the activity after this one was queued, from
                    // being cleared.
                    if (that2.player === localPlayer) {
                        that2.player = null
                    }
                }
            }

            3 -> {
                var obj3 = obj as VideoPlayerActivity_TV
                run {
                    // Today is computed in the zone ZoneGuard reports for the activity. The
                    // payload is compared with equals, so a payload that is not that exact date
                    // counts as another day.
                    val today = java.time.LocalDate.now(java.time.ZoneId.of(ZoneGuard.systemZone(obj3).id))
                    val isToday = p == today
                    val programRecyclerView = obj3.categoryRecyclerView
                    val channelAdapter3 = obj3.channelAdapter3
                    if (programRecyclerView != null && channelAdapter3 != null) {
                        val layoutManager = programRecyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager?
                        if (layoutManager != null) {
                            var targetPosition = 0
                            // Only today's list restores the adapter's focus position, and a focus
                            // position of -1 falls back to 0. Any other day always starts at
                            // position 0.
                            if (isToday) {
                                val focusPosition = channelAdapter3.focusPosition
                                targetPosition = if (focusPosition != -1) focusPosition else 0
                            }
                            // An out-of-range target is clamped to the last item, e.g. 5 items
                            // with focus position 7 gives 4. With zero items no clamp applies, and
                            // the list itself takes focus instead.
                            if (channelAdapter3.getItemCount() > 0 && targetPosition >= channelAdapter3.getItemCount()) {
                                targetPosition = Math.max(0, channelAdapter3.getItemCount() - 1)
                                androidx.media3.exoplayer.analytics.InlineHelpers.logWarning(targetPosition, "focusProgramListAfterDayChange: Position cible (", ") invalide, ajustée.", "VideoPlayerActivity_TV")
                            }
                            if (channelAdapter3.getItemCount() == 0) {
                                programRecyclerView.requestFocus()
                            } else {
                                // The scroll is requested first. The follow-up, carrying the same
                                // position and layout manager, runs 150 ms later on the main
                                // looper.
                                layoutManager.scrollToPosition(targetPosition)
                                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(androidx.activity.o_2(obj3, targetPosition, layoutManager, 18), 150L)
                            }
                        }
                    }
                }
            }

            4 -> {
                var obj3 = obj as VideoPlayerActivity_TV
                run {
                    @Suppress("UNCHECKED_CAST")
                    val variants = p as List<ChaineTVEntity>
                    // Any failure while inflating, wiring or showing the dialog is swallowed, so
                    // the user simply gets no dialog.
                    try {
                        val dialog = android.app.Dialog(obj3)
                        dialog.setContentView(com.oscar.flix.R.layout.dialog_quality_chooser)
                        dialog.setCancelable(true)
                        val rv = dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(com.oscar.flix.R.id.rvQualityVariants)
                        rv.setLayoutManager(StickyFocusLinearLayoutManager())
                        rv.setAdapter(EpgListener(obj3, variants, dialog, 3))
                        // Preselects the variant whose channelId matches the current channel. With
                        // no current channel or no match, row 0 is used, and when several rows
                        // match the earliest one wins.
                        var selectedIdx = 0
                        val current = obj3.currentChannel
                        if (current != null) {
                            for (i in variants.indices) {
                                if (variants.get(i).channelId == current.channelId) {
                                    selectedIdx = i
                                    break
                                }
                            }
                        }
                        // The scroll to the preselected row is posted to the RecyclerView's queue
                        // rather than run at once, because the adapter has only just been set.
                        rv.post(RecyclerScrollTask(rv, selectedIdx, 5))
                        dialog.show()
                    } catch (ignored: Exception) {
                    }
                }
            }

            5 -> {
                val that2 = obj as VideoPlayerActivity_TV
                val dKey = p as app.remote.FocusTarget
                // The flag is set before the key action is handled, so handleRemoteKeyAction
                // already sees it as true.
                that2.autoFramerateActive = true
                that2.handleRemoteKeyAction(dKey)
            }

            6 -> {
                val that2 = obj as VideoPlayerActivity_TV
                val infoText = that2.infoTitleView
                if (infoText != null) {
                    val text = p as String
                    infoText.text = text
                    // Empty text hides the view instead of showing a blank line. The payload must
                    // be a non-null String, or the cast throws.
                    infoText.visibility = if (android.text.TextUtils.isEmpty(text)) android.view.View.GONE else android.view.View.VISIBLE
                }
            }

            7 -> {
                var obj3 = obj as SelectionAdapter
                run {
                    val recyclerView = p as androidx.recyclerview.widget.RecyclerView
                    // Focus goes only to a row that is currently laid out. If the selected index
                    // is off screen, findViewByPosition returns null and nothing happens.
                    val viewAtIndex = recyclerView.layoutManager?.findViewByPosition(obj3.selectedIndex)
                    viewAtIndex?.requestFocus()
                }
            }

            8 -> {
                var obj3 = obj as SelectionAdapter
                run {
                    val recyclerView = p as androidx.recyclerview.widget.RecyclerView
                    // Identical to branch 7: if the row at selectedIndex is not attached, the
                    // focus request is skipped.
                    val refreshed = recyclerView.layoutManager?.findViewByPosition(obj3.selectedIndex)
                    refreshed?.requestFocus()
                }
            }

            9 -> {
                val that2 = obj as FocusRecyclerRunnable2
                val recyclerView2 = p as androidx.recyclerview.widget.RecyclerView
                // Same pattern, keyed on the runnable's own position. A missing layout manager or
                // an unattached row ends the chain without effect.
                recyclerView2.layoutManager?.findViewByPosition(that2.position)?.requestFocus()
            }

            10 -> {
                val updaterRef = obj as PremiumGateListener
                run {
                    val events = p as ArrayList<*>
                    val isListEmpty = events.isEmpty()
                    val activity = updaterRef.activity
                    // An empty list swaps the history list for the empty view. A non-empty list
                    // shows the list and then lets updateHistoryVisibility adjust it further.
                    if (isListEmpty) {
                        activity.historyRecyclerView?.visibility = android.view.View.GONE
                        activity.emptyHistoryView?.visibility = android.view.View.VISIBLE
                    } else {
                        activity.historyRecyclerView?.visibility = android.view.View.VISIBLE
                        activity.emptyHistoryView?.visibility = android.view.View.GONE
                        activity.updateHistoryVisibility()
                    }
                }
            }

            11 -> {
                val target2 = obj as EditText
                val dialogRef = p as androidx.appcompat.app.AlertDialog
                // The PIN field is cleared before the dialog closes, and dismiss is skipped when
                // the dialog is no longer showing.
                com.bumptech.glide.ParentalPinDialogs.clearPin(target2)
                if (dialogRef.isShowing()) dialogRef.dismiss()
            }

            12 -> {
                val that2 = obj as LinearLayout
                val fallback = p as LinearLayout
                // Focus goes to the target only while it is enabled, otherwise to the fallback
                // layout.
                if (that2.isEnabled) that2.requestFocus() else fallback.requestFocus()
            }

            14 -> {
                val that2 = obj as PinDialogState
                val fragment = that2.activity
                // Once the activity is finishing, a late PIN result changes no views and shows no
                // messages.
                if (!fragment.isFinishing) {
                    val pinResult = p as app.data.PinCheckResult
                    val success = pinResult.valid
                    val input = that2.pinInput as EditText
                    val pinDialog = that2.dialog as androidx.appcompat.app.AlertDialog
                    val confirmButton = that2.confirmButton as android.widget.Button
                    // A valid PIN queues branch 11 through the executor together with the confirm
                    // button. Branch 11 clears the field and closes the dialog.
                    if (success) {
                        val dismissAction = DeferredTaskRunnable(input, pinDialog, 11)
                        (that2.executor as app.feedback.ViewTaskExecutor).execute(dismissAction, confirmButton)
                    } else {
                        // Every failure re-enables the confirm button so the user can retry. The
                        // classified result code then picks the message.
                        confirmButton.isEnabled = true
                        val holder = that2.holder as GroupVisibilityHolder?
                        val resultCode = pinResult.resultCode
                        if (holder != null) {
                            val frag = holder.fragment
                            // classifyResult maps the result code to 1, 2, 3 or anything else.
                            // With a holder, class 1 clears the field, closes this dialog and
                            // opens PIN creation through the holder's fragment. The same class
                            // without a holder only shows a toast.
                            when (app.helpers.StringUtils.classifyResult(resultCode)) {
                                1 -> {
                                    com.bumptech.glide.ParentalPinDialogs.clearPin(input)
                                    if (pinDialog.isShowing()) pinDialog.dismiss()
                                    frag.showPinCreationDialog(PinDialogCallback(frag, 7))
                                }

                                2 -> {
                                    android.widget.Toast.makeText(
                                        frag.requireContext(),
                                        frag.getString(com.oscar.flix.R.string.error_pin_inactive),
                                        android.widget.Toast.LENGTH_LONG
                                    ).show()
                                    confirmButton.isEnabled = true
                                }

                                3 -> {
                                    // Class 3 both marks the input field with the error and toasts
                                    // it. It is the only class that uses the short toast duration.
                                    input.error = frag.getString(com.oscar.flix.R.string.error_pin_incorrect)
                                    android.widget.Toast.makeText(
                                        frag.requireContext(),
                                        frag.getString(com.oscar.flix.R.string.error_pin_incorrect),
                                        android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                    confirmButton.isEnabled = true
                                }

                                else -> {
                                    android.widget.Toast.makeText(
                                        frag.requireContext(),
                                        frag.getString(com.oscar.flix.R.string.error_pin_generic),
                                        android.widget.Toast.LENGTH_LONG
                                    ).show()
                                    confirmButton.isEnabled = true
                                }
                            }
                        } else {
                            // Without a holder, messages are toasted with the activity as context,
                            // and only class 3 also sets the field error.
                            when (app.helpers.StringUtils.classifyResult(resultCode)) {
                                1 -> android.widget.Toast.makeText(
                                    fragment,
                                    fragment.getString(com.oscar.flix.R.string.error_pin_not_configured),
                                    android.widget.Toast.LENGTH_LONG
                                ).show()

                                2 -> android.widget.Toast.makeText(
                                    fragment,
                                    fragment.getString(com.oscar.flix.R.string.error_pin_inactive),
                                    android.widget.Toast.LENGTH_LONG
                                ).show()

                                3 -> {
                                    input.error = fragment.getString(com.oscar.flix.R.string.error_pin_incorrect)
                                    android.widget.Toast.makeText(
                                        fragment,
                                        fragment.getString(com.oscar.flix.R.string.error_pin_incorrect),
                                        android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                }

                                else -> android.widget.Toast.makeText(
                                    fragment,
                                    fragment.getString(com.oscar.flix.R.string.error_pin_generic),
                                    android.widget.Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }

            15 -> {
                var errorRef = p as Exception
                var that2 = obj as androidx.fragment.app.g_2
                errorRef.message
                that2.c(false)
            }

            16 -> {
                var that2 = obj as androidx.core.content.res.ResourcesCompat.FontCallback
                that2.onFontRetrieved(p as Typeface)
            }

            17 -> {
                val g = obj as AppIntroActivity
                var uri = p as android.net.Uri
                var that2 = g
                try {
                    val context = that2.applicationContext
                    // The restore runs on the thread that runs this task. Its result, or its
                    // failure, is then sent to the UI thread, and success continues in branch 20
                    // of this class.
                    val restoredMessage = AppUtils.restoreBackup(context, uri)
                    that2.runOnUiThread(DeferredTaskRunnable(that2, restoredMessage, 20))
                } catch (e: Exception) {
                    android.util.Log.e("AppIntroActivity", "Backup restore failed", e)
                    that2.runOnUiThread(app.playlist.RestoreFailureRunnable(that2, 4))
                }
            }

            18 -> {
                val that2 = obj as AppIntroActivity
                val shortUrlError = p as Throwable
                android.util.Log.e("AppIntroActivity", "[PROCESS URL] Short URL resolution failed", shortUrlError)
                // The same string resource serves both as the logged event detail and as the
                // visible error text.
                that2.eventLogger.logEvent("url", "short_url_resolution_failed", that2.getString(com.oscar.flix.R.string.error_short_url_resolution_failed))
                that2.showError(that2.getString(com.oscar.flix.R.string.error_short_url_resolution_failed), true)
            }

            19 -> {
                val that2 = obj as AppIntroActivity
                var e = p as Exception
                android.util.Log.w("AppIntroActivity", "[CLOUD SYNC] import failed", e)
                // The status view on the connection fragment is updated only if that fragment
                // exists. The toast is shown either way.
                val statusCallback = that2.connectionFragment
                statusCallback?.showStatus(that2.getString(com.oscar.flix.R.string.cloud_sync_error_generic), false)
                android.widget.Toast.makeText(that2, com.oscar.flix.R.string.cloud_sync_error_generic, android.widget.Toast.LENGTH_SHORT).show()
            }

            20 -> {
                var ic = obj as AppIntroActivity
                run {
                    run {
                        // Reuses the activity's session manager, or creates one and stores it
                        // back, so later calls share the same instance.
                        val manager = ic.sessionManager ?: app.session.SessionManager2.create(ic.applicationContext).also { ic.sessionManager = it }
                        val existingRangeStart = manager.getRangeStart()
                        val existingRangeEnd = manager.getRangeEnd()
                        val result = p as app.common.RestoreResult
                        // -1 marks an unset bound. The stored range is replaced only when either
                        // stored bound is unset and both restored bounds are set. For example, a
                        // stored start of -1 with restored bounds 100 to 200 becomes 100 to 200,
                        // while a fully set stored range is never overwritten.
                        if (existingRangeStart == -1L || existingRangeEnd == -1L) {
                            if (result.rangeStart != -1L && result.rangeEnd != -1L) {
                                manager.setRange(result.rangeStart, result.rangeEnd)
                            }
                        }
                        // The progress text receives the table count and 0 as its format
                        // arguments.
                        ic.showProgress(ic.getString(com.oscar.flix.R.string.restore_progress_tables, result.tableCount, 0))
                        ic.clearState()
                        android.widget.Toast.makeText(ic, com.oscar.flix.R.string.restore_success_simple, android.widget.Toast.LENGTH_LONG).show()
                        // CLEAR_TASK combined with NEW_TASK starts SplashActivity in a fresh task,
                        // and finishAffinity closes this activity's stack, so the app restarts on
                        // the restored data.
                        val restartIntent = android.content.Intent(ic, SplashActivity::class.java).apply {
                            addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ic.startActivity(restartIntent)
                        ic.finishAffinity()
                    }
                }
            }

            21 -> {
                val taskParams = p as app.playlist.M3UTaskParams
                val obj3 = obj as AppIntroActivity
                run {
                    run {
                        try {
                            // prepareSync runs before a new LoadM3UTask replaces any previous
                            // loadTask. The source URL is recorded before execute receives the
                            // full parameters, and a failure at any step is logged and toasted.
                            obj3.prepareSync()
                            obj3.loadTask = app.playlist.LoadM3UTask(obj3)
                            val url = taskParams.url
                            obj3.setSourceUrl(url)
                            obj3.loadTask!!.execute(taskParams)
                        } catch (ex: Exception) {
                            android.util.Log.e("AppIntroActivity", "[CLOUD SYNC] ERROR executing LoadM3UTask", ex)
                            android.widget.Toast.makeText(obj3, com.oscar.flix.R.string.cloud_sync_error_generic, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            22 -> {
                var obj21 = obj as AppIntroActivity
                run {
                    run {
                        val dialog = p as androidx.appcompat.app.AlertDialog
                        // If the dialog has already been closed, finishIntro is not called from
                        // here.
                        if (dialog.isShowing) {
                            android.util.Log.d("AppIntroActivity", "Auto-closing dialog after 3 seconds")
                            dialog.dismiss()
                            obj21.finishIntro()
                        }
                    }
                }
            }

            23 -> {
                var task = obj as app.playlist.LoadM3UTask
                // The playlist is read from the DAO on the thread running this task. Only the
                // hand-off to DispatchTask, together with the Boolean payload, goes to the UI
                // thread.
                val playlistRef = task.database.playlistDao().getPlaylistById(task.playlistId)
                val runnableBlock = DispatchTask(task, playlistRef, p as Boolean, 26)
                task.activity.runOnUiThread(runnableBlock)
            }

            25 -> {
                // Both QR error branches reach the fragment through the ListenerAdapter's target.
                val parent = (obj as ListenerAdapter).target as ConnectionMenuSlideFragment
                parent.statusView?.setText(com.oscar.flix.R.string.qr_status_error)
                parent.introActivity?.let { activity ->
                    val dbError = p as DatabaseError
                    var msg = parent.getString(com.oscar.flix.R.string.toast_erreur_de_connexion_a_la_base_de_donnees, dbError.getMessage())
                    // After three or more retries the count is appended; e.g. retryCount 3 adds
                    // "(Tentatives épuisées: 3/3)". The message is shown only if introActivity is
                    // non-null.
                    if (parent.retryCount >= 3) {
                        msg = msg + " (Tentatives épuisées: " + parent.retryCount + "/3)"
                    }
                    activity.showMessage(msg)
                }
            }

            26 -> {
                val ph = (obj as ListenerAdapter).target as ConnectionMenuSlideFragment
                val e2 = p as Exception
                val parent2 = ph
                // The exception message is shown as is, and no message appears when introActivity
                // is null.
                parent2.introActivity?.showMessage("Error processing QR code data: " + e2.message)
            }

            27 -> {
                val signature = obj as String
                // Here the target is the device signature and the payload is a Context. The probe
                // result is stored in HotSwapProbe's fields first, then persisted in private
                // preferences (mode 0) with schema version 1, next to the same signature and flag.
                val hotSwap = HotSwapProbe.probeHotSwap()
                HotSwapProbe.deviceSignature = signature
                HotSwapProbe.supportsSwap = hotSwap
                val pCtx = p as Context
                pCtx.getSharedPreferences("output_surface_hot_swap_probe", 0)
                    .edit()
                    .putString("device_signature", signature)
                    .putInt("schema_version", 1)
                    .putBoolean("supports_swap", hotSwap)
                    .apply()
                android.util.Log.i("HotSwapProbe", "Hot-swap probe finished: ${if (hotSwap) "supported" else "unsupported"} for $signature")
                // The initialized flag is reset to false only after the fields are set and the
                // preferences write has been queued with apply.
                HotSwapProbe.initialized.set(false)
            }

            28 -> {
                val that2 = obj as FocusFirstItemState
                val recyclerViewRef = p as RecyclerView
                // Any exception, including a failed cast of items to ArrayList, is swallowed.
                try {
                    // An empty item list leaves focus alone. When the first row's view holder
                    // exists it is focused directly; otherwise the list scrolls to position 0 and
                    // a RequestFocusRunnable is posted to run after that scroll request.
                    if ((that2.items as ArrayList<*>).size > 0) {
                        val vh = recyclerViewRef.findViewHolderForAdapterPosition(0)
                        if (vh != null) {
                            vh.itemView.requestFocus()
                        } else {
                            recyclerViewRef.scrollToPosition(0)
                            recyclerViewRef.post(RequestFocusRunnable(recyclerViewRef, 12))
                        }
                    }
                } catch (e: Exception) {
                }
            }

        }
    }
}
