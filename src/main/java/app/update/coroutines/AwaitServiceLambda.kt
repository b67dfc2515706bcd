package app.update.coroutines

import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel

/**
 * Lambda qui attend la connexion du service.
 */
class AwaitServiceLambda(
    private val viewModel: UpdateViewModel
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Unlike EnsureServiceConnectionLambda, this never calls connectService before waiting.
        viewModel.repository.awaitService()
    }
}
