package app.update.coroutines

import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel

/**
 * Lambda qui observe la progression de la mise à jour, l'émet comme message
 * puis la transmet à l'état du ViewModel.
 */
class ObserveProgressLambda(
    private val viewModel: UpdateViewModel
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Suspends until the progress flow completes; each state is emitted as a message before it
        // reaches the state channel.
        viewModel.repository.progress.collect { state ->
            viewModel.messages.emit(state)
            viewModel.stateChannel.postValue(state)
        }
    }
}
