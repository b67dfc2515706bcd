/*
 * Identifies a preload request; data-class equality makes duplicate requests compare equal.
 */
package app.ui

import org.threeten.bp.LocalDate

data class PreloadRequestKey(
    val playlistId: Long,
    val groupId: Long,
    val date: LocalDate
)
