/*
 * Turns a Room playlists query into PlaylistEntity objects each time call() runs: call opens a
 * cursor on the DAO's database, maps each row it reads through read, and closes the cursor in the
 * finally block on every path, including the early return. The statement is shared by every call
 * and is released only in finalize, so call must not run after that.
 */
package app.groups.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.util.AppUtils;

import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Reruns a playlists query for the LiveData of PlaylistDaoImpl: kind 0 yields the first playlist
 * or null, kind 1 the list. The query is released when the observer is collected.
 */
public final class PlaylistObserver implements Callable<Object> {

    public final PlaylistDaoImpl dao;
    public final RoomSQLiteQuery statement;
    public final int kind;

    public PlaylistObserver(PlaylistDaoImpl dao, RoomSQLiteQuery statement, int kind) {
        this.dao = dao;
        this.statement = statement;
        this.kind = kind;
    }

    @Override
    public Object call() {
        // The false argument asks Room not to copy the cursor into memory, and the null means the
        // query has no cancellation signal.
        Cursor cursor = DBUtil.query(dao.getDatabase(), statement, false, null);
        try {
            ArrayList<PlaylistEntity> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(read(cursor));
                // Kind 0 returns from inside the loop after the first row, so later rows are never
                // read; with three matching rows it yields the first.
                if (kind == 0) {
                    return result.get(0);
                }
            }
            // With no rows, kind 0 yields null while kind 1 yields an empty list.
            return kind == 0 ? null : result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Each column is looked up by name, so a missing column throws instead of reading a wrong
     * index.
     */
    static PlaylistEntity read(Cursor cursor) {
        PlaylistEntity playlist = new PlaylistEntity();
        playlist.playlistId = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "playlistId"));
        playlist.userOwnerId = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "userOwnerId"));
        playlist.name = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "name"));
        playlist.type = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "type"));
        playlist.serverUrl = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "serverUrl"));
        playlist.username = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "username"));
        playlist.password = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "password"));
        // The flag is stored as an integer, and any nonzero value counts as active.
        playlist.isActive = cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "isActive")) != 0;
        int added = CursorUtil.getColumnIndexOrThrow(cursor, "addedDate");
        // The isNull check hands a NULL date to toDate as null rather than the number getLong
        // would read.
        playlist.addedDate = AppUtils.toDate(cursor.isNull(added) ? null : cursor.getLong(added));
        int updated = CursorUtil.getColumnIndexOrThrow(cursor, "lastUpdateDate");
        playlist.lastUpdateDate = AppUtils.toDate(cursor.isNull(updated) ? null : cursor.getLong(updated));
        playlist.epgUrl = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "epgUrl"));
        return playlist;
    }

    @Override
    protected void finalize() {
        statement.release();
    }
}
