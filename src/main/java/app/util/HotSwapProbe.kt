/*
 * Decides once per device signature whether an AVC decoder can switch its output surface after it
 * has started. It does this by configuring a small decoder against one ImageReader surface,
 * swapping to a second surface and back again. isHotSwapPlaybackSupported holds a lock and first
 * asks getCachedHotSwapSupport, which checks the in-memory pair and then shared preferences. It
 * probes only when both miss, and then writes the result to both caches. HotSwapProbe exposes the
 * two volatile top-level fields as read-write properties, so they can also be filled from outside
 * the lock. Any throwable during probing counts as unsupported.
 */
package app.util

import android.content.Context
import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import app.concurrent.ConnectionTestTask
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/*
 * Probes whether the current device/decoder combination can hot-swap output
 * surfaces. The result is cached per device build signature, in memory and in
 * shared preferences.
 */

private const val HOT_SWAP_TAG = "HotSwapProbe"

/**
 * Cache key: a result in memory is used only while this equals the current buildDeviceSignature().
 */
@Volatile
private var hotSwapDeviceSignature: String? = null

/**
 * Null means unknown; this is read together with hotSwapDeviceSignature.
 */
@Volatile
private var hotSwapSupportResult: Boolean? = null

private val HOT_SWAP_EXECUTOR = Executors.newSingleThreadExecutor(ConnectionTestTask())
private val HOT_SWAP_INITIALIZED = AtomicBoolean(false)
/**
 * Only isHotSwapPlaybackSupported takes this lock; getCachedHotSwapSupport and the HotSwapProbe
 * setters do not.
 */
private val HOT_SWAP_PROBE_LOCK = Any()

/**
 * Synchronous check for hot-swap capability.
 * Blocks until probe completes if not already cached.
 */
fun isHotSwapPlaybackSupported(context: Context): Boolean {
    val appContext = context.applicationContext
    // The cache lookup sits inside the lock, so a caller that waited finds the first caller's
    // result instead of starting a second decoder.
    return synchronized(HOT_SWAP_PROBE_LOCK) {
        getCachedHotSwapSupport(appContext) ?: run {
            // The probe runs on the calling thread and blocks it while a decoder is created,
            // started and swapped.
            val probeResult = probeHotSwapSupport()
            val signature = buildDeviceSignature()
            hotSwapDeviceSignature = signature
            hotSwapSupportResult = probeResult

            // These are the same file name and keys that readCachedHotSwapSupport checks, and
            // schema 1 must match there. apply() writes in the background, but the memory fields
            // are already set for this process.
            val prefs = appContext.getSharedPreferences("output_surface_hot_swap_probe", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("device_signature", signature)
                .putInt("schema_version", 1)
                .putBoolean("supports_swap", probeResult)
                .apply()

            Log.i(
                HOT_SWAP_TAG,
                "Hot-swap probe (sync) finished: ${if (probeResult) "supported" else "unsupported"} for $signature"
            )
            probeResult
        }
    }
}

/**
 * Never probes. It returns the memory value when the signature matches, otherwise the persisted
 * value (copied into memory), or null when neither exists.
 */
fun getCachedHotSwapSupport(context: Context): Boolean? {
    val signature = buildDeviceSignature()
    val cachedSignature = hotSwapDeviceSignature
    val cachedValue = hotSwapSupportResult
    if (cachedValue != null && cachedSignature == signature) {
        return cachedValue
    }

    val appContext = context.applicationContext
    // Fallback to persisted cache if available
    val persisted = readCachedHotSwapSupport(appContext)
    // A non-null value here already passed the signature check in readCachedHotSwapSupport, so
    // pairing it with the current signature is consistent.
    if (persisted != null) {
        hotSwapDeviceSignature = signature
        hotSwapSupportResult = persisted
    }
    return persisted
}

/**
 * An OS update that changes SDK_INT or INCREMENTAL changes the signature, so the stored entry is
 * ignored and a new probe follows.
 */
private fun readCachedHotSwapSupport(context: Context): Boolean? {
    val prefs = context.getSharedPreferences("output_surface_hot_swap_probe", Context.MODE_PRIVATE)
    val storedSignature = prefs.getString("device_signature", null) ?: return null
    val schemaVersion = prefs.getInt("schema_version", 0)
    val currentSignature = buildDeviceSignature()
    return if (schemaVersion == 1 && storedSignature == currentSignature && prefs.contains("supports_swap")) {
        prefs.getBoolean("supports_swap", false)
    } else {
        null
    }
}

/**
 * Returns true only if configure, start and both setOutputSurface calls finish without throwing;
 * no frames are ever queued.
 */
private fun probeHotSwapSupport(): Boolean {
    var decoder: MediaCodec? = null
    var initialSurface: ImageReader? = null
    var swappedSurface: ImageReader? = null
    return try {
        val width = 128
        val height = 72
        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        val format = MediaFormat.createVideoFormat(mime, width, height).apply {
            // COLOR_FormatSurface puts the codec in surface mode, which setOutputSurface requires.
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        }

        // When findDecoderForFormat returns null, createDecoderByType is tried instead; if that
        // throws, the result is false.
        val codecName = MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format)
        decoder = if (codecName != null) {
            MediaCodec.createByCodecName(codecName)
        } else {
            MediaCodec.createDecoderByType(mime)
        }

        // Two same-sized readers each supply a Surface; the decoder starts on the first one.
        initialSurface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        swappedSurface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)

        decoder.configure(format, initialSurface.surface, null, 0)
        decoder.start()

        // Swapping away and back must both succeed; the finally block then releases everything.
        decoder.setOutputSurface(swappedSurface.surface)
        decoder.setOutputSurface(initialSurface.surface)

        Log.i(HOT_SWAP_TAG, "Hot-swap probe succeeded on ${Build.MODEL}")
        true
    } catch (throwable: Throwable) {
        Log.w(HOT_SWAP_TAG, "Hot-swap probe failed on ${Build.MODEL}", throwable)
        false
    } finally {
        // Each cleanup step has its own try, so a failed stop still lets release and both close
        // calls run.
        decoder?.let {
            try {
                it.stop()
            } catch (ignored: Exception) {
            }
        }
        decoder?.let {
            try {
                it.release()
            } catch (ignored: Exception) {
            }
        }
        initialSurface?.let {
            try {
                it.close()
            } catch (ignored: Exception) {
            }
        }
        swappedSurface?.let {
            try {
                it.close()
            } catch (ignored: Exception) {
            }
        }
    }
}

