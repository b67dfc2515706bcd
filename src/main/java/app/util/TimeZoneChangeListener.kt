package app.util

/** Told when the EPG time zone setting changes. */
fun interface TimeZoneChangeListener {
    fun onTimeZoneChanged()
}
