/*
 * Adapts one delegate object and an integer tag to several callback interfaces: Play Services task
 * listeners, the media3 Consumer, the activity-result callback and the RxJava consumer. One class
 * can therefore be registered wherever any of these callbacks is expected. Each callback switches
 * on the tag, casts the delegate to the receiver that tag expects, and runs the matching work.
 * That work includes forwarding cues or EPG results, closing the profile-creation flow, refreshing
 * the playlist screen, starting a restore from a picked file, routing login completion, and
 * finishing a billing revocation. The delegate and tag are fixed at construction, and a tag paired
 * with an unexpected delegate or result type fails with ClassCastException.
 */
package app.listeners

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast

import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.oscar.flix.R
import com.albevo.wave_iptv.AddEditProfileActivity
import com.albevo.wave_iptv.LoginActivity
import com.albevo.wave_iptv.M3ULoadingActivity
import com.albevo.wave_iptv.PlaylistManagementActivity
import com.albevo.wave_iptv.PreferencesFragment

import app.ui.EpgSourceFunction
import app.ui.SearchResultsAdapter
import app.ui.EpgFragmentCallback
import app.ui.UiTaskRunner
import app.ui.EpgEventHandler
import app.listeners.TaggedRunnable

import billing.BillingCallback

import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder

import io.reactivex.rxjava3.functions.Consumer as DataConsumer

import logging.LogHelper

import app.session.SessionManager2
import app.billing.BillingManager

import androidx.activity.result.ActivityResult as ActivityOutcome
import androidx.activity.result.ActivityResultCallback as ResultCallback

import subtitles.CuesHandler

import tasks.ViewModelTask as ProfileTask


/**
 * مُوزِّع يستدعي الأساليب المناسبة على المندوب بناءً على العلامة (tag).
 */
