package app.ui

import org.threeten.bp.LocalDate

/** One silent EPG load of the live guide: a playlist's group on a day. */
data class EpgLoadKey(val playlistId: Long, val groupId: Long, val date: LocalDate)
