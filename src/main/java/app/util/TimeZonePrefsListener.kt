package app.util

import android.content.SharedPreferences

/** Re-reads the EPG time zone preferences when one of them changes and tells the listeners. */
class TimeZonePrefsListener : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == TimeZoneSettings.PREF_TIMEZONE_FOLLOW_SYSTEM || key == TimeZoneSettings.PREF_TIMEZONE_OFFSET_MINUTES) {
            TimeZoneSettings.migratePreferences(preferences)
            TimeZoneSettings.notifyListeners()
        }
    }
}
