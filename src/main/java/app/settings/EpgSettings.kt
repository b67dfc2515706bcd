package app.settings

import android.content.Context
import app.util.TimeZoneSettings

/** EPG display settings read by the live screens. */
object EpgSettings {
    /** Minutes between the EPG time zone the user chose and the device's own. */
    fun getOffsetMinutes(context: Context): Int = TimeZoneSettings.offsetDeltaMinutes(context)
}
