package app.util

import android.content.Context
import android.util.Log
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import app.ui.AppContextProvider
import org.threeten.bp.zone.ZoneRulesException
import org.threeten.bp.zone.ZoneRulesProvider
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Centralized defensive wrapper for ThreeTenABP TimeZone access.
 * Turns ZoneRulesException / lazy init failures into safe fallbacks.
 */
object ZoneGuard {

    private const val TAG = "ThreeTenZoneGuard"

    private val lock = Any()
    private val initialized = AtomicBoolean(false)

    /**
     * Ensure ThreeTenABP initialized once. Safe to call multiple times.
     */
    fun initThreeTen(context: Context?) {
        // Fast path that skips the lock once init has succeeded. A failed init leaves the flag
        // false, so a later call tries again.
        if (initialized.get()) return
        // With no usable context, init is skipped silently and the flag stays false.
        val appCtx = appContext(context) ?: return
        synchronized(lock) {
            // Checked again under the lock so that two racing first callers run the init only
            // once.
            if (initialized.get()) return
            try {
                // The served threetenbp carries its own zone data; loading the provider once is the init.
                ZoneRulesProvider.getAvailableZoneIds()
                initialized.set(true)
            } catch (throwable: Throwable) {
                Log.w(TAG, "AndroidThreeTen.init failed, will retry lazily", throwable)
            }
        }
    }

    /**
     * Resolve the system default zone, falling back safely to UTC.
     * [zoneId] only labels the fallback log message.
     */
    fun resolveZone(context: Context?, zoneId: String? = null): ZoneId {
        initThreeTen(context)
        val zone: ZoneId? = try {
            ZoneId.systemDefault()
        } catch (e: ZoneRulesException) {
            null
        } catch (throwable: Throwable) {
            Log.w(TAG, "Zone resolution failed", throwable)
            null
        }
        if (zone != null) return zone

        // Final safe default
        Log.e(TAG, "Unable to resolve time zone ($zoneId); falling back to UTC")
        return ZoneOffset.UTC
    }

    /**
     * Safe system default zone accessor.
     */
    fun systemZone(context: Context? = null): ZoneId {
        val ctx = appContext(context)
        initThreeTen(ctx)
        return try {
            // The inner return exits directly. On failure, resolveZone repeats the same lookup and
            // falls back if it fails again.
            return ZoneId.systemDefault()
        } catch (e: ZoneRulesException) {
            resolveZone(ctx, "systemDefault")
        } catch (throwable: Throwable) {
            Log.w(TAG, "Zone resolution failed", throwable)
            resolveZone(ctx, "systemDefault")
        }
    }

    fun appContext(context: Context? = null): Context? {
        // Keeps only the application context, never the caller's. A failing provider becomes null.
        return context?.applicationContext
            ?: runCatching { AppContextProvider.getAppContext() }.getOrNull()
    }
}
