/*
 * Logs out through the repository, then clears loading, posts a success message and resets the
 * session.
 */
package opensubtitles

import android.util.Log
import com.oscar.flix.R
import com.albevo.wave_iptv.opensubtitles.ui.OpenSubtitlesSettingsViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun OpenSubtitlesSettingsViewModel.logoutLambda(`$this$launch`: CoroutineScope) {
            // A failed logout is only logged, so the success message and session reset still run.
            runCatching { repository.logout() }.onFailure {
                Log.w("OpenSubtitlesSettingsVM", "OpenSubtitles logout failed", it)
            }
            isLoading.value = false
            message.value = R.string.opensubtitles_logout_success
            clearSession()
}
