/*
 * Shows a short toast with the fragment's error string for failing to load a group's channels. It
 * throws if the fragment has no context.
 */
package app.ui

import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

internal class ErrorToastTask(private val fragment: EpgFragment) {
    fun show() {
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.toast_erreur_chargement_chaines_groupe),
            Toast.LENGTH_SHORT
        ).show()
    }
}
