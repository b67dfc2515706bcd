package opensubtitles

import android.util.Log
import com.albevo.wave_iptv.opensubtitles.ui.OpenSubtitlesSettingsViewModel
import com.oscar.flix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * The login of the OpenSubtitles settings dialog (started on the I/O dispatcher): logs in, then on
 * the main thread either connects (account fetch, see connectLambda) or shows why it failed.
 */
class OpenSubtitlesLoginLambda(
    val viewModel: OpenSubtitlesSettingsViewModel,
    val username: String,
    val password: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching { viewModel.repository.login(username, password) }
        withContext(Dispatchers.Main) {
            if (result.getOrDefault(false)) {
                viewModel.loggedIn.value = true
                viewModel.label.value = username
                viewModel.message.value = R.string.opensubtitles_login_success
                viewModel.connectLambda(this)
            } else {
                result.exceptionOrNull()?.let { Log.w("OpenSubtitlesSettingsVM", "OpenSubtitles login failed", it) }
                viewModel.loading.value = false
                viewModel.message.value = if (result.isFailure) R.string.opensubtitles_error_generic else R.string.opensubtitles_login_failed
            }
        }
    }
}
