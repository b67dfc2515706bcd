package app.update.coroutines

import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel

/**
 * Lambda qui attend la connexion du service.
 */
class WaitForServiceLambda(
    private val viewModel: UpdateViewModel
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Suspends the caller until the repository's awaitService call returns.
        viewModel.repository.awaitService()
    }
}
