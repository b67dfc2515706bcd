package app.customgroups

import com.google.android.material.textfield.TextInputEditText
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/**
 * Runs once a name dialog's field is laid out: the field takes focus with the cursor at the end
 * (mode 1) or its text selected (mode 2), and the keyboard stays closed until the user opens it.
 */
class DialogPostRunnable(
    private val input: TextInputEditText,
    private val activity: CustomGroupManagementActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        input.requestFocus()
        if (mode == 2) input.selectAll() else input.setSelection(input.text?.length ?: 0)
        activity.hideKeyboard(input, clearFocus = false)
    }
}
