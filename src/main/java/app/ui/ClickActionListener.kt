/*
 * Routes a click by the mode fixed at construction. Any nonzero value opens the premium-section
 * dialog with a groups-menu callback tied to the clicked view's id. A mode of 0 first saves the
 * focus view and scroll target on the fragment, then starts the playlist management activity.
 */
package app.ui

import android.content.Intent
import android.view.View
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.PlaylistManagementActivity

/** Click handler for the playlist management button (mode 0) and the custom groups menu. */
class ClickActionListener(
    private val mode: Int,
    private val view: View,
    private val fragment: EpgFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (mode != 0) {
            // Custom groups management menu
            app.util.AppUtils.showPremiumSectionDialog(
                fragment.requireActivity(),
                fragment.getString(R.string.group_action_manage_custom_groups_label),
                ac.GroupsMenuCallback(fragment, view, view.id, 2)
            )
        } else {
            // Launch PlaylistManagementActivity
            fragment.pendingFocusView = view
            // One read of drawerSyncPending is copied into epgLoadCounter, isLoading and isError,
            // so all three fields end up with the same value.
            val syncPending = fragment.drawerSyncPending
            fragment.epgLoadCounter = syncPending
            fragment.isLoading = syncPending
            fragment.isError = syncPending
            fragment.setPendingScrollTarget(view.id)
            fragment.startActivity(Intent(fragment.requireContext(), PlaylistManagementActivity::class.java))
        }
    }
}
