package util

import android.content.Context
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Partial wake lock held while an update runs, so the device does not sleep in the middle of an
 * import.
 */
object UpdateWakeLock {
    @JvmField
    val active = AtomicBoolean(false)

    private var lock: PowerManager.WakeLock? = null

    @JvmStatic
    @Synchronized
    fun setActive(context: Context, on: Boolean) {
        try {
            if (on) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return
                val wl = lock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IPTV:UpdateWakeLock")
                    .apply { setReferenceCounted(false) }
                lock = wl
                if (!wl.isHeld) wl.acquire(30 * 60 * 1000L)
            } else {
                lock?.let { if (it.isHeld) it.release() }
                lock = null
            }
        } finally {
            active.set(on)
        }
    }
}
