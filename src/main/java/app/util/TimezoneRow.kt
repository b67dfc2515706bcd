package app.util

/**
 * A row of the timezone picker: an Option or a Header.
 */
sealed class TimezoneRow
