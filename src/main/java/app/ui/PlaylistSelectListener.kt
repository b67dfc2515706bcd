package app.ui

import android.app.Dialog
import com.albevo.wave_iptv.ProfileSelectionActivity

/**
 * The click target of the multiple playlist selection: the profile screen that shows the list and
 * the holder of the dialog the list sits in (slot 0), which a click closes.
 */
class PlaylistSelectListener(
    @JvmField val activity: ProfileSelectionActivity,
    @JvmField val dialogHolder: Array<Dialog?>
)
