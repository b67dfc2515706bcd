/*
 * Focus listener for CustomGroupManagementActivity: in mode 0 a view losing focus calls
 * toggleKeyboard with false, and in any other mode a view gaining focus opens the color list.
 */
package app.customgroups

import android.view.View
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

class FocusChangeHandler(
    val activity: CustomGroupManagementActivity,
    val mode: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (mode == 0) {
            if (!hasFocus) {
                this.activity.toggleKeyboard(view, false)
            }
        } else if (hasFocus) {
            this.activity.openColorList(view!!)
        }
    }
}
