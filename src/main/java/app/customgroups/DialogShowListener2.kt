/*
 * When a custom-group dialog is shown, its window gets the custom group background and the
 * activity styles its buttons. Then a DialogPostRunnable is queued on the input field.
 */
package app.customgroups

import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import androidx.appcompat.app.AlertDialog as AppDialog

class DialogShowListener2( 
    private val dialog: AppDialog,
    private val activity: CustomGroupManagementActivity,
    private val input: TextInputEditText,
    private val kind: Int
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface) {
        when (kind) {
            0 -> {
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
        activity.styleDialogButtons(dialog)
        // Posting runs the runnable on a later UI-thread pass, after this show callback returns.
        // Kind 0 passes mode 1 and any other kind passes mode 2.
        input.post(DialogPostRunnable(input, activity, 1))
            }
            else -> {
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
        activity.styleDialogButtons(dialog)
        input.post(DialogPostRunnable(input, activity, 2))
            }
        }
    }
}