class TaggedDispatcher(@JvmField val delegate: Any, @JvmField val tag: Int) :
    OnSuccessListener<Any?>,
    Consumer<Any>,
    OnCompleteListener<Any?>,
    ResultCallback<Any?>,
    DataConsumer<Any> {

    /**
     * Each override picks the delegate's type from `tag`. A tag paired with the wrong delegate
     * fails with ClassCastException at the cast. Here tags 11, 24 and 25 forward the result.
     * Any other tag expects a SearchResultsAdapter and only shows the search-error toast, ignoring
     * the result.
     */
    override fun accept(result: Any) {
        when (tag) {
            // The result must be a CuesWithTiming as well as the delegate being a CuesHandler;
            // either wrong type throws at its cast.
            11 -> (delegate as CuesHandler).handleCues(result as CuesWithTiming)
            24 -> (delegate as EpgFragmentCallback).invoke(result)
            25 -> (delegate as EpgEventHandler).invoke(result)
            else -> {
                // The adapter's own context supplies both the toast's context and its localized
                // string.
                val context = (delegate as SearchResultsAdapter).context
                Toast.makeText(
                    context,
                    context.getString(R.string.toast_erreur_lors_de_la_recherche_de_la_chaine),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Ignores the tag and always forwards to an EpgSourceFunction delegate, returning whatever it
     * returns. It is not an override, so callers reach it only by calling it directly.
     */
    fun apply_2(result: Any?): Any? {
        return (delegate as EpgSourceFunction).invoke(result)
    }

    /**
     * Tag 21 closes the add-profile screen after the playlist-loading screen returns, and tag 28
     * refreshes the playlist screen. Every other tag treats the result as a nullable Uri chosen
     * for a restore.
     */
    override fun onActivityResult(result: Any?) {
        when (tag) {
            21 -> {
                val activityResult = result as ActivityOutcome
                val activity = delegate as AddEditProfileActivity
                // Logs the localized prefix followed by the returned result code.
                LogHelper.logWithCode(
                    StringBuilder(activity.getString(R.string.log_retour_de_m3uloadingactivity_avec_code) + " "),
                    activityResult.resultCode,
                    "AddEditProfileAct"
                )
                val resultCode = activityResult.resultCode
                val resultData = activityResult.data
                // These keep their "nothing returned" values unless the result is RESULT_OK with a
                // non-null intent. For example, RESULT_OK with an intent lacking "new_playlist_id"
                // leaves playlistId at -1.
                var data: Intent? = null
                var playlistId = -1L
                var playlistName: String? = null
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    data = resultData
                    playlistId = resultData.getLongExtra("new_playlist_id", -1L)
                    playlistName = resultData.getStringExtra("new_playlist_name")
                    Log.d(
                        "AddEditProfileAct",
                        "R\u00e9sultat OK initial: playlistId=" + playlistId + ", playlistName=" + playlistName
                    )
                }
                // A pendingProfileId other than -1 means a profile was just created and is waiting
                // for its playlist. With -1, nothing is pending and the screen only passes the
                // result code on and closes.
                if (activity.pendingProfileId != -1L) {
                    // Because data is assigned only when the result is RESULT_OK with an intent,
                    // data != null already implies RESULT_OK here.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        if (playlistId != -1L) {
                            // The new profile and playlist are made the active session before the
                            // screen finishes, so the next screen sees them.
                            SessionManager2.getInstance(activity)
                                .setActiveSession(activity.pendingProfileId, playlistId)
                            // A null text yields an empty name in the toast rather than the string
                            // "null".
                            val profileName = if (activity.nameInput.text != null) {
                                activity.nameInput.text.toString()
                            } else {
                                ""
                            }
                            Toast.makeText(
                                activity,
                                if (playlistName != null && playlistName.isNotEmpty()) {
                                    activity.getString(
                                        R.string.toast_profile_and_playlist_created_success,
                                        profileName,
                                        playlistName
                                    )
                                } else {
                                    activity.getString(R.string.toast_profile_created_success, profileName)
                                },
                                Toast.LENGTH_LONG
                            ).show()
                            Log.i(
                                "AddEditProfileAct",
                                "Ajout Profil+Playlist termin\u00e9. Session MAJ. Fermeture AddEditProfileActivity."
                            )
                            // Cleanup runs before setResult and finish, so the result is set on a
                            // screen that has already released its resources.
                            activity.cleanup()
                            activity.setResult(Activity.RESULT_OK)
                            activity.finish()
                        } else {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.toast_profile_created_playlist_failed),
                                Toast.LENGTH_LONG
                            ).show()
                            // Queues a ProfileTask for the pending profile with argument 1 on the
                            // view model's executor, then closes the screen with RESULT_CANCELED.
                            val viewModel = activity.viewModel
                            val profileId = activity.pendingProfileId
                            viewModel.executor.execute(ProfileTask(viewModel, profileId, 1))
                            activity.cleanup()
                            activity.setResult(Activity.RESULT_CANCELED)
                            activity.finish()
                        }
                    } else {
                        // A cancelled result or a missing intent is handled like the
                        // missing-playlist case: the same ProfileTask is queued and
                        // RESULT_CANCELED is returned, only with a different toast.
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.toast_playlist_add_cancelled),
                            Toast.LENGTH_LONG
                        ).show()
                        val viewModel = activity.viewModel
                        val profileId = activity.pendingProfileId
                        viewModel.executor.execute(ProfileTask(viewModel, profileId, 1))
                        activity.cleanup()
                        activity.setResult(Activity.RESULT_CANCELED)
                        activity.finish()
                    }
                    // finish() does not stop this method, so the pending id is still cleared
                    // afterwards and a later result cannot reuse it.
                    activity.pendingProfileId = -1L
                } else {
                    // With no pending profile, only RESULT_OK is passed through unchanged; any
                    // other code, including custom ones, becomes RESULT_CANCELED.
                    if (resultCode == Activity.RESULT_OK) {
                        activity.setResult(Activity.RESULT_OK)
                    } else {
                        activity.setResult(Activity.RESULT_CANCELED)
                    }
                    activity.cleanup()
                    activity.finish()
                }
            }
            28 -> {
                val activityResult = result as ActivityOutcome
                val activity = delegate as PlaylistManagementActivity
                LogHelper.logWithCode(
                    StringBuilder("Retour d'activit\u00e9 avec resultCode: "),
                    activityResult.resultCode,
                    "PlaylistMgmtAct"
                )
                // Both branches refresh the controller, post a TaggedRunnable and reload the
                // playlists without the flag. They differ only in the runnable's tag (4 here, 0 on
                // failure) and in the log text.
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    val data = activityResult.data
                    // The extras are read only for logging; the refresh below does not depend on
                    // them.
                    if (data != null && data.hasExtra("new_playlist_id")) {
                        Log.d(
                            "PlaylistMgmtAct",
                            "Nouvelle playlist ajout\u00e9e: ID=" + data.getLongExtra("new_playlist_id", -1L) +
                                ", Name=" + data.getStringExtra("new_playlist_name")
                        )
                    }
                    Log.d(
                        "PlaylistMgmtAct",
                        "Retour d'une activit\u00e9 Playlist (Ajout/Modif) avec succ\u00e8s. Rafra\u00eechissement de la liste."
                    )
                    activity.playlistController.refresh()
                    // Posting defers the runnable to the list view's message queue, so it runs
                    // after the current callback returns.
                    activity.listView.post(TaggedRunnable(activity, 4))
                    activity.loadPlaylists(false)
                } else {
                    Log.d(
                        "PlaylistMgmtAct",
                        "Retour d'une activit\u00e9 Playlist (Ajout/Modif) sans succ\u00e8s ou annul\u00e9."
                    )
                    activity.playlistController.refresh()
                    activity.listView.post(TaggedRunnable(activity, 0))
                    activity.loadPlaylists(false)
                }
            }
            else -> {
                // A null Uri means no file was picked, which the final branch handles.
                val uri = result as Uri?
                val prefsFrag = delegate as PreferencesFragment

                if (uri != null) {
                    // Asks to keep read and write access to the document beyond this session. Any
                    // exception is ignored, and the restore below is queued either way.
                    try {
                        prefsFrag.requireContext()
                            .contentResolver
                            .takePersistableUriPermission(
                                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            )
                    } catch (_: Exception) {
                        // ignore
                    }

                    // The progress dialog is shown only while the fragment is attached and no
                    // dialog is already showing, which avoids stacking a second one. The restore
                    // task is still queued when the fragment is detached.
                    if (prefsFrag.isAdded) {
                        val dlg = prefsFrag.dialog
                        if (dlg == null || !dlg.isShowing) {
                            // setPadding takes pixels, so this adds 32 px on each side whatever
                            // the screen density.
                            val progressBar = ProgressBar(prefsFrag.requireContext()).apply {
                                isIndeterminate = true
                                setPadding(32, 32, 32, 32)
                            }
                            val builder = AlertDialogBuilder(prefsFrag.requireContext(), R.style.AlertDialogTheme)
                            builder.setMessage(R.string.restore_loading_message)
                            // The dialog is stored on the fragment so the no-file branch, or code
                            // elsewhere, can dismiss it later.
                            prefsFrag.dialog = builder
                                .setView(progressBar)
                                .setCancelable(false)
                                .create()
                                .also { it.show() }
                        }
                    }

                    // Hands the Uri to a UiTaskRunner with tag 12 on the fragment's background
                    // executor instead of running the restore in this callback.
                    prefsFrag.backgroundExecutor.execute(UiTaskRunner(prefsFrag, uri, 12))
                } else {
                    // لم يُحدَّد أي ملف، لذا نزيل مؤشر التحميل.
                    val dialog = prefsFrag.dialog
                    // Dismisses only a dialog that is actually showing, so a missing or already
                    // closed dialog is left alone.
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * On success the user sees a toast, the loading screen starts and the login screen finishes.
     * On failure the task's exception message is shown and the user stays on the login screen.
     */
    override fun onComplete(result: Task<Any?>) {
        // Every tag expects LoginActivity.
        when (tag) {
            else -> {
                val activity = delegate as LoginActivity

                if (result.isSuccessful) {
                    Toast.makeText(activity, activity.getString(R.string.toast_login_successful), Toast.LENGTH_SHORT)
                        .show()
                    activity.startActivity(
                        Intent(activity, M3ULoadingActivity::class.java).apply {
                            // CLEAR_TOP together with NEW_TASK starts the loading screen in a
                            // task, and finishing the login screen removes it from the back stack.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    )
                    activity.finish()
                } else {
                    // The exception is dereferenced with !!, so this path expects every
                    // unsuccessful task to carry an exception. A null message is formatted into
                    // the toast string as-is.
                    val errorMsg = result.exception!!.message
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_login_failed, errorMsg),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        when (tag) {
            // Tags 0 through 3 all forward the result unchanged to the same SuccessHandler
            // delegate; the tag does not affect what it receives.
            0, 1, 2, 3 -> (delegate as SuccessHandler).invoke(result)
            else -> {
                // For any other tag, the delegate is a BillingCallback whose target must be a
                // BillingManager; the success result itself is not used.
                val billingManager = (delegate as BillingCallback).target as BillingManager
                // Premium state is cleared first, then the success message is posted, and the
                // in-progress flag is reset last. Observers that see the flag turn false therefore
                // already have the message queued.
                billingManager.clearPremium(true)
                billingManager.statusMessage
                    .postValue(billingManager.context.getString(R.string.fire_revoke_device_success))
                billingManager.revokeInProgress.postValue(false)
            }
        }
    }
}

/** Casts to the generic type that the called method expects. */
@Suppress("UNCHECKED_CAST")
private fun <T> Any?.uncheckedCast(): T = this as T
