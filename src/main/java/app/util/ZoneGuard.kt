package app.util

import android.content.Context
import android.util.Log
import ae.r_2
import ae.s_2
import app.ui.AppContextProvider
import ea.a_2
import fe.i_2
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
                a_2.a(appCtx)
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
    fun resolveZone(context: Context?, zoneId: String?): r_2 {
        initThreeTen(context)
        val zone: r_2? = try {
            r_2.o()
        } catch (e: i_2) {
            null
        } catch (throwable: Throwable) {
            Log.w(TAG, "Zone resolution failed", throwable)
            null
        }
        if (zone != null) return zone

        // Final safe default
        Log.e(TAG, "Unable to resolve time zone ($zoneId); falling back to UTC")
        return s_2.f
    }

    /**
     * Safe system default zone accessor.
     */
    fun systemZone(context: Context? = null): r_2 {
        val ctx = appContext(context)
        initThreeTen(ctx)
        return try {
            // The inner return exits directly. On failure, resolveZone repeats the same lookup and
            // falls back if it fails again.
            return r_2.o()
        } catch (e: i_2) {
            resolveZone(ctx, "systemDefault")
        } catch (throwable: Throwable) {
            Log.w(TAG, "Zone resolution failed", throwable)
            resolveZone(ctx, "systemDefault")
        }
    }

    private fun appContext(context: Context? = null): Context? {
        // Keeps only the application context, never the caller's. A failing provider becomes null.
        return context?.applicationContext
            ?: runCatching { AppContextProvider.getAppContext() }.getOrNull()
    }
}
