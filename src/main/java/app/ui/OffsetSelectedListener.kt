package app.ui

import android.content.Context
import app.util.TimeZoneSettings
import com.albevo.wave_iptv.PreferencesFragment

/**
 * Choice made in the offset picker of the preferences page, as (offset in minutes, follow).
 * Kind 1: the EPG time zone (follow = the system zone). Kind 0: the catch-up offset
 * (follow = the EPG time zone's shift).
 */
class OffsetSelectedListener(val fragment: PreferencesFragment, val kind: Int) : (Int, Boolean) -> Unit {

    override fun invoke(offset: Int, follow: Boolean) {
        if (!fragment.isAdded) return
        val context = fragment.requireContext()
        val prefs = context.getSharedPreferences(TimeZoneSettings.PREF_FILE, Context.MODE_PRIVATE)
        if (kind == 1) {
            prefs.edit()
                .putBoolean(TimeZoneSettings.PREF_TIMEZONE_FOLLOW_SYSTEM, follow)
                .putInt(
                    TimeZoneSettings.PREF_TIMEZONE_OFFSET_MINUTES,
                    offset.coerceIn(TimeZoneSettings.MIN_OFFSET_MINUTES, TimeZoneSettings.MAX_OFFSET_MINUTES)
                )
                .commit()
            // The preference listener reloads TimeZoneSettings and tells its listeners; the page
            // is refreshed here too in case it is not registered yet.
            TimeZoneSettings.migratePreferences(prefs)
            fragment.updateTimezoneText()
        } else {
            prefs.edit()
                .putBoolean("catchup_follow_epg_timezone", follow)
                .putInt("catchup_offset_minutes", if (follow) 0 else offset)
                .apply()
        }
        fragment.updateCatchupOffsetText()
    }
}
