package support

import android.os.Binder
import com.albevo.wave_iptv.UpdateService

/**
 * Binder handed to the screens that bind UpdateService: it gives them the running service.
 */
class UpdateBinder(@JvmField val service: UpdateService) : Binder() {
    fun getService(): UpdateService = service
}
