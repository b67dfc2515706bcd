/*
 * Styles and focuses dialogs, lists and buttons when a dialog appears. One listener class handles
 * every case: kind picks the branch, and the two untyped payloads are cast inside that branch.
 * Callers must pair each kind with the payload types its branch casts to, or onShow throws
 * ClassCastException. Several branches hand work to post or postDelayed, so it runs on a later
 * main-thread turn instead of inside onShow.
 */
package app.customgroups

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.Switch
import androidx.activity.r_2
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.RecyclerScrollTask
import app.ui.RequestFocusRunnable
import app.ui.UiTask
import app.ui.UiTaskRunner
import app.ui.adapter.MixedItemAdapter
import app.util.Option as OptionItem
import com.bumptech.glide.RemoteFocus
import com.oscar.flix.R
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity

/**
 * payload1 and payload2 mean different things for each kind. For example, kind 2 expects
 * (GlobalSearchActivity, RecyclerView) and kind 0 expects (AppCompat AlertDialog,
 * CustomGroupManagementActivity). Any kind outside 0..9 falls to the adapter-scrolling branch at
 * the end.
 */
class DialogShowListener3(val payload1: Any?, val payload2: Any?, val kind: Int) : DialogInterface.OnShowListener {

    /**
     * Stores the dialog first and the activity second, which is the order branch 1 reads them in.
     */
    constructor(activity: SubscriptionActivity, dialog: androidx.appcompat.app.AlertDialog) : this(dialog, activity, 1)

