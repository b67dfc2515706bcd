package app.util

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

/**
 * Forces Media3's setOutputSurface workaround through reflection on devices where
 * the runtime probe reports that hot-swapping the output surface is unsafe.
 */
object PlaybackDeviceQuirks {
    @Volatile private var workaroundApplied = false

    fun needsOutputSurfaceWorkaround(context: Context): Boolean {
        val appContext = context.applicationContext
        // detectTvDevice must run before isTvDevice is read, or a stale value may be used.
        AppUtils.detectTvDevice(appContext)
        if (!AppUtils.isTvDevice) return false

        // Honor the runtime probe so we only engage safeguards when hot-swap actually fails
        return !HotSwapProbe.isHotSwapSupported(appContext)
    }

    /**
     * Returns true when playback should use the snapshot flow instead of
     * hot-swapping the output surface.
     */
    fun shouldUseSnapshotFlow(context: Context): Boolean {
        val appContext = context.applicationContext
        AppUtils.detectTvDevice(appContext)
        if (!AppUtils.isTvDevice) return false

        val hotSwapSupported = HotSwapProbe.isHotSwapSupported(appContext)
        if (!hotSwapSupported) {
            Log.w(
                "PlaybackDeviceQuirks",
                "Runtime probe indicates setOutputSurface hot-swap is unsafe; falling back to snapshot flow."
            )
        }
        return !hotSwapSupported
    }

    @JvmStatic
    fun applyDeviceWorkaround(context: Context) {
        val appContext = context.applicationContext
        AppUtils.detectTvDevice(appContext)
        if (!AppUtils.isTvDevice || HotSwapProbe.isHotSwapSupported(appContext)) return
        // Double-checked with a volatile flag, so the reflection runs at most once per process
        // after a success.
        if (workaroundApplied) return

        synchronized(this) {
            if (workaroundApplied) return
            // If a field is missing or inaccessible, the flag stays false and a later call tries
            // again.
            runCatching {
                val evaluatedField = MediaCodecVideoRenderer::class.java
                    .getDeclaredField("evaluatedDeviceNeedsSetOutputSurfaceWorkaround")
                val needsField = MediaCodecVideoRenderer::class.java
                    .getDeclaredField("deviceNeedsSetOutputSurfaceWorkaround")
                evaluatedField.isAccessible = true
                needsField.isAccessible = true
                // These static fields take a null receiver. Marking the value as already evaluated
                // keeps Media3 from recomputing it over the forced true.
                evaluatedField.setBoolean(null, true)
                needsField.setBoolean(null, true)
                workaroundApplied = true
            }.onFailure { throwable ->
                Log.w("PlaybackDeviceQuirks", "Unable to force codec surface switch workaround", throwable)
            }
        }
    }
}
