/*
 * Room update and delete adapter that, like GroupInsertAdapter, picks both its SQL and its binding
 * by kind. Updates reuse GroupInsertAdapter's binders for the SET list and then bind the key for
 * the WHERE clause, so the SET column order must match those binders. Any kind other than 13, 14,
 * 15 and 19 falls to the playlist delete.
 */
package app.ui;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.GroupLockEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

/**
 * Update and delete statements of the hand-written DAOs, chosen by kind: 13 group update, 14 group
 * delete, 15 group lock update, 19 playlist update, 20 playlist delete. Rows are found by key.
 */
public final class GroupRowAdapter<T> extends EntityDeletionOrUpdateAdapter<T> {

    public final int kind;

    public GroupRowAdapter(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    public String createQuery() {
        switch (kind) {
            case 13:
                // Twelve SET placeholders come first, then the WHERE id as the 13th; the row's id
                // is set to its own value.
                return "UPDATE OR ABORT `groups` SET `id` = ?,`playlistId` = ?,`categoryId` = ?,`originalName` = ?,`customName` = ?,`type` = ?,`displayOrder` = ?,`addedOn` = ?,`isVisible` = ?,`userId` = ?,`isCustom` = ?,`accentColor` = ? WHERE `id` = ?";
            case 14:
                return "DELETE FROM `groups` WHERE `id` = ?";
            case 15:
                // SET and WHERE bind the same key values, so the lock keeps its keys and only
                // isLocked can change.
                return "UPDATE OR ABORT `group_locks` SET `userId` = ?,`playlistId` = ?,`groupId` = ?,`isLocked` = ? WHERE `userId` = ? AND `playlistId` = ? AND `groupId` = ?";
            case 19:
                return "UPDATE OR ABORT `playlists` SET `playlistId` = ?,`userOwnerId` = ?,`name` = ?,`type` = ?,`serverUrl` = ?,`username` = ?,`password` = ?,`isActive` = ?,`addedDate` = ?,`lastUpdateDate` = ?,`epgUrl` = ? WHERE `playlistId` = ?";
            default:
                return "DELETE FROM `playlists` WHERE `playlistId` = ?";
        }
    }

    @Override
    public void bind(SupportSQLiteStatement statement, T entity) {
        switch (kind) {
            case 13: {
                GroupEntity g = (GroupEntity) entity;
                GroupInsertAdapter.bindGroup(statement, g);
                // The key for WHERE, after the twelve SET parameters.
                statement.bindLong(13, g.id);
                break;
            }
            case 14:
                // A delete binds only the id; the entity's other fields are ignored.
                statement.bindLong(1, ((GroupEntity) entity).id);
                break;
            case 15: {
                GroupLockEntity l = (GroupLockEntity) entity;
                GroupInsertAdapter.bindLock(statement, l);
                statement.bindLong(5, l.userId);
                statement.bindLong(6, l.playlistId);
                statement.bindLong(7, l.groupId);
                break;
            }
            case 19: {
                PlaylistEntity p = (PlaylistEntity) entity;
                GroupInsertAdapter.bindPlaylist(statement, p);
                // The key for WHERE, after the eleven SET parameters.
                statement.bindLong(12, p.playlistId);
                break;
            }
            default:
                statement.bindLong(1, ((PlaylistEntity) entity).playlistId);
                break;
        }
    }
}
