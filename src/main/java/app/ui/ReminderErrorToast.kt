/*
 * Shows a short error toast for a reminder action, but only while the fragment is attached and has
 * a context, so requireContext does not throw.
 */
package app.ui

import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

class ReminderErrorToast(private val fragment: EpgFragment) {
    suspend fun invoke() {
        if (fragment.isAdded && fragment.context != null) {
            Toast.makeText(
                fragment.requireContext(),
                R.string.error_reminder_action,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
