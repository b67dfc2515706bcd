/*
 * Suspends on the repository's stopUpdate and, if the Result fails, emits an UpdateFailure on the
 * ViewModel's messages, using a fixed text when the exception has no message.
 */
package app.update.coroutines

import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel
import model.ErrorMessage
import model.UpdateFailure

/**
 * Tâche pour arrêter la mise à jour.
 */
class StopUpdateTask(
    private val viewModel: UpdateViewModel
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.repository.stopUpdate().onFailure {
            viewModel.messages.emit(
                UpdateFailure(
                    ErrorMessage(it.message ?: "Erreur lors de l'arrêt")
                )
            )
        }
    }
}
