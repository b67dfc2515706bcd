package database

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Runs a query of the hand-written DAOs through Room's DBUtil.query.
 */
object DbUtil {
    @JvmStatic
    fun query(db: RoomDatabase, query: SupportSQLiteQuery, maybeCopy: Boolean): Cursor =
        androidx.room.util.query(db, query, maybeCopy, null)
}
