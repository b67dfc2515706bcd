/*
 * A Callable that runs a prepared QueryStatement and maps only the first result row. In mode 0 it
 * reads one nullable integer through the EPG repository's database. In every other mode it reads a
 * UserEntity through the AppDatabase singleton. Each cursor is closed in a finally block. The
 * statement is released only in finalize, so it stays usable for every call until the callable is
 * collected.
 */
package app.ui;

import android.database.Cursor;

import database.DbUtil;
import cursors.CursorColumns;
import app.epg.EpgRepositoryImpl;
import persistence.QueryStatement;
import app.util.AppUtils;

import com.albevo.wave_iptv.AppDatabase_Impl;
import com.albevo.wave_iptv.entity.UserEntity;

import java.util.concurrent.Callable;

public final class DaoQueryCallable implements Callable {

    /**
     * In mode 0 this must be an EpgRepositoryImpl; other modes cast it to a different type, so a
     * mismatched owner fails at the cast.
     */
    public final Object owner;
    public final QueryStatement statement;

    public final int mode;

    public DaoQueryCallable(Object obj, QueryStatement query, int mode) {
        this.mode = mode;
        this.owner = obj;
        this.statement = query;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                EpgRepositoryImpl epgRepositoryImpl = (EpgRepositoryImpl) this.owner;
                Cursor cursor = DbUtil.query((AppDatabase_Impl) epgRepositoryImpl.primary, this.statement, false);
                try {
                    // No rows, or a NULL in column 0, yields null rather than 0, so callers can
                    // tell "no value" apart from zero.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Integer.valueOf(cursor.getInt(0));
                    }
                    return null;
                } finally {
                    cursor.close();
                }
            default:
                // The database is fetched through AppDatabase.getInstance with a value taken from
                // the owner, rather than from a field the callable holds.
                Cursor userCursor = DbUtil.query(com.albevo.wave_iptv.AppDatabase.getInstance(((androidx.leanback.widget.c0_2) this.owner).a), this.statement, false);
                try {
                    // Column indexes are looked up by name once, before reading the row, so the
                    // mapping does not depend on the select column order.
                    int userIdIndex = CursorColumns.columnIndex("userId", userCursor);
                    int nameIndex = CursorColumns.columnIndex("name", userCursor);
                    int avatarIndex = CursorColumns.columnIndex("avatar", userCursor);
                    int createdAtIndex = CursorColumns.columnIndex("created_at", userCursor);
                    int lastActiveAtIndex = CursorColumns.columnIndex("last_active_at", userCursor);
                    UserEntity userEntity = null;
                    // Only the first row is mapped; an empty result returns null.
                    if (userCursor.moveToFirst()) {
                        UserEntity entity = new UserEntity();
                        entity.userId = userCursor.getLong(userIdIndex);
                        entity.name = userCursor.getString(nameIndex);
                        entity.avatar = userCursor.getString(avatarIndex);
                        // The timestamps are nullable, so SQL NULL is kept as a null Long and not
                        // read as 0 before being passed to AppUtils.toDate.
                        Long createdAt = userCursor.isNull(createdAtIndex) ? null : Long.valueOf(userCursor.getLong(createdAtIndex));
                        entity.createdAt = AppUtils.toDate(createdAt);
                        Long lastActiveAt = null;
                        if (!userCursor.isNull(lastActiveAtIndex)) {
                            lastActiveAt = Long.valueOf(userCursor.getLong(lastActiveAtIndex));
                        }
                        entity.lastActiveAt = AppUtils.toDate(lastActiveAt);
                        userEntity = entity;
                    }
                    return userEntity;
                } finally {
                    userCursor.close();
                }
        }
    }

    @Override
    public final void finalize() {
        switch (this.mode) {
            case 0:
                this.statement.release();
                break;
            default:
                this.statement.release();
                break;
        }
    }
}
