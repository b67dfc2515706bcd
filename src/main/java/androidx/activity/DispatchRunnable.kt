/*
 * Runs one deferred action on a stored target, chosen by a kind code: requesting focus, starting a
 * scroll, cancelling a coroutine job, showing an error toast, refreshing content or hiding a
 * loading view. Each branch casts the target to the type that kind expects, so a kind paired with
 * the wrong target throws ClassCastException only when run executes, not when the runnable is
 * built. Any unmatched kind falls through to selecting a title view.
 */
package androidx.activity

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.util.Log
import android.widget.Toast
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.work.WorkerParameters
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkSpecDao
import androidx.work.impl.workers.ConstraintTrackingWorker
import callbacks.FilmsActivityCallback
import com.google.android.material.sidesheet.SideSheetBehavior
import com.oscar.flix.R
import com.albevo.wave_iptv.AutoScrollTextView
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.DirectUrlFragment
import com.albevo.wave_iptv.EditPlaylistActivity
import com.albevo.wave_iptv.FavoriteChannelsFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView
import common.DelayedFocusTask
import common.FocusProgramAction
import common.ManagerHolder
import common.MarqueeTrigger
import common.PlaylistTask
import common.RefreshingController
import kotlinx.coroutines.Job as LaunchedJob
import focus.FilmsFocusRequest
import java.io.ByteArrayInputStream
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.util.ArrayList

// Runnable that performs one of several actions on [target], selected by [kind].
class DispatchRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        // Kinds are matched exactly; any other value, including 0 or a negative one, reaches the
        // else branch, so the target must then be a MarqueeTrigger.
        when (kind) {
            8 -> (target as LaunchedJob).cancel(null)
            16 -> (target as PremiumTrialPresentationActivity).nextButton.requestFocus()
            18 -> (target as AutoScrollTextView).startScrolling()
            19 -> {
                // The holder's manager must be a RefreshingController; refresh only runs while it
                // reports active, so a runnable that fires after deactivation does nothing.
                val manager = (target as ManagerHolder).manager as RefreshingController
                if (manager.isActive) {
                    manager.refresh()
                }
            }
            21 -> {
                val fragment = target as DirectUrlFragment
                // requestFocus returns false when the edit text cannot take focus, for example
                // when it is hidden or not focusable; the result is only logged, never retried.
                val success = fragment.urlEditText.requestFocus()
                if (success) Log.d("DirectUrlFragment", "RequestFocus successful for editTextDirectUrl")
                else Log.w("DirectUrlFragment", "RequestFocus FAILED for editTextDirectUrl")
            }
            22 -> {
                val holder = target as PlaylistTask
                // A duration of 0 is Toast.LENGTH_SHORT, and the message is loaded from resources
                // through the holder's context.
                Toast.makeText(holder.context, holder.context.getString(R.string.toast_erreur_playlist), 0).show()
            }
            23 -> {
                val activity = target as EditPlaylistActivity
                activity.inputField.requestFocus()
                // Setting the selection to the text length puts the cursor after the existing
                // text; this step is skipped when the text is null.
                if (activity.inputField.text != null) {
                    val input = activity.inputField
                    input.setSelection(input.text!!.length)
                }
            }
            24 -> {
                val focusProgram = target as FocusProgramAction
                focusProgram.invoke()
            }
            25 -> {
                val indicator = target as PreviewDotsLoadingView
                // 8 is View.GONE; alpha is reset to fully opaque so the view is not left faded if
                // it is shown again.
                indicator.visibility = 8
                indicator.alpha = 1.0f
            }
            26 -> {
                val fragment = target as FavoriteChannelsFragment
                // This returns null when row 0 is not laid out, for example with an empty list,
                // and the safe calls then skip the focus request.
                val holder = fragment.recyclerView.findViewHolderForAdapterPosition(0)
                holder?.itemView?.requestFocus()
            }
            27 -> {
                val menu = target as FilmsFocusRequest
                val activity = menu.host as FilmsActivity
                val view = activity.findFocusTarget()
                if (view != null) {
                    activity.currentFocus
                    view.requestFocus()
                    activity.currentFocus?.id
                    // After the immediate request, a DelayedFocusTask for the same menu and view
                    // is posted to run 100 ms later; nothing is posted when no focus target is
                    // found.
                    activity.handler.postDelayed(DelayedFocusTask(menu, view, 23), 100)
                }
            }
            28 -> {
                val holder = target as FilmsActivityCallback
                val activity = holder.host as FilmsActivity
                // The content refresh runs first, and the selection update follows it.
                activity.refreshContent()
                FilmsActivity.updateSelection(activity)
            }
            else -> (target as MarqueeTrigger).titleView.isSelected = true
        }
    }

}
