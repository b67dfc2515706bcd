package cursors

import android.database.Cursor

/**
 * Column lookup of the hand-written DAOs, under the names their code uses; all of them are Room's
 * CursorUtil.getColumnIndexOrThrow.
 */
object CursorColumns {
    @JvmStatic
    fun columnIndex(name: String, cursor: Cursor): Int = androidx.room.util.getColumnIndexOrThrow(cursor, name)

    @JvmStatic
    fun columnIndexOrThrow(name: String, cursor: Cursor): Int = androidx.room.util.getColumnIndexOrThrow(cursor, name)

    @JvmStatic
    fun getColumnIndexOrThrow(name: String, cursor: Cursor): Int = androidx.room.util.getColumnIndexOrThrow(cursor, name)

    @JvmStatic
    fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int = androidx.room.util.getColumnIndexOrThrow(cursor, name)
}
