/*
 * Builds UpdateViewModel instances with the Application that was passed in, so that the ViewModel
 * provider can supply them.
 */
package app.update.coroutines

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel

class UpdateViewModelFactory(
    private val application: Application
) : ViewModelProvider.AndroidViewModelFactory(application) {
    
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes, so a request for ViewModel itself still yields
        // an UpdateViewModel.
        if (modelClass.isAssignableFrom(UpdateViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UpdateViewModel(application) as T
        }
        // Other classes are rejected here and are never passed to the inherited factory's create.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
