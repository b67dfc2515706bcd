/*
 * Copies the stored OpenSubtitles preferences and login state into the view model's observable
 * values, then either loads account details or clears them, and fetches languages if none are held
 * yet.
 */
package opensubtitles

import com.albevo.wave_iptv.opensubtitles.ui.OpenSubtitlesSettingsViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun OpenSubtitlesSettingsViewModel.loadSettingsLambda(`$this$launch`: CoroutineScope) {
            // Each read is wrapped so that a failing call falls back to false or null instead of
            // stopping the load.
            val enabledValue = runCatching { repository.settings.prefs.getBoolean("open_subtitles_enabled", false) }.getOrDefault(false)
            val loggedInValue = runCatching { repository.isLoggedIn() }.getOrDefault(false)
            val labelValue = runCatching { repository.credentials.prefs().getString("username", null) }.getOrNull()
            val languageValue = runCatching { repository.settings.prefs.getString("open_subtitles_pref_lang", null) }.getOrNull()
            enabled.value = enabledValue
            loggedIn.value = loggedInValue
            label.value = labelValue
            language.value = languageValue
            // A logged-in session fetches account details without forcing a refresh, and otherwise
            // any previous user info is dropped.
            if (loggedInValue) {
                fetchAccount(forceRefresh = false)
            } else {
                userInfo.value = null
            }
            // Load the language list only once
            if (languages.value.isNullOrEmpty()) {
                fetchLanguages(force = false)
            }
}
