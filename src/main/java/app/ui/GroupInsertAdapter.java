/*
 * Room insertion adapter whose SQL and parameter binding are both picked by kind, so one class
 * serves several tables; createQuery and bind must agree on column order for each kind. The static
 * binders for groups, locks and playlists are also reused by GroupRowAdapter, whose update
 * statements start with the same column lists. Any kind other than 1, 12 and 13 falls to the
 * playlist branch in both methods.
 */
package app.ui;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.GroupLockEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.Date;

/**
 * Insert statements of the hand-written DAOs, chosen by kind: 1 programmes, 12 groups, 13 group
 * locks, 17 playlists. An id of 0 lets SQLite pick the next one.
 */
public final class GroupInsertAdapter<T> extends EntityInsertionAdapter<T> {

    public final int kind;

    public GroupInsertAdapter(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    public String createQuery() {
        switch (kind) {
            case 1:
                // With OR IGNORE, a row that breaks a constraint is skipped instead of failing the
                // insert.
                return "INSERT OR IGNORE INTO `epg` (`id`,`playlistId`,`channel`,`title`,`desc`,`start`,`stop`,`isEmpty`,`durationMinutes`,`startPosition`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            case 12:
                return "INSERT OR IGNORE INTO `groups` (`id`,`playlistId`,`categoryId`,`originalName`,`customName`,`type`,`displayOrder`,`addedOn`,`isVisible`,`userId`,`isCustom`,`accentColor`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            case 13:
                // There is no conflict clause, so SQLite's default ABORT applies, and a lock row
                // that breaks a constraint makes the statement fail.
                return "INSERT INTO `group_locks` (`userId`,`playlistId`,`groupId`,`isLocked`) VALUES (?,?,?,?)";
            default:
                // OR ABORT matches SQLite's default; a conflicting playlist makes the insert throw
                // rather than being skipped.
                return "INSERT OR ABORT INTO `playlists` (`playlistId`,`userOwnerId`,`name`,`type`,`serverUrl`,`username`,`password`,`isActive`,`addedDate`,`lastUpdateDate`,`epgUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
        }
    }

    @Override
    public void bind(SupportSQLiteStatement statement, T entity) {
        switch (kind) {
            case 1: {
                EPGEntity e = (EPGEntity) entity;
                // Parameters 1 to 10 follow the column list of kind 1 in createQuery.
                statement.bindLong(1, e.id);
                bindLong(statement, 2, e.channelId);
                bindString(statement, 3, e.channelKey);
                bindString(statement, 4, e.title);
                bindString(statement, 5, e.description);
                bindString(statement, 6, e.startTime);
                bindString(statement, 7, e.stopTime);
                // Booleans are stored as 1 or 0.
                statement.bindLong(8, e.hasArchive ? 1 : 0);
                statement.bindLong(9, e.durationMinutes);
                statement.bindLong(10, e.progressPercent);
                break;
            }
            case 12:
                bindGroup(statement, (GroupEntity) entity);
                break;
            case 13:
                bindLock(statement, (GroupLockEntity) entity);
                break;
            default:
                bindPlaylist(statement, (PlaylistEntity) entity);
                break;
        }
    }

    /**
     * Binds parameters 1 to 12 in the groups column order; GroupRowAdapter's update adds the WHERE
     * id as parameter 13 after this.
     */
    static void bindGroup(SupportSQLiteStatement statement, GroupEntity g) {
        statement.bindLong(1, g.id);
        statement.bindLong(2, g.playlistId);
        bindString(statement, 3, g.categoryId);
        bindString(statement, 4, g.originalName);
        bindString(statement, 5, g.customName);
        bindString(statement, 6, g.type);
        statement.bindLong(7, g.order);
        bindDate(statement, 8, g.addedOn);
        statement.bindLong(9, g.isVisible ? 1 : 0);
        bindLong(statement, 10, g.userId);
        statement.bindLong(11, g.isCustom ? 1 : 0);
        bindString(statement, 12, g.accentColor);
    }

    /**
     * Binds parameters 1 to 4; the lock update reuses them and adds the same three keys as
     * parameters 5 to 7.
     */
    static void bindLock(SupportSQLiteStatement statement, GroupLockEntity l) {
        statement.bindLong(1, l.userId);
        statement.bindLong(2, l.playlistId);
        statement.bindLong(3, l.groupId);
        statement.bindLong(4, l.isLocked ? 1 : 0);
    }

    /**
     * Binds parameters 1 to 11; the playlist update adds the key as parameter 12.
     */
    static void bindPlaylist(SupportSQLiteStatement statement, PlaylistEntity p) {
        statement.bindLong(1, p.playlistId);
        statement.bindLong(2, p.userOwnerId);
        bindString(statement, 3, p.name);
        bindString(statement, 4, p.type);
        bindString(statement, 5, p.serverUrl);
        bindString(statement, 6, p.username);
        bindString(statement, 7, p.password);
        statement.bindLong(8, p.isActive ? 1 : 0);
        bindDate(statement, 9, p.addedDate);
        bindDate(statement, 10, p.lastUpdateDate);
        bindString(statement, 11, p.epgUrl);
    }

    /**
     * A null value is bound as an explicit SQL NULL rather than passed to bindString.
     */
    static void bindString(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Takes a boxed Long so nullable ids and dates bind as NULL instead of 0.
     */
    static void bindLong(SupportSQLiteStatement statement, int index, Long value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, value);
        }
    }

    static void bindDate(SupportSQLiteStatement statement, int index, Date value) {
        // Dates are stored as epoch milliseconds, and null stays NULL; for example, a Date 1000 ms
        // after the epoch binds 1000.
        bindLong(statement, index, value == null ? null : value.getTime());
    }
}
