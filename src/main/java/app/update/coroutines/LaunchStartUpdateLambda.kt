/*
 * Starts an update that includes films, series, channels and EPG and keeps favourites. Any start
 * failure is turned into an UpdateFailure message for the ViewModel's message stream.
 */
package app.update.coroutines

import androidx.lifecycle.viewModelScope
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel
import model.ErrorMessage
import model.UpdateFailure
import model.UpdateOptions
import kotlinx.coroutines.launch

/**
 * Lambda qui lance la mise à jour avec toutes les options activées.
 */
class LaunchStartUpdateLambda(
    private val viewModel: UpdateViewModel
) {
    operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val options = UpdateOptions(
            includeFilms = true,
            includeSeries = true,
            includeChannels = true,
            includeEpg = true,
            keepFavorites = true
        )

        // The scope argument is ignored: the work is tied to the ViewModel's lifetime, and invoke
        // returns at once without waiting for startUpdate.
        viewModel.viewModelScope.launch {
            // A failed Result whose exception has no message falls back to a fixed French error
            // text.
            viewModel.repository.startUpdate(options).onFailure {
                viewModel.messages.emit(
                    UpdateFailure(
                        ErrorMessage(it.message ?: "Erreur lors du démarrage")
                    )
                )
            }
        }
    }
}
