package app.ui

import ae.EpgDate
import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

internal class EpgUpdateToast(
    private val fragment: EpgFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Throws if EpgDate.current() returns null. The guide moves to the current date before the
        // toast shows.
        val current = EpgDate.current()!!
        fragment.onDateSelected(current)
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.toast_epg_mis_a_jour), 0).show()
    }
}
