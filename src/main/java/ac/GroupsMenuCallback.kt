package ac

import android.content.Intent
import android.view.View
import app.util.PremiumActionListener
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/**
 * Runs once the premium gate lets the live guide's custom groups menu through: opens the custom
 * group management screen on the live channels, the clicked view keeping focus on return.
 */
class GroupsMenuCallback(
    @JvmField val fragment: EpgFragment,
    @JvmField val view: View,
    @JvmField val viewId: Int,
    @JvmField val kind: Int
) : PremiumActionListener {
    override fun onActionClick() {
        fragment.pendingFocusView = view
        fragment.setPendingScrollTarget(viewId)
        val intent = Intent(fragment.requireContext(), CustomGroupManagementActivity::class.java)
        intent.putExtra("extra_group_type", "LIVE")
        intent.putExtra("extra_entrypoint", "entry_epg")
        fragment.startActivity(intent)
    }
}
