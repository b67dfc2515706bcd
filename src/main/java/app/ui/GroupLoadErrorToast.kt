/*
 * Shows a short toast with the error string for loading a group's channels; requireContext throws
 * IllegalStateException if the fragment is not attached.
 */
package app.ui

import android.widget.Toast
import com.albevo.wave_iptv.EpgFragment
import com.oscar.flix.R

public class GroupLoadErrorToast(
    private val fragment: EpgFragment,
) {

    public suspend fun show() {
        val c = fragment.requireContext()
        val msg = fragment.getString(R.string.toast_erreur_chargement_chaines_groupe)
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    }
}
