package app.update.coroutines

import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel

/**
 * Lambda qui observe les mises à jour et les transmet au ViewModel.
 */
class ObserveUpdatesLambda(
    private val viewModel: UpdateViewModel
) {
    /**
     * Suspends until the updates flow completes, forwarding each update in the order it was
     * emitted.
     */
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.messages.collect { update ->
            viewModel.eventChannel.postValue(update)
        }
    }
}
