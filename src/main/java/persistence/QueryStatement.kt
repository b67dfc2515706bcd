package persistence

import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * A pooled Room query of the hand-written DAOs: acquire takes the argument count first, release
 * hands the query back to Room's pool.
 */
class QueryStatement private constructor(private val query: RoomSQLiteQuery) :
    SupportSQLiteQuery by query, SupportSQLiteProgram by query {

    fun release() = query.release()

    companion object {
        @JvmStatic
        fun acquire(argCount: Int, sql: String): QueryStatement = QueryStatement(RoomSQLiteQuery.acquire(sql, argCount))
    }
}
