/*
 * Handles clicks in dialogs about one custom group. Kind 0 launches DeleteGroupCoroutine in the
 * activity's lifecycle scope, and any other kind treats which as a menu position.
 */
package app.customgroups

import app.coroutines.CoroutineLauncher
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import customgroups.GroupSummary
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

class SummaryClickListener( 
    private val activity: CustomGroupManagementActivity,
    private val summary: GroupSummary,
    private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
        CoroutineLauncher.launch(activity.lifecycleScope, null, { DeleteGroupCoroutine(activity, summary) }, 3)
            }
            else -> {
        val currentActivity = activity
        // Position 0 opens the rename dialog and 1 asks to confirm the delete; other positions are
        // ignored.
        when (which) {
            0 -> currentActivity.showRenameDialog(summary)
            1 -> currentActivity.confirmDelete(summary)
            else -> {}
        }
            }
        }
    }
}
