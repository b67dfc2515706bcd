package helpers

import android.util.Log
import com.albevo.wave_iptv.UpdateService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One content task of UpdateService.performUpdate: type 0 films, 1 series, 2 live channels, 3 the
 * EPG. A failed or throwing task clears allOk; the latch is always counted down.
 */
class UpdateTaskRunnable(
    private val service: UpdateService,
    private val lastUpdateTime: Long,
    private val allOk: AtomicBoolean,
    private val latch: CountDownLatch,
    private val type: Int
) : Runnable {

    constructor(service: UpdateService, allOk: AtomicBoolean, latch: CountDownLatch) :
        this(service, 0L, allOk, latch, 3)

    override fun run() {
        try {
            if (!service.shouldContinueUpdate()) {
                allOk.set(false)
                return
            }
            val ok = when (type) {
                0 -> service.updateFilmsStreaming()
                1 -> service.updateSeriesStreaming()
                2 -> service.updateChannels()
                else -> service.updateEPGOptimized()
            }
            if (!ok) allOk.set(false)
        } catch (e: Exception) {
            Log.e("UpdateService", "Tâche de mise à jour $type en échec", e)
            allOk.set(false)
        } finally {
            latch.countDown()
        }
    }
}
