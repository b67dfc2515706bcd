/*
 * Wraps a single repository channel lookup for one group id as a suspend call that runs on the I/O
 * dispatcher.
 */
package app.customgroups

import app.coroutines.CoroutineLauncher
import app.data.LoadChannelLambda
import app.scheduling.IoDispatcher
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

class RepositoryCallLambda(val activity: CustomGroupManagementActivity, val groupId: Long?, val timestamp: Long) {
    // Runs the repository lookup on the I/O dispatcher.
    suspend fun invokeSuspend(): Any? {
        return CoroutineLauncher.runOn(
            IoDispatcher.INSTANCE,
            LoadChannelLambda(
                activity.repository,
                groupId!!
            )
        )
    }
}
