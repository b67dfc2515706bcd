/*
 * Saves the enabled switch but refuses to turn it on without a logged-in account, then publishes
 * the stored value.
 */
package opensubtitles

import android.util.Log
import com.oscar.flix.R
import com.albevo.wave_iptv.opensubtitles.ui.OpenSubtitlesSettingsViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun OpenSubtitlesSettingsViewModel.setEnabledLambda(
        enabled: Boolean,
        `$this$launch`: CoroutineScope,
    ) {
            // Enabling requires a connected account
            if (enabled) {
                // A failing login check counts as logged out, so enabling is rejected.
                val loggedIn = runCatching { repository.isLoggedIn() }.getOrDefault(false)
                if (!loggedIn) {
                    // Resets the switch to off and returns before the write, so the stored
                    // preference stays unchanged.
                    this.enabled.value = false
                    message.value = R.string.opensubtitles_connect_required
                    return
                }
            }
            runCatching {
                val editor = repository.settings.prefs.edit()
                editor.putBoolean("open_subtitles_enabled", enabled)
                editor.apply()
            }.onFailure {
                Log.w("OpenSubtitlesSettingsVM", "Failed to set OpenSubtitles enabled=$enabled", it)
            }
            // Reading the value back means that a failed write leaves the UI showing the
            // previously stored value, not the requested one.
            val updated = runCatching { repository.settings.prefs.getBoolean("open_subtitles_enabled", false) }.getOrDefault(false)
            this.enabled.value = updated
}
