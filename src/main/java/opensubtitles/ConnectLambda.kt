/*
 * Refreshes the account with a forced fetch, then clears the loading flag once that call returns.
 */
package opensubtitles

import com.albevo.wave_iptv.opensubtitles.ui.OpenSubtitlesSettingsViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun OpenSubtitlesSettingsViewModel.connectLambda(
        `$this$launch`: CoroutineScope,
    ) {
            fetchAccount(forceRefresh = true)
            isLoading.value = false
}
