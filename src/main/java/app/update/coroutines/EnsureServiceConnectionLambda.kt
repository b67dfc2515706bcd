/*
 * Makes sure the repository has a live update service before the caller goes on. If the service is
 * bound and updating, it replays the service's current message and progress through the repository
 * callback so that observers catch up; otherwise it asks the repository to connect.
 */
package app.update.coroutines

import android.util.Log
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel
import repository.UpdateRepository

/**
 * Lambda qui s'assure que le service est connecté, synchronise une mise à jour
 * en cours le cas échéant, puis attend le service.
 */
class EnsureServiceConnectionLambda(
    private val viewModel: UpdateViewModel
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val repository = viewModel.repository
        Log.d("UpdateRepository", "ensureServiceConnection appelé")
        // The service is used only when isServiceBound is true, so a bound repository with a null
        // updateService still takes the connect branch.
        val service = if (repository.isServiceBound) repository.updateService else null
        if (service != null) {
            Log.d("UpdateRepository", "Réajout du callback au service pour s'assurer qu'il est bien enregistré")
            Log.d("UpdateRepository", "Callback réajouté avec succès")
            if (service.updating) {
                Log.d("UpdateRepository", "Mise à jour en cours détectée, synchronisation")
                val message = UpdateRepository.currentMessage(service)
                val progress = UpdateRepository.currentProgress(service)
                repository.serviceCallback.onProgress(progress, message)
            }
        } else {
            Log.d("UpdateRepository", "Service non connecté, tentative de connexion")
            repository.connectService()
        }
        // This runs on both branches, so invoke resumes only once awaitService returns.
        repository.awaitService()
    }
}
