/*
 * Moves the guide to today's date and then shows a short toast; Toast.makeText needs a thread with
 * a Looper, so this block runs from a main-thread scope.
 */
package app.ui

import org.threeten.bp.LocalDate
import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

internal class EpgUpdateToast(
    private val fragment: EpgFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The guide moves to the current date before the toast shows.
        val current = LocalDate.now()
        fragment.onDateSelected(current)
        // Duration 0 equals Toast.LENGTH_SHORT; requireContext throws if the fragment is detached.
        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.toast_epg_mis_a_jour), 0).show()
    }
}
