/*
 * A TimezoneRow that carries only a title, alongside Option rows.
 */
package app.util

internal data class Header(val title: String) : TimezoneRow()