/**
 * Joins BRAND, DEVICE, MODEL, the SoC part, SDK_INT and INCREMENTAL with "|". The SoC
 * manufacturer_model fields are used on API 31+, and HARDWARE below that.
 */
private fun buildDeviceSignature(): String {
    return buildString {
        append(Build.BRAND ?: "unknown").append("|").append(Build.DEVICE ?: "unknown")
            .append("|").append(Build.MODEL ?: "unknown")
            .append("|").append(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    "${Build.SOC_MANUFACTURER}_${Build.SOC_MODEL}"
                } else {
                    Build.HARDWARE ?: "unknown"
                }
            )
            .append("|").append(Build.VERSION.SDK_INT)
            .append("|").append(Build.VERSION.INCREMENTAL ?: Build.DISPLAY ?: "unknown")
    }
}

/**
 * The probe as its callers name it: PlaybackDeviceQuirks asks [isHotSwapSupported]; the background
 * probe (DeferredTaskRunnable task 27) runs [probeHotSwap] and stores the result here.
 */
object HotSwapProbe {
    /**
     * The setter writes the shared field without the probe lock. getCachedHotSwapSupport serves a
     * stored supportsSwap only if this equals the current signature.
     */
    var deviceSignature: String?
        get() = hotSwapDeviceSignature
        set(value) { hotSwapDeviceSignature = value }

    var supportsSwap: Boolean?
        get() = hotSwapSupportResult
        set(value) { hotSwapSupportResult = value }

    /** True while a background probe is running. */
    val initialized: AtomicBoolean
        get() = HOT_SWAP_INITIALIZED

    /**
     * Runs a fresh probe and caches nothing; the caller must store the result.
     */
    fun probeHotSwap(): Boolean = probeHotSwapSupport()

    fun isHotSwapSupported(context: Context): Boolean = isHotSwapPlaybackSupported(context)
}
