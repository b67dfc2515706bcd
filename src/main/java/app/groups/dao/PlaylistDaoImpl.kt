/*
 * Maps rows of the playlists table to PlaylistEntity objects and back, offering blocking reads,
 * LiveData streams and single-statement writes. Each blocking read acquires a pooled
 * RoomSQLiteQuery, binds its arguments, runs it through DBUtil.query, copies columns into fresh
 * entities, and then closes the cursor and releases the query in a finally block. Apart from
 * transferOwnership, each write first asserts it is not inside a suspending transaction. It then
 * runs in a begin, setTransactionSuccessful, end block, so a thrown exception rolls the change
 * back. The adapters and statements are built once in init and reused by every call, with each
 * acquire paired with a release.
 */
package app.groups.dao

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.RoomSQLiteQuery
import cursors.CursorColumns as CursorUtil
import database.DbUtil as DBUtil
import androidx.sqlite.db.SupportSQLiteStatement
import app.ui.GroupInsertAdapter
import app.ui.GroupRowAdapter
import app.util.AppUtils
import com.albevo.wave_iptv.AppDatabase as AppDatabase_Impl
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import java.util.Date

/**
 * The suppression covers the unchecked casts of createLiveData's result to typed LiveData in the
 * two observe methods.
 */
@Suppress("UNCHECKED_CAST")
public class PlaylistDaoImpl(
  database: AppDatabase_Impl,
) : PlaylistDao {
  /**
   * Shared by every query and transaction below; its invalidationTracker drives the two LiveData
   * methods.
   */
  val database: AppDatabase_Impl

  /**
   * Used only by insertPlaylist, inside that method's transaction, to write one entity and hand
   * back its row id.
   */
  private val insertAdapter: GroupInsertAdapter<PlaylistEntity>

  /**
   * Used only by updatePlaylist, which passes it the entity to write.
   */
  private val updateAdapter: GroupRowAdapter<PlaylistEntity>

  /**
   * Used only by deletePlaylist, which passes it the entity to remove.
   */
  private val deleteAdapter: GroupRowAdapter<PlaylistEntity>

  /**
   * Reused statement for updateUserOwner; each call acquires it, binds both owner ids and releases
   * it in a finally block.
   */
  private val transferOwnerStatement: GroupSqlStatement

  /**
   * Reused statement for deleteById, bound with one id per call.
   */
  private val deleteByIdStatement: GroupSqlStatement

  /**
   * Reused statement for deleteByUserOwner, whose affected-row count is returned to the caller.
   */
  private val deleteByUserOwnerStatement: GroupSqlStatement

  /**
   * Reused statement for updateLastUpdateDate, bound with a date and then an id.
   */
  private val updateLastUpdateStatement: GroupSqlStatement

  /**
   * Everything is built eagerly here, so the DAO holds these objects for its whole lifetime and
   * methods reuse them rather than preparing SQL on each call.
   */
  init {
    this.database = database
    this.insertAdapter = GroupInsertAdapter<PlaylistEntity>(database, 17)
    this.updateAdapter = GroupRowAdapter<PlaylistEntity>(database, 19)
    this.deleteAdapter = GroupRowAdapter<PlaylistEntity>(database, 20)
    this.transferOwnerStatement = GroupSqlStatement(database, 14)
    this.deleteByIdStatement = GroupSqlStatement(database, 15)
    // Statement 16 is created but not kept by this DAO.
    GroupSqlStatement(database, 16)
    this.deleteByUserOwnerStatement = GroupSqlStatement(database, 17)
    this.updateLastUpdateStatement = GroupSqlStatement(database, 18)
  }

  /**
   * Returns a LiveData that reruns the id lookup whenever the playlists table is invalidated. The
   * query is bound once here and handed to PlaylistObserver, and this method does not release it.
   */
  public override fun observePlaylist(playlistId: Long): LiveData<PlaylistEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM playlists WHERE playlistId = ?", 1)
    var _argIndex: Int = 1
    // Bind indexes are 1-based, so the id fills the first and only placeholder.
    _statement.bindLong(_argIndex, playlistId)
    // The array names the tables whose changes trigger a re-query. The cast is unchecked, so a
    // type mismatch would surface only when an observer reads the value.
    return database.invalidationTracker.createLiveData(
      arrayOf("playlists"),
      PlaylistObserver(this, _statement, 0)
    ) as LiveData<PlaylistEntity>
  }

  /**
   * Same mechanism as observePlaylist but for all of one owner's playlists, newest addedDate
   * first. Under DESC, SQLite places rows with a NULL addedDate last.
   */
  public override fun observePlaylistsByUserOwner(userOwnerId: Long): LiveData<List<PlaylistEntity>> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM playlists WHERE userOwnerId = ? ORDER BY addedDate DESC", 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userOwnerId)
    return database.invalidationTracker.createLiveData(
      arrayOf("playlists"),
      PlaylistObserver(this, _statement, 1)
    ) as LiveData<List<PlaylistEntity>>
  }

  /**
   * Blocking lookup of one playlist that returns null when no row has this id. Only the first row
   * of the cursor is ever read.
   */
  public override fun getPlaylistById(playlistId: Long): PlaylistEntity? {
    val _sql: String = "SELECT * FROM playlists WHERE playlistId = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    // Throws if called from inside a suspending transaction, keeping this blocking read off that
    // path.
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(
          database,
          _statement,
          false
        )
    try {
      // Column indexes are resolved by name once, before any row is read, so the copying below
      // does not depend on the column order SELECT * returns.
      val _cursorIndexOfPlaylistId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl")
      val _result: PlaylistEntity?
      if (_cursor.moveToFirst()) {
        _result = PlaylistEntity()
        // The two id columns are read directly with getLong, while the text columns below are
        // checked with isNull first so that SQL NULL becomes Kotlin null.
        _result.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.userOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _result.serverUrl = null
        } else {
          _result.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _result.username = null
        } else {
          _result.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _result.password = null
        } else {
          _result.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmp: Boolean
        // isActive is stored as an integer and any nonzero value maps to true: 1 gives true, 0
        // gives false and 2 also gives true.
        val _tmpActive: Int = _cursor.getInt(_cursorIndexOfIsActive)
        _tmp = _tmpActive != 0
        _result.isActive = _tmp
        // For a NULL date column, toDate receives null rather than 0, so an unset date is not
        // passed on as the epoch value.
        _result.addedDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfAddedDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfAddedDate)
          }
        )
        _result.lastUpdateDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfLastUpdateDate)
          }
        )
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _result.epgUrl = null
        } else {
          _result.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
        }
      } else {
        _result = null
      }
      return _result
    } finally {
      // Runs on both normal return and exception: the cursor is closed and the query goes back to
      // its pool.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Blocking list of one owner's playlists, newest first. An owner with no rows yields an empty
   * list, never null.
   */
  public override fun getPlaylistsByUserOwner(userOwnerId: Long): ArrayList<PlaylistEntity> {
    val _sql: String = "SELECT * FROM playlists WHERE userOwnerId = ? ORDER BY addedDate DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userOwnerId)
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(
          database,
          _statement,
          false
        )
    try {
      val _cursorIndexOfPlaylistId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl")
      // The list is presized from the cursor's row count, so adding rows does not grow it
      // repeatedly.
      val _result: ArrayList<PlaylistEntity> = ArrayList<PlaylistEntity>(_cursor.getCount())
      // The cursor starts before the first row, so the first moveToNext lands on row 0 and an
      // empty cursor skips the loop entirely.
      while (_cursor.moveToNext()) {
        val _item: PlaylistEntity
        _item = PlaylistEntity()
        _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.userOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _item.serverUrl = null
        } else {
          _item.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _item.username = null
        } else {
          _item.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _item.password = null
        } else {
          _item.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmp: Boolean
        val _tmpActive: Int = _cursor.getInt(_cursorIndexOfIsActive)
        // Same integer-to-boolean rule as in getPlaylistById: nonzero means active.
        _tmp = _tmpActive != 0
        _item.isActive = _tmp
        _item.addedDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfAddedDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfAddedDate)
          }
        )
        _item.lastUpdateDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfLastUpdateDate)
          }
        )
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _item.epgUrl = null
        } else {
          _item.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
        }
        _result.add(_item)
      }
      return _result
    } finally {
      // Without this cleanup the cursor would stay open and the pooled query would never return to
      // its pool.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the 0 fallback only covers a cursor that
   * unexpectedly comes back empty.
   */
  public override fun countPlaylists(): Int {
    val _sql: String = "SELECT COUNT(*) FROM playlists"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(
          database,
          _statement,
          false
        )
    try {
      val _result: Int
      if (_cursor.moveToFirst()) {
        // Column 0 is the single column the COUNT query returns.
        _result = _cursor.getInt(0)
      } else {
        _result = 0
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns one active playlist for the owner, or null if none is active. LIMIT 1 without ORDER BY
   * leaves the chosen row undefined by the query when several rows have isActive = 1.
   */
  public override fun getActivePlaylistByUserOwner(userOwnerId: Long): PlaylistEntity? {
    val _sql: String = "SELECT * FROM playlists WHERE userOwnerId = ? AND isActive = 1 LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userOwnerId)
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(
          database,
          _statement,
          false
        )
    try {
      val _cursorIndexOfPlaylistId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl")
      val _result: PlaylistEntity?
      if (_cursor.moveToFirst()) {
        _result = PlaylistEntity()
        _result.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.userOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _result.serverUrl = null
        } else {
          _result.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _result.username = null
        } else {
          _result.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _result.password = null
        } else {
          _result.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmp: Boolean
        val _tmpActive: Int = _cursor.getInt(_cursorIndexOfIsActive)
        _tmp = _tmpActive != 0
        _result.isActive = _tmp
        _result.addedDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfAddedDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfAddedDate)
          }
        )
        _result.lastUpdateDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfLastUpdateDate)
          }
        )
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _result.epgUrl = null
        } else {
          _result.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
        }
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns executeUpdateDelete's affected-row count, for example 3 when three rows matched and 0
   * when none did.
   */
  public override fun deleteByUserOwner(userOwnerId: Long): Int {
    database.assertNotSuspendingTransaction()
    // The statement is acquired and bound before the try; the outer finally returns it to the pool
    // even if the transaction throws.
    val _stmt: SupportSQLiteStatement = deleteByUserOwnerStatement.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, userOwnerId)
    try {
      database.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        // Reached only if executeUpdateDelete did not throw; otherwise endTransaction rolls the
        // change back.
        database.setTransactionSuccessful()
        // Returning here still runs endTransaction and then the release, in that order.
        return _result
      } finally {
        database.endTransaction()
      }
    } finally {
      deleteByUserOwnerStatement.release(_stmt)
    }
  }

  /**
   * Same pattern as deleteByUserOwner, but the affected-row count is discarded.
   */
  public override fun deleteById(playlistId: Long) {
    database.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = deleteByIdStatement.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, playlistId)
    try {
      database.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
    } finally {
      deleteByIdStatement.release(_stmt)
    }
  }

  public override fun updateLastUpdateDate(playlistId: Long, date: Date?) {
    database.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = updateLastUpdateStatement.acquire()
    var _argIndex: Int = 1
    // If toEpochMillis returns null, the first placeholder is bound to SQL NULL instead of a
    // number.
    val _tmp: Long? = AppUtils.toEpochMillis(date)
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindLong(_argIndex, _tmp)
    }
    // The id is bound second, so this order has to match the placeholder order of the statement.
    _argIndex = 2
    _stmt.bindLong(_argIndex, playlistId)
    try {
      database.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
    } finally {
      updateLastUpdateStatement.release(_stmt)
    }
  }

  /**
   * Hands the given entity to deleteAdapter inside its own transaction, so an exception from
   * handle leaves the table unchanged.
   */
  public override fun deletePlaylist(playlist: PlaylistEntity) {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      deleteAdapter.handle(playlist)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
  }

  /**
   * oldOwnerId goes to the first placeholder and newOwnerId to the second, and the statement must
   * take them in that order.
   */
  public override fun updateUserOwner(oldOwnerId: Long, newOwnerId: Long) {
    database.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = transferOwnerStatement.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, oldOwnerId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, newOwnerId)
    try {
      database.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
    } finally {
      transferOwnerStatement.release(_stmt)
    }
  }

  /**
   * The row id from insertAndReturnId is captured before endTransaction commits and returned after
   * it.
   */
  public override fun insertPlaylist(playlist: PlaylistEntity): Long {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = insertAdapter.insertAndReturnId(playlist)
      database.setTransactionSuccessful()
      return _result
    } finally {
      database.endTransaction()
    }
  }

  /**
   * Hands the given entity to updateAdapter inside a transaction; an exception skips
   * setTransactionSuccessful and rolls back.
   */
  public override fun updatePlaylist(playlist: PlaylistEntity) {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      updateAdapter.handle(playlist)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
  }

  // Runs the interface's default implementation inside a single transaction.
  public override fun transferOwnership(oldOwnerId: Long, newOwnerId: Long) {
    // If the interface body throws, setTransactionSuccessful is skipped and every change it made
    // rolls back together.
    database.beginTransaction()
    try {
      // super<PlaylistDao> calls the interface body explicitly, because this override replaces it.
      super<PlaylistDao>.transferOwnership(oldOwnerId, newOwnerId)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
  }

  /**
   * Every playlist, with userOwnerId ascending and newest first within each owner. For example,
   * owner 1's rows dated 5 and 3 come before owner 2's row dated 9.
   */
  public override fun getAllPlaylists(): ArrayList<PlaylistEntity> {
    val _sql: String = "SELECT * FROM playlists ORDER BY userOwnerId, addedDate DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(
          database,
          _statement,
          false
        )
    try {
      val _cursorIndexOfPlaylistId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl")
      val _result: ArrayList<PlaylistEntity> = ArrayList<PlaylistEntity>(_cursor.getCount())
      // An empty table skips the loop and returns an empty list.
      while (_cursor.moveToNext()) {
        val _item: PlaylistEntity
        _item = PlaylistEntity()
        _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.userOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _item.serverUrl = null
        } else {
          _item.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _item.username = null
        } else {
          _item.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _item.password = null
        } else {
          _item.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmp: Boolean
        val _tmpActive: Int = _cursor.getInt(_cursorIndexOfIsActive)
        _tmp = _tmpActive != 0
        _item.isActive = _tmp
        _item.addedDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfAddedDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfAddedDate)
          }
        )
        _item.lastUpdateDate = AppUtils.toDate(
          if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
            null
          } else {
            _cursor.getLong(_cursorIndexOfLastUpdateDate)
          }
        )
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _item.epgUrl = null
        } else {
          _item.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
        }
        _result.add(_item)
      }
      return _result
    } finally {
      // Same cleanup as the other reads, closing the cursor before the query is released.
      _cursor.close()
      _statement.release()
    }
  }
}
