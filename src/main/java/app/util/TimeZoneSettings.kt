/*
 * Keeps the EPG time-zone choice: either follow the device zone, or use a fixed offset in minutes
 * clamped to ±12 hours. The state loads lazily. The first `getPrefs` call caches the preferences
 * file, registers a change listener, and runs `migratePreferences`, which is the only place that
 * sets `followSystem` and `offsetMinutes`. Every public accessor calls `getPrefs` first, so it
 * sees loaded values. `resolveZone` turns the choice into a ThreeTen zone, and `ZoneGuard` serves
 * as the fallback.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.oscar.flix.R
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArraySet
import org.threeten.bp.ZoneId as TimeZoneValue
import org.threeten.bp.zone.ZoneRulesException as ZoneLookupException

object TimeZoneSettings {

    const val PREF_FILE = "IPTVPrefs"

    const val PREF_TIMEZONE_FOLLOW_SYSTEM = "epg_timezone_follow_system"

    const val PREF_TIMEZONE_OFFSET_MINUTES = "epg_timezone_offset_minutes"

    const val MIN_OFFSET_MINUTES = -12 * 60

    const val MAX_OFFSET_MINUTES = 12 * 60

    private var prefs: SharedPreferences? = null

    /**
     * Defaults to true until migration has read the stored choice.
     */
    var followSystem = true
        private set

    var offsetMinutes = 0
        private set

    /** True while the EPG time follows the system zone instead of a manual offset. */
    val useSystemDefault: Boolean
        get() = followSystem

    /**
     * A copy-on-write set, so `notifyListeners` can iterate while listeners are added or removed,
     * and adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<TimeZoneChangeListener>()

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly.
     */
    private val prefsListener = TimeZonePrefsListener()

    fun addListener(context: Context, listener: TimeZoneChangeListener) {
        getPrefs(context)
        listeners.add(listener)
    }

    /** Reads the stored setting once, so that the values below are current. */
    fun load(context: Context) {
        getPrefs(context)
    }

    fun ensureLoaded(context: Context) = load(context)

    /** The offset now in effect: the system's while following it, else the manual one. */
    fun getEffectiveOffsetMinutes(context: Context): Int = getOffsetMinutes(context)

    fun removeListener(listener: TimeZoneChangeListener) {
        listeners.remove(listener)
    }

    fun getOffsetMinutes(context: Context): Int {
        getPrefs(context)
        return if (followSystem) currentOffsetMinutes() else offsetMinutes
    }

    /**
     * Gives the manual offset minus the system offset, or 0 while following. For example, system
     * +60 and manual +120 give 60.
     */
    fun offsetDeltaMinutes(context: Context): Int {
        getPrefs(context)
        val systemOffset = currentOffsetMinutes()
        val activeOffset = if (followSystem) systemOffset else offsetMinutes
        return activeOffset - systemOffset
    }

    /**
     * A manual offset of 330 becomes the id "+05:30". ThreeTen needs initialising before the
     * lookup. Unknown ids and other failures fall through to `ZoneGuard.resolveZone`.
     */
    fun resolveZone(context: Context): TimeZoneValue {
        getPrefs(context)
        val zoneId = if (followSystem) {
            ZoneId.systemDefault()
        } else {
            ZoneOffset.ofTotalSeconds(offsetMinutes * 60)
        }
        val id = zoneId.id
        val appContext = ZoneGuard.appContext(context)
        ZoneGuard.initThreeTen(appContext)
        var resolved: TimeZoneValue? = null
        try {
            resolved = TimeZoneValue.of(id)
        } catch (e: ZoneLookupException) {
            // Unknown zone ids are resolved by the fallback below
        } catch (e: Throwable) {
            Log.w("ThreeTenZoneGuard", "Zone resolution failed", e)
        }
        return resolved ?: ZoneGuard.resolveZone(appContext, id)
    }

    fun getPrefs(context: Context): SharedPreferences {
        return prefs ?: context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).also { preferences ->
            prefs = preferences
            preferences.registerOnSharedPreferenceChangeListener(prefsListener)
            migratePreferences(preferences)
        }
    }

    /**
     * Uses the zone rules at this instant, so daylight saving is included. A zone at +02:00 gives
     * 120.
     */
    fun currentOffsetMinutes(): Int {
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val offset = zone.rules.getOffset(now)
        return (offset.totalSeconds / 60)
    }

    fun formatOffsetLabel(offsetMinutes: Int, context: Context): String {
        val offset = ZoneOffset.ofTotalSeconds(offsetMinutes * 60)
        // The zero offset's id is "Z", which is shown as "+00:00". An offset of -300 shows as
        // "-05:00".
        val formatted = if (offset.id == "Z") "+00:00" else offset.id
        return context.getString(R.string.prefs_timezone_offset_label_utc, formatted)
    }

    fun notifyListeners() {
        val current = if (followSystem) currentOffsetMinutes() else offsetMinutes
        for (listener in listeners) {
            try {
                listener.onTimeZoneChanged()
            } catch (e: Exception) {
                // A failing listener must not keep the others from being notified
            }
        }
    }

    fun migratePreferences(preferences: SharedPreferences?) {
        if (preferences == null) return
        val system = currentOffsetMinutes()
        // Converts the older zone-id key once. A blank id or "system" means follow the device.
        // Otherwise the offset the zone has now is used, and an unknown id falls back to the
        // system offset. The old key is then removed, so this branch does not run again.
        if (preferences.contains("epg_timezone_id")) {
            val storedId = preferences.getString("epg_timezone_id", null)
            val shouldFollow = storedId.isNullOrBlank() || storedId == "system"
            val newOffset = if (shouldFollow) system else try {
                ZoneId.of(storedId!!).rules.getOffset(Instant.now()).totalSeconds / 60
            } catch (e: Exception) {
                system
            }
            preferences.edit()
                .putBoolean(PREF_TIMEZONE_FOLLOW_SYSTEM, shouldFollow)
                .putInt(PREF_TIMEZONE_OFFSET_MINUTES, newOffset)
                .remove("epg_timezone_id")
                .apply()
            offsetMinutes = newOffset.coerceIn(MIN_OFFSET_MINUTES, MAX_OFFSET_MINUTES)
            followSystem = preferences.getBoolean(PREF_TIMEZONE_FOLLOW_SYSTEM, true)
            return
        }

        // With neither key present nothing is written, so this first-launch branch runs again on
        // every new process until a value is saved.
        if (!preferences.contains(PREF_TIMEZONE_OFFSET_MINUTES) && !preferences.contains(PREF_TIMEZONE_FOLLOW_SYSTEM)) {
            // Premier lancement: suivre le fuseau horaire de l'appareil par défaut
            followSystem = true
            offsetMinutes = system
            return
        } else if (!preferences.contains(PREF_TIMEZONE_FOLLOW_SYSTEM) && preferences.contains(PREF_TIMEZONE_OFFSET_MINUTES)) {
            // Only an offset is stored: 0 means follow. Any other value is treated as relative to
            // the system offset. For example, system 60 and stored 120 give 180, clamped to ±720,
            // and both keys are written back.
            val stored = preferences.getInt(PREF_TIMEZONE_OFFSET_MINUTES, 0)
            val follow = stored == 0
            val adjusted = if (follow) system else (system + stored).coerceIn(MIN_OFFSET_MINUTES, MAX_OFFSET_MINUTES)
            preferences.edit()
                .putBoolean(PREF_TIMEZONE_FOLLOW_SYSTEM, follow)
                .putInt(PREF_TIMEZONE_OFFSET_MINUTES, adjusted)
                .apply()
            followSystem = follow
            offsetMinutes = adjusted
            return
        }

        followSystem = preferences.getBoolean(PREF_TIMEZONE_FOLLOW_SYSTEM, true)
        offsetMinutes = preferences.getInt(PREF_TIMEZONE_OFFSET_MINUTES, system)
            .coerceIn(MIN_OFFSET_MINUTES, MAX_OFFSET_MINUTES)
        // Following with no stored offset reports the current system offset instead of 0.
        if (followSystem && !preferences.contains(PREF_TIMEZONE_OFFSET_MINUTES)) {
            offsetMinutes = system
        }
    }
}
