/*
 * Reads and writes rows of the groups table for the GroupDao contract. Each SELECT * row becomes a
 * GroupEntity, and every write runs inside a database transaction. Read methods build an
 * AuthErrorHandler statement from an SQL string, bind arguments by 1-based position, open a cursor
 * through DbUtil.query and copy each column into an entity. They then close the cursor and release
 * the statement in a finally block. Writes go either through the insert, update and delete
 * adapters or through statement holders kept as fields, which are acquired for one call and
 * released afterwards. Every method except upsertGroup calls __db.assertNotMainThread before its
 * first database access.
 */
package app.groups.dao

import android.database.Cursor
import app.ui.GroupInsertAdapter
import app.ui.GroupRowAdapter
import app.ui.GroupStatementFactory
import app.util.AppUtils
import com.albevo.wave_iptv.AppDatabase as AppDatabase_Impl
import com.albevo.wave_iptv.dao.GroupDao
import com.albevo.wave_iptv.entity.GroupEntity
import cursors.CursorColumns
import database.DbUtil
import java.util.Date
import persistence.QueryStatement as AuthErrorHandler
import v2.SupportStatement

/**
 * Implementation of [GroupDao] over the groups table.
 */
public class GroupDaoImpl(
  private val `__db`: AppDatabase_Impl,
) : GroupDao {
  /**
   * A single insert adapter serves insertGroup, insertGroupReturningId and insertGroups. The first
   * two call insertAndReturnId and the last calls insertAndReturnIdsList, so all insert paths
   * treat a given entity the same way. The constructor's second argument is passed as it stands.
   */
  private val __insertAdapterOfGroupEntity: GroupInsertAdapter<GroupEntity> =
      GroupInsertAdapter(__db, 12)

  /**
   * Used only by updateGroup, which passes it the whole entity through handle. Which columns are
   * written and how the target row is matched are decided inside GroupRowAdapter, not in this
   * class.
   */
  private val __updateAdapterOfGroupEntity: GroupRowAdapter<GroupEntity> = GroupRowAdapter(__db, 13)

  /**
   * Used only by deleteGroup. As with the update adapter, the rule that picks the row to remove
   * lives in GroupRowAdapter, so this class never builds a delete WHERE clause for a whole entity.
   */
  private val __deleteAdapterOfGroupEntity: GroupRowAdapter<GroupEntity> = GroupRowAdapter(__db, 14)

  /**
   * Acquired by updateDisplayOrder, which binds the new order at position 1 and the row id at
   * position 2. The SQL behind this holder must take its placeholders in that order, or the two
   * values land in each other's slots.
   */
  private val __preparedStmtOfUpdateDisplayOrder: GroupStatementFactory =
      GroupStatementFactory(__db, 29)

  private val __preparedStmtOfSetVisibleByPlaylist: GroupSqlStatement =
      GroupSqlStatement(__db, 0)

  /**
   * Acquired by renameGroup, which binds the new name first and the id second. The SQL that fixes
   * which name column changes is held by GroupSqlStatement.
   */
  private val __preparedStmtOfRenameGroup: GroupSqlStatement =
      GroupSqlStatement(__db, 1)

  /**
   * Acquired by deleteByType, which binds type before playlistId. This is the reverse of the
   * method's parameter order, so the statement's placeholders must list type first.
   */
  private val __preparedStmtOfDeleteByType: GroupSqlStatement = GroupSqlStatement(__db, 2)

  /**
   * Acquired by setVisibleByPlaylist, which fills its first placeholder with the constant 1 and
   * its second with a playlist id.
   */
  private val __preparedStmtOfSetVisibility: GroupSqlStatement = GroupSqlStatement(__db, 3)

  private val __preparedStmtOfDeleteByPlaylist: GroupSqlStatement =
      GroupSqlStatement(__db, 4)

  /**
   * Acquired by updateNameForPlaylist, which binds three values: name, playlistId, then name
   * again. The statement therefore needs exactly three placeholders in that arrangement.
   */
  private val __preparedStmtOfUpdateNameForPlaylist: GroupStatementFactory =
      GroupStatementFactory(__db, 27)

  /**
   * Acquired by countDuplicates, which binds seven long values to it, mixing the playlist id and
   * the user id in a fixed pattern. Changing the SQL of this holder means updating that binding
   * sequence as well.
   */
  private val __preparedStmtOfUpdateGroupName: GroupStatementFactory =
      GroupStatementFactory(__db, 28)

  /**
   * Returns the first group of the playlist with the given type whose customName or originalName
   * equals name, or null when no row matches. For example, a row with customName "Kids" and
   * originalName "Children" is found with either "Kids" or "Children" as name.
   */
  public override fun findByTypeAndName(
    playlistId: Long,
    name: String,
    type: String,
  ): GroupEntity? {
    // LIMIT 1 caps the result at one row even when several groups match. An example is one group
    // renamed to another group's original name. With no ORDER BY, which matching row comes back is
    // not fixed.
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND type = ? AND (customName = ? OR originalName = ?) LIMIT 1"
    // The 4 is the number of ? placeholders in _sql. It has to change whenever a placeholder is
    // added to or removed from the query.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(4, _sql)
    var _argIndex: Int = 1
    // Bind positions follow the placeholders in _sql, not the parameter list. That is why type,
    // the method's third parameter, goes to position 2 right after playlistId.
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, type)
    _argIndex = 3
    // The same name is bound twice, at positions 3 and 4, because each ? in "customName = ? OR
    // originalName = ?" takes its own value.
    _statement.bindString(_argIndex, name)
    _argIndex = 4
    _statement.bindString(_argIndex, name)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    // The cursor opened here must be closed on every path. The finally block below does that even
    // when mapping a column throws.
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      // Columns are looked up by name because the query is SELECT *, so the mapping does not
      // depend on the table's column order. Each index is computed once, before any row is read,
      // and reused for the row.
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      // The entity field order is filled from the column displayOrder. Because the two names
      // differ, renaming either one means changing this lookup by hand.
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        // The entity is built with its no-argument constructor and then filled field by field. Any
        // column not assigned below keeps the constructor's default value.
        _result = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _result.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _result.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _result.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _result.customName = _tmpCustomName
        val _tmpType: String
        _tmpType = _cursor.getString(_cursorIndexOfType)
        _result.type = _tmpType
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _result.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        // AppUtils.toDate receives the Long? chosen by the branch above, so it is handed null
        // exactly when the column is NULL.
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _result.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        // isVisible is stored as an integer, and any nonzero value reads as true. A stored 1 gives
        // true, a stored 0 gives false, and a stored 2 would also give true.
        _tmpVisible = _tmp_1 != 0
        _result.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _result.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        // Same integer-to-boolean rule as isVisible: 0 means the group is not custom, and every
        // other value means it is.
        _tmpCustom = _tmp_2 != 0
        _result.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      return _result
    } finally {
      // The cursor is closed before the statement is released. Both steps sit in finally, so they
      // also run when a return or an exception leaves the try block.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Inserts one entity and returns the id reported by insertAndReturnId. The insert and the commit
   * happen inside the same transaction.
   */
  public override fun insertGroup(entity: GroupEntity): Long {
    __db.assertNotMainThread()
    __db.beginTransaction()
    try {
      // The adapter runs after beginTransaction, so the inserted row belongs to this transaction
      // until endTransaction below.
      val _result: Long = __insertAdapterOfGroupEntity.insertAndReturnId(entity)
      // This call must come after the insert and before endTransaction. If the insert throws, it
      // is skipped, and endTransaction then ends the transaction without it being marked
      // successful.
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Runs the statement from __preparedStmtOfSetVisibility with the values 1 and playlistId. The
   * number of rows it changes is discarded.
   */
  public override fun setVisibleByPlaylist(playlistId: Long) {
    __db.assertNotMainThread()
    val _stmt: SupportStatement = __preparedStmtOfSetVisibility.acquire()
    var _argIndex: Int = 1
    // The literal 1 fills the first placeholder and playlistId fills the second. Swapping these
    // binds would pass the playlist id where the statement expects the constant.
    _stmt.bindLong(_argIndex, 1)
    _argIndex = 2
    _stmt.bindLong(_argIndex, playlistId)
    // The outer try exists only to return the statement to its holder. Release happens whether the
    // inner transaction commits or ends without being marked successful.
    try {
      __db.beginTransaction()
      try {
        // executeUpdateDelete returns the count of affected rows. This method ignores it, so
        // callers cannot tell whether any row matched.
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      // Release comes after endTransaction, so the statement stays acquired for the whole
      // transaction.
      __preparedStmtOfSetVisibility.release(_stmt)
    }
  }

  /**
   * Matches originalName only. A group whose customName equals the argument but whose originalName
   * differs is not found here, unlike in findByPlaylistAndName. The type column is not filtered,
   * so groups of different types sharing an original name all qualify, and LIMIT 1 returns one of
   * them.
   */
  public override fun findByOriginalName(playlistId: Long, originalName: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND originalName = ? LIMIT 1"
    // Two placeholders, playlistId and originalName, so acquire is given 2.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(2, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, originalName)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        _result = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _result.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _result.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _result.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _result.customName = _tmpCustomName
        val _tmpType: String
        _tmpType = _cursor.getString(_cursorIndexOfType)
        _result.type = _tmpType
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _result.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _result.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _result.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _result.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _result.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      // The return inside try still runs the finally block, so the cursor is closed and the
      // statement released after _result is chosen.
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns every custom group of one user and type across all of that user's playlists, because
   * playlistId is not in the WHERE clause. An empty result gives an empty list, never null.
   */
  public override fun listCustomByUserAndType(userId: Long, type: String): ArrayList<GroupEntity> {
    // Rows sort by displayOrder, and ties sort by customName ignoring case. For example, "beta"
    // with order 0 and "Alpha" with order 0 come back as Alpha then beta. Without COLLATE NOCASE,
    // uppercase letters would sort before all lowercase ones, so "Zed" would precede "alpha".
    val _sql: String = "SELECT * FROM groups WHERE userId = ? AND type = ? AND isCustom = 1 ORDER BY displayOrder ASC, customName COLLATE NOCASE ASC"
    // Two placeholders: userId first, then type. isCustom = 1 is a literal in the SQL and needs no
    // binding.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(2, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userId)
    _argIndex = 2
    _statement.bindString(_argIndex, type)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      // The list is sized to the row count so it does not regrow while rows are added. getCount is
      // called before the loop moves the cursor.
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      // A fresh cursor is positioned before the first row. moveToNext therefore reads row one
      // first and returns false after the last row, which ends the loop; for zero rows the loop
      // body never runs.
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        // A new entity is created for each row. Reusing one instance would leave every list
        // element referring to the values of the last row.
        _item = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _item.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _item.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _item.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _item.customName = _tmpCustomName
        val _tmpType_1: String
        _tmpType_1 = _cursor.getString(_cursorIndexOfType)
        _item.type = _tmpType_1
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _item.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _item.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _item.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _item.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _item.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _item.accentColor = _tmpAccentColor
        // Items are appended in cursor order, so the list keeps the ORDER BY of _sql.
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Deletes, through the statement from __preparedStmtOfDeleteByType, the rows matching one type
   * and playlist. Nothing is returned, so a call that matches no row looks the same to the caller
   * as one that removes many.
   */
  public override fun deleteByType(playlistId: Long, type: String) {
    __db.assertNotMainThread()
    val _stmt: SupportStatement = __preparedStmtOfDeleteByType.acquire()
    var _argIndex: Int = 1
    // type is bound at position 1 and playlistId at position 2. The order is set by the holder's
    // SQL, not by this method's signature.
    _stmt.bindString(_argIndex, type)
    _argIndex = 2
    _stmt.bindLong(_argIndex, playlistId)
    try {
      __db.beginTransaction()
      try {
        // The delete runs inside the transaction opened just above. If it throws,
        // setTransactionSuccessful is skipped and endTransaction does not commit it as successful.
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfDeleteByType.release(_stmt)
    }
  }

  /**
   * Binds the new order and the row id to the statement from __preparedStmtOfUpdateDisplayOrder.
   * For example, updateDisplayOrder(3, 42) binds 3 at position 1 and 42 at position 2.
   */
  public override fun updateDisplayOrder(displayOrder: Int, id: Long) {
    __db.assertNotMainThread()
    val _stmt: SupportStatement = __preparedStmtOfUpdateDisplayOrder.acquire()
    var _argIndex: Int = 1
    // bindLong takes a Long, so the Int is widened. Every Int value converts exactly, for example
    // 7 becomes 7L and -1 becomes -1L.
    _stmt.bindLong(_argIndex, displayOrder.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, id)
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateDisplayOrder.release(_stmt)
    }
  }

  /**
   * Returns the number of rows changed by the statement from __preparedStmtOfUpdateGroupName,
   * converted to Int. The statement runs as a write inside a transaction, so whatever it changes
   * is committed before the count is returned.
   */
  public override fun countDuplicates(userId: Long, playlistId: Long): Int {
    __db.assertNotMainThread()
    val _stmt: SupportStatement = __preparedStmtOfUpdateGroupName.acquire()
    var _argIndex: Int = 1
    // Seven values are bound in this order: playlistId, playlistId, userId, playlistId, userId,
    // playlistId, userId. The statement's placeholders must expect exactly this sequence.
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 3
    _stmt.bindLong(_argIndex, userId)
    _argIndex = 4
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 5
    _stmt.bindLong(_argIndex, userId)
    _argIndex = 6
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 7
    _stmt.bindLong(_argIndex, userId)
    try {
      __db.beginTransaction()
      try {
        // toInt keeps the low 32 bits of the Long count. Any count up to 2147483647 passes through
        // unchanged.
        val _result: Int = _stmt.executeUpdateDelete().toInt()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      // Released in the outer finally, after endTransaction, so the statement is returned even
      // when the update throws.
      __preparedStmtOfUpdateGroupName.release(_stmt)
    }
  }

  /**
   * Same as listCustomByUserAndType but limited to one playlist: the user's custom groups of the
   * given type within playlistId, in the same sort order.
   */
  public override fun listCustomByUserPlaylistType(
    userId: Long,
    playlistId: Long,
    type: String,
  ): ArrayList<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE userId = ? AND playlistId = ? AND type = ? AND isCustom = 1 ORDER BY displayOrder ASC, customName COLLATE NOCASE ASC"
    // Three placeholders, bound in SQL order: userId, playlistId, type.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(3, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userId)
    _argIndex = 2
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 3
    _statement.bindString(_argIndex, type)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      // As in the other list methods, the loop stops when moveToNext returns false. An empty
      // result gives back the empty, pre-sized list.
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        _item = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _item.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _item.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _item.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _item.customName = _tmpCustomName
        val _tmpType_1: String
        _tmpType_1 = _cursor.getString(_cursorIndexOfType)
        _item.type = _tmpType_1
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _item.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          // addedOn is read only when the column is not NULL, which keeps 0 from standing in for a
          // missing date.
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _item.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _item.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _item.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _item.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _item.accentColor = _tmpAccentColor
        // Each row's entity is added after all twelve columns are copied, so no partly filled
        // entity reaches the list.
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Binds name and then id to the statement from __preparedStmtOfRenameGroup. Which name column is
   * written is defined by that holder's SQL, not here.
   */
  public override fun renameGroup(id: Long, name: String) {
    __db.assertNotMainThread()
    val _stmt: SupportStatement = __preparedStmtOfRenameGroup.acquire()
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, name)
    _argIndex = 2
    _stmt.bindLong(_argIndex, id)
    try {
      __db.beginTransaction()
      try {
        // The row count from executeUpdateDelete is ignored, so renaming an id that does not exist
        // completes without any signal to the caller.
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      // The statement is released last, after the transaction has ended.
      __preparedStmtOfRenameGroup.release(_stmt)
    }
  }

  /**
   * Finds a group by category within a playlist. categoryId is bound with bindString, and
   * "categoryId = ?" is never true for an SQL NULL, so rows stored without a category are never
   * returned.
   */
  public override fun findByCategory(playlistId: Long, categoryId: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND categoryId = ? LIMIT 1"
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(2, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, categoryId)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    // assertNotMainThread has already run by this point, and the cursor is closed in finally on
    // every path.
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        _result = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _result.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _result.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _result.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _result.customName = _tmpCustomName
        val _tmpType: String
        _tmpType = _cursor.getString(_cursorIndexOfType)
        _result.type = _tmpType
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _result.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _result.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _result.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _result.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _result.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _result.accentColor = _tmpAccentColor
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
   * Returns the groups of one playlist whose isVisible equals 1, of every type. Sorting is by
   * displayOrder alone, so rows with equal order come back in no fixed order.
   */
  public override fun listVisibleByPlaylist(playlistId: Long): ArrayList<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND isVisible = 1 ORDER BY displayOrder ASC"
    // One placeholder, for playlistId. The isVisible = 1 condition is written into the SQL.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(1, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      // Sized from getCount, so an empty result allocates an empty list that is returned as is.
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        _item = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _item.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _item.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _item.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _item.customName = _tmpCustomName
        val _tmpType_1: String
        _tmpType_1 = _cursor.getString(_cursorIndexOfType)
        _item.type = _tmpType_1
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _item.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _item.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        // The visibility flag is re-derived from the stored integer for each row, using nonzero as
        // true.
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _item.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _item.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _item.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns all groups of one playlist and type, visible or not, sorted by displayOrder ascending.
   */
  public override fun listByPlaylistType(playlistId: Long, type: String): ArrayList<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND type = ? ORDER BY displayOrder ASC"
    // Two placeholders, bound playlistId first and type second, matching their order in _sql.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(2, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, type)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      // Rows are turned into entities one at a time as the cursor advances. The cursor stays open
      // until the finally block.
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        _item = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _item.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _item.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _item.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _item.customName = _tmpCustomName
        val _tmpType_1: String
        _tmpType_1 = _cursor.getString(_cursorIndexOfType)
        _item.type = _tmpType_1
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _item.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _item.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _item.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _item.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _item.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Unlike the other lookups, this read runs inside a transaction. The cursor is opened, mapped,
   * closed and the statement released, all before endTransaction in the outer finally.
   */
  public override fun findByPlaylistCategoryNameType(
    playlistId: Long,
    categoryId: String,
    originalName: String,
    type: String,
  ): GroupEntity? {
    // All four columns must match: playlistId, categoryId, originalName and type. A row with a
    // NULL categoryId never matches, because "categoryId = ?" is false for NULL.
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND categoryId = ? AND originalName = ? AND type = ? LIMIT 1"
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(4, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, categoryId)
    _argIndex = 3
    _statement.bindString(_argIndex, originalName)
    _argIndex = 4
    _statement.bindString(_argIndex, type)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    // The transaction starts before the cursor is opened, so the whole read, including mapping,
    // happens inside it.
    __db.beginTransaction()
    try {
      val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
      try {
        val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
        val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
        val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
        val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
        val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
        val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
        val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
        val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
        val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
        val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
        val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
        val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
        val _result: GroupEntity?
        if (_cursor.moveToFirst()) {
          _result = GroupEntity()
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          _result.id = _tmpId
          val _tmpPlaylistId: Long
          _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
          _result.playlistId = _tmpPlaylistId
          val _tmpCategoryId: String?
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
          _result.categoryId = _tmpCategoryId
          val _tmpOriginalName: String
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
          _result.originalName = _tmpOriginalName
          val _tmpCustomName: String?
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
          _result.customName = _tmpCustomName
          val _tmpType: String
          _tmpType = _cursor.getString(_cursorIndexOfType)
          _result.type = _tmpType
          val _tmpOrder: Int
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
          _result.order = _tmpOrder
          val _tmpAddedOn: Date?
          val _tmp: Long?
          if (_cursor.isNull(_cursorIndexOfAddedOn)) {
            _tmp = null
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
          }
          _tmpAddedOn = AppUtils.toDate(_tmp)
          _result.addedOn = _tmpAddedOn
          val _tmpVisible: Boolean
          val _tmp_1: Int
          _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
          _tmpVisible = _tmp_1 != 0
          _result.isVisible = _tmpVisible
          val _tmpUserId: Long?
          if (_cursor.isNull(_cursorIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
          }
          _result.userId = _tmpUserId
          val _tmpCustom: Boolean
          val _tmp_2: Int
          _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
          _tmpCustom = _tmp_2 != 0
          _result.isCustom = _tmpCustom
          val _tmpAccentColor: String?
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
          _result.accentColor = _tmpAccentColor
        } else {
          _result = null
        }
        // The transaction is marked successful only after mapping finishes. A throw while reading
        // a column skips this line.
        __db.setTransactionSuccessful()
        return _result
      } finally {
        // The inner finally closes the cursor and releases the statement before the outer finally
        // ends the transaction. This order keeps the cursor from outliving the transaction.
        _cursor.close()
        _statement.release()
      }
    } finally {
      // Runs on every path, including returns and exceptions, so beginTransaction above is always
      // matched.
      __db.endTransaction()
    }
  }

  /**
   * Inserts all entities inside one transaction. If any insert throws, the transaction ends
   * without being marked successful, and no partial list of ids is returned. On success, the ids
   * come from insertAndReturnIdsList.
   */
  public override fun insertGroups(entities: ArrayList<GroupEntity>): List<Long> {
    __db.assertNotMainThread()
    __db.beginTransaction()
    try {
      // The whole list goes to the adapter in one call, so the per-row insert loop lives inside
      // GroupInsertAdapter rather than here.
      val _result: List<Long> = __insertAdapterOfGroupEntity.insertAndReturnIdsList(entities)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Deletes through the delete adapter inside a transaction and returns nothing, so whether a row
   * was actually removed is not reported.
   */
  public override fun deleteGroup(entity: GroupEntity) {
    __db.assertNotMainThread()
    __db.beginTransaction()
    try {
      // handle receives the entity as given. Which of its fields select the row is decided by the
      // adapter.
      __deleteAdapterOfGroupEntity.handle(entity)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Returns every group of the playlist, of all types and visibilities, sorted by displayOrder
   * ascending.
   */
  public override fun listByPlaylist(playlistId: Long): ArrayList<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? ORDER BY displayOrder ASC"
    // One placeholder, for playlistId. There is no type or visibility filter.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(1, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      // Same row-by-row mapping as the other list methods. A new entity is created and appended
      // for each row the cursor moves to.
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        _item = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _item.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _item.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _item.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _item.customName = _tmpCustomName
        val _tmpType: String
        _tmpType = _cursor.getString(_cursorIndexOfType)
        _item.type = _tmpType
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _item.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _item.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _item.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _item.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _item.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Delegates to the GroupDao default implementation through super@GroupDaoImpl and wraps the call
   * in beginTransaction and endTransaction. The arguments, including a null userId, are passed
   * through unchanged. No assertNotMainThread call is made in this method itself.
   */
  public override fun upsertGroup(
    playlistId: Long,
    categoryId: String,
    originalName: String,
    type: String,
    userId: Long?,
  ): GroupEntity? {
    __db.beginTransaction()
    try {
      // The result, null or an entity, comes straight from the interface implementation. Only the
      // transaction handling is added here.
      val _result: GroupEntity? = super@GroupDaoImpl.upsertGroup(playlistId, categoryId, originalName, type, userId)
      // If the delegated call throws, this line is skipped, and endTransaction below ends the
      // transaction without it being marked successful.
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Writes the entity through the update adapter inside a transaction. No row count is returned.
   */
  public override fun updateGroup(entity: GroupEntity) {
    __db.assertNotMainThread()
    __db.beginTransaction()
    try {
      // handle receives the whole entity, so every field it reads must already hold the values the
      // caller wants stored.
      __updateAdapterOfGroupEntity.handle(entity)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Like findByOriginalName with type added to the WHERE clause. Groups that share an original
   * name but differ in type resolve to the type asked for.
   */
  public override fun findByOriginalNameAndType(
    playlistId: Long,
    originalName: String,
    type: String,
  ): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND originalName = ? AND type = ? LIMIT 1"
    // Three placeholders in SQL order: playlistId, originalName, type.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(3, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, originalName)
    _argIndex = 3
    _statement.bindString(_argIndex, type)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        _result = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _result.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _result.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _result.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _result.customName = _tmpCustomName
        val _tmpType: String
        _tmpType = _cursor.getString(_cursorIndexOfType)
        _result.type = _tmpType
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _result.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _result.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _result.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _result.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _result.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _result.accentColor = _tmpAccentColor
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
   * The SQL has no LIMIT, but moveToFirst below reads a single row. Null comes back when no row
   * has this id.
   */
  public override fun findById(id: Long): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE id = ?"
    // One placeholder, for id.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(1, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, id)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        _result = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _result.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _result.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _result.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _result.customName = _tmpCustomName
        val _tmpType: String
        _tmpType = _cursor.getString(_cursorIndexOfType)
        _result.type = _tmpType
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _result.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _result.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _result.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _result.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _result.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _result.accentColor = _tmpAccentColor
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
   * Binds name at positions 1 and 3 and playlistId at position 2. Returns how many rows the
   * statement changed, which is 0 when none matched.
   */
  public override fun updateNameForPlaylist(playlistId: Long, name: String): Int {
    __db.assertNotMainThread()
    val _stmt: SupportStatement = __preparedStmtOfUpdateNameForPlaylist.acquire()
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, name)
    _argIndex = 2
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 3
    // The same name value is bound a second time because the statement has a separate placeholder
    // for it.
    _stmt.bindString(_argIndex, name)
    try {
      __db.beginTransaction()
      try {
        // The Long from executeUpdateDelete is narrowed with toInt. For example, a count of 5L is
        // returned as 5.
        val _result: Int = _stmt.executeUpdateDelete().toInt()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      // The statement is released in the outer finally, after the transaction has ended, whatever
      // the update did.
      __preparedStmtOfUpdateNameForPlaylist.release(_stmt)
    }
  }

  /**
   * Same steps as insertGroup, with the same adapter and the same transaction pattern. It returns
   * the id from insertAndReturnId.
   */
  public override fun insertGroupReturningId(entity: GroupEntity): Long {
    __db.assertNotMainThread()
    __db.beginTransaction()
    try {
      // The id comes from the adapter in the same call that inserts the row, inside the open
      // transaction.
      val _result: Long = __insertAdapterOfGroupEntity.insertAndReturnId(entity)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Like findByTypeAndName but without the type filter. It returns the first group of the playlist
   * whose customName or originalName equals name, or null when none does.
   */
  public override fun findByPlaylistAndName(playlistId: Long, name: String): GroupEntity? {
    // A row whose customName is NULL makes "customName = ?" false, so that row can match only
    // through originalName.
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND (customName = ? OR originalName = ?) LIMIT 1"
    // Three placeholders: playlistId, then name for customName, then name again for originalName.
    val _statement: AuthErrorHandler = AuthErrorHandler.acquire(3, _sql)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, name)
    _argIndex = 3
    _statement.bindString(_argIndex, name)
    val _stmt: AuthErrorHandler = _statement
    __db.assertNotMainThread()
    val _cursor: Cursor = DbUtil.query(__db, _stmt, false)
    try {
      val _cursorIndexOfId: Int = CursorColumns.columnIndex("id", _cursor)
      val _cursorIndexOfPlaylistId: Int = CursorColumns.columnIndex("playlistId", _cursor)
      val _cursorIndexOfCategoryId: Int = CursorColumns.columnIndex("categoryId", _cursor)
      val _cursorIndexOfOriginalName: Int = CursorColumns.columnIndex("originalName", _cursor)
      val _cursorIndexOfCustomName: Int = CursorColumns.columnIndex("customName", _cursor)
      val _cursorIndexOfType: Int = CursorColumns.columnIndex("type", _cursor)
      val _cursorIndexOfOrder: Int = CursorColumns.columnIndex("displayOrder", _cursor)
      val _cursorIndexOfAddedOn: Int = CursorColumns.columnIndex("addedOn", _cursor)
      val _cursorIndexOfVisible: Int = CursorColumns.columnIndex("isVisible", _cursor)
      val _cursorIndexOfUserId: Int = CursorColumns.columnIndex("userId", _cursor)
      val _cursorIndexOfCustom: Int = CursorColumns.columnIndex("isCustom", _cursor)
      val _cursorIndexOfAccentColor: Int = CursorColumns.columnIndex("accentColor", _cursor)
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        _result = GroupEntity()
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        _result.id = _tmpId
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpCategoryId: String?
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        _result.categoryId = _tmpCategoryId
        val _tmpOriginalName: String
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        _result.originalName = _tmpOriginalName
        val _tmpCustomName: String?
        _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        _result.customName = _tmpCustomName
        val _tmpType: String
        _tmpType = _cursor.getString(_cursorIndexOfType)
        _result.type = _tmpType
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder)
        _result.order = _tmpOrder
        val _tmpAddedOn: Date?
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        _tmpAddedOn = AppUtils.toDate(_tmp)
        _result.addedOn = _tmpAddedOn
        val _tmpVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfVisible)
        _tmpVisible = _tmp_1 != 0
        _result.isVisible = _tmpVisible
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        _result.userId = _tmpUserId
        val _tmpCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustom)
        _tmpCustom = _tmp_2 != 0
        _result.isCustom = _tmpCustom
        val _tmpAccentColor: String?
        _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      // As in every lookup here, the cursor and statement are cleaned up in finally after this
      // return value is fixed.
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }
}