    /**
     * The dialog argument is never read; every branch works only from the payloads.
     */
    override fun onShow (dialog: DialogInterface?){
        when (kind) {

            0 -> {

                val activity = payload2 as CustomGroupManagementActivity
                val dlg = payload1 as androidx.appcompat.app.AlertDialog

                // Kind 0 swaps in the window background first and then leaves button styling to
                // the activity.
                dlg.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
                activity.styleDialogButtons(dlg)
            }

            1 -> {

                val activity = payload2 as SubscriptionActivity

                // Posts to revokeDeviceButton, so the task runs after onShow has returned.
                activity.revokeDeviceButton.post(r_2(activity, payload1 as androidx.appcompat.app.AlertDialog, 24))

            }

            2 -> {

                val activity = payload1 as GlobalSearchActivity
                val recyclerView = payload2 as RecyclerView

                recyclerView.post(UiTask(activity, recyclerView, 25))

            }

            3 -> {

                val activity = payload1 as PlaylistGeneralFragment
                    val dialog = payload2 as TimePickerDialog
                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. getButton
                    // can return null, which is why the color calls below use safe calls.
                    val positiveButton = dialog.getButton(-1)
                    val negativeButton = dialog.getButton(-2)

                    // requireContext throws if the fragment is no longer attached when the dialog
                    // shows.
                    positiveButton?.setTextColor(ContextCompat.getColor(activity.requireContext(), R.color.Settings_accent_color))
                    negativeButton?.setTextColor(ContextCompat.getColor(activity.requireContext(), R.color.Settings_text_secondary))

            }

            4 -> {

                val activity = payload1 as VideoPlayerActivity
                val recyclerView = payload2 as RecyclerView

                // Waits 80 ms instead of using a plain post before running the task on the list.
                recyclerView.postDelayed(UiTaskRunner(activity, recyclerView, 28), 80)

            }

            5 -> {

                // The explicit focus target wins. The switch is used only when payload1 is null,
                // and nothing gets focus if both are null.
                val focusTarget = payload1 as View?

                if (focusTarget != null) {

                    focusTarget.requestFocus()

                } else {

                    val subtitleSwitch = payload2 as Switch?

                    if (subtitleSwitch != null) {

                        subtitleSwitch.requestFocus()

                    }

                }

            }

            6 -> {

                val dlg = payload1 as androidx.appcompat.app.AlertDialog

                if (dlg.window != null) {

                    dlg.window!!.setBackgroundDrawableResource(R.drawable.alert_dialog_window_background)

                }

                if (dlg.window != null) {

                    val decorView =
                        dlg.window!!.decorView

                    if (decorView != null) {

                        // Converts dp to pixels. At density 2.0, the sides and top get round(36.0)
                        // = 36 px and the bottom gets round(48.0) = 48 px.
                        val dp = dlg.context.resources.displayMetrics.density

                        val horizontalPadding =
                            Math.round(
                                18f * dp
                            )

                        val verticalPadding =
                            Math.round(
                                18f * dp
                            )

                        decorView.setPadding(
                            horizontalPadding,
                            verticalPadding,
                            horizontalPadding,
                            Math.round(
                                24f * dp
                            )
                        )

                        if (decorView is ViewGroup) {

                            // Lets children draw into the new padding instead of being clipped at
                            // its edge.
                            decorView.clipToPadding =
                                false

                        }

                        val content =
                            decorView.findViewById<View>(
                                android.R.id.content
                            )

                        // Clears the content frame's color so the window background drawable set
                        // above shows through.
                        content?.setBackgroundColor(
                            Color.TRANSPARENT
                        )

                    }

                }

                // Side margin of 6 dp per button (12 px at density 2.0), applied to whichever of
                // the three buttons exist.
                val spacing =
                    Math.round(
                        6f *
                                dlg.context.resources.displayMetrics.density
                    )

                val buttonIds =
                    intArrayOf(
                        DialogInterface.BUTTON_POSITIVE,
                        DialogInterface.BUTTON_NEGATIVE,
                        DialogInterface.BUTTON_NEUTRAL
                    )

                for (id in buttonIds) {

                    val button =
                        dlg.getButton(id)

                    button?.let {

                        RemoteFocus.makeFocusable(it)

                        val lp = it.layoutParams

                        if (lp is MarginLayoutParams) {

                            val m =
                                lp as MarginLayoutParams

                            // Forces wrap_content so the buttons keep their natural size and the
                            // margins space them apart. Top and bottom margins are left as they
                            // were.
                            m.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            m.height = ViewGroup.LayoutParams.WRAP_CONTENT

                            m.setMargins(
                                spacing,
                                m.topMargin,
                                spacing,
                                m.bottomMargin
                            )

                            // Reassigning layoutParams requests a new layout with the changed size
                            // and margins.
                            it.layoutParams = m

                        }

                    }

                }

                // Chains to a wrapped listener after all styling is done, so its onShow sees the
                // styled buttons. payload2 is null when nothing is wrapped.
                val originalListener = payload2 as DialogInterface.OnShowListener?

                if (originalListener != null) {

                    originalListener.onShow(dlg)

                }

            }

            // Kind 7 ignores payload1.
            7 -> {

                (payload2 as Button).requestFocus()

            }

            8 -> {

                val activity = payload1 as AppIntroActivity
                val rootView =
                    activity.findViewById<View>(android.R.id.content)

                rootView?.let {

                    // The whole content tree goes through setViewTreeFocusable(false) first. The
                    // next button's focus flags are set afterwards, so they are the last ones
                    // applied before it requests focus.
                    AppIntroActivity.setViewTreeFocusable(
                        it,
                        false
                    )

                }

                val nextButton = payload2 as Button

                nextButton.isFocusable = true
                nextButton.isFocusableInTouchMode = true

                nextButton.requestFocus()

            }

            9 -> {

                // Kind 9 casts to the framework AlertDialog, not the AppCompat one used by the
                // other branches.
                val dialog = payload1 as AlertDialog
                val listView = payload2 as RecyclerView

                // If any step fails, the branch ends quietly and the remaining steps in this block
                // are skipped.
                try {

                    if (dialog.window != null) {

                        // Sets full width with wrap-content height, and a transparent window
                        // background.
                        dialog.window?.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )

                        dialog.window?.setBackgroundDrawableResource(
                            android.R.color.transparent
                        )

                    }

                    // FOCUS_AFTER_DESCENDANTS lets a row take focus ahead of the list itself; the
                    // list stays focusable as a fallback.
                    listView.descendantFocusability =
                        ViewGroup.FOCUS_AFTER_DESCENDANTS

                    listView.isFocusable = true
                    listView.isFocusableInTouchMode = true

                    // The focus request is posted so it runs after the list has had a chance to
                    // lay out its rows.
                    listView.post(
                        RequestFocusRunnable(
                            listView,
                            13
                        )
                    )

                } catch (_: Exception) {
                }

            }

            else -> {

                val adapter = payload1 as MixedItemAdapter
                // The cast throws if the adapter holds a list type other than ArrayList.
                val items = adapter.items as ArrayList<*>

                // Example: items [header, option(unselected), option(selected)] give 2. With no
                // option selected, the fallback picks 1. With no option at all the result is -1,
                // and nothing is posted.
                val selectedIndex: Int? =

                    items.indexOfFirst { item ->

                        item is OptionItem && item.isSelected

                    }.takeIf { it >= 0 }

                // Fall back to the first option when none is selected
                val targetIndex: Int =
                    selectedIndex ?: items.indexOfFirst { item -> item is OptionItem }

                if (targetIndex >= 0) {

                    val recyclerView =
                        payload2 as RecyclerView

                    // Posting defers the scroll until the list can lay out the target position.
                    recyclerView.post(
                        RecyclerScrollTask(
                            recyclerView,
                            targetIndex,
                            6
                        )
                    )

                }

            }

        }
    }
}
