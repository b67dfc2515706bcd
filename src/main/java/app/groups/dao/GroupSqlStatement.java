package app.groups.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Prepared UPDATE and DELETE statements of the groups, group_locks and playlists DAOs, chosen by
 * kind. Callers bind the ? placeholders in the order they appear.
 */
public final class GroupSqlStatement extends SharedSQLiteStatement {

    public final int kind;

    public GroupSqlStatement(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        switch (kind) {
            case 0:
                return "UPDATE groups SET isVisible = 1 WHERE playlistId = ?";
            case 1:
                return "UPDATE groups SET customName = ? WHERE id = ?";
            case 2:
                return "DELETE FROM groups WHERE type = ? AND playlistId = ?";
            case 3:
                return "UPDATE groups SET isVisible = ? WHERE playlistId = ?";
            case 4:
                return "DELETE FROM groups WHERE playlistId = ?";
            case 5:
                return "DELETE FROM group_locks WHERE userId = ? AND playlistId = ? AND groupId = ?";
            case 14:
                // Bound as (old owner, new owner).
                return "UPDATE playlists SET userOwnerId = ?2 WHERE userOwnerId = ?1";
            case 15:
                return "DELETE FROM playlists WHERE playlistId = ?";
            case 16:
                return "UPDATE playlists SET isActive = 0 WHERE userOwnerId = ?";
            case 17:
                return "DELETE FROM playlists WHERE userOwnerId = ?";
            case 18:
                return "UPDATE playlists SET lastUpdateDate = ? WHERE playlistId = ?";
            case 27:
                // Bound as (name, playlistId, name): the group whose playlist name is name gets it
                // back as its shown name.
                return "UPDATE groups SET customName = ? WHERE playlistId = ? AND originalName = ?";
            case 28:
                // Bound as (playlistId, playlistId, userId, playlistId, userId, playlistId, userId):
                // keeps the first group of each name and type, and any group that content uses.
                return "DELETE FROM groups WHERE playlistId = ? AND id NOT IN (SELECT MIN(id) FROM groups WHERE playlistId = ? AND (userId = ? OR userId IS NULL) GROUP BY originalName, type)"
                        + " AND id NOT IN (SELECT groupId FROM chaines_tv WHERE playlistId = ? AND userId = ? AND groupId IS NOT NULL)"
                        + " AND id NOT IN (SELECT groupId FROM films WHERE playlistId = ? AND userId = ? AND groupId IS NOT NULL)";
            default:
                return "UPDATE groups SET displayOrder = ? WHERE id = ?";
        }
    }
}
