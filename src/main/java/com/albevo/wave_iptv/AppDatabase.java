/*
 * Builds the app's one Room database once and hands out a DAO for each kind of stored data.
 * getInstance creates it under a class lock, chaining one migration per schema step from version 6
 * up to the declared version 23 and registering a creation callback; isInitialized and isAvailable
 * read that instance or force it open. Four DAOs are plain classes built with this database on
 * their first request and kept in fields, while Room implements the abstract accessors. The static
 * SQL helpers add a table and a trigger that the entity list does not declare, and migrate applies
 * both.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.epg.EpgRepositoryImpl;
import app.groups.dao.GroupDaoImpl;
import app.groups.dao.PlaylistDaoImpl;
import app.ui.AppDatabaseCallback;
import app.ui.AppDatabaseMigration;
import app.ui.DataHolder;
import app.util.AppUtils;

import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.dao.CustomGroupEntryDao;
import com.albevo.wave_iptv.dao.EpisodeProgressDao;
import com.albevo.wave_iptv.dao.FilmProgressDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupLockDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.albevo.wave_iptv.dao.MovieFavoriteDao;
import com.albevo.wave_iptv.dao.ParentalCodeDao;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.PlaylistSyncMappingDao;
import com.albevo.wave_iptv.dao.SerieFavoriteDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.dao.WatchHistoryDao;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.GroupLockEntity;
import com.albevo.wave_iptv.entity.GroupVisibilityEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.PlaylistSyncMappingEntity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

/**
 * The app's Room database, file iptv_database. Groups, playlists, programmes and group locks come
 * from the hand-written DAOs of the first commit; Room generates the others.
 */
@Database(entities = {
        UserEntity.class, PlaylistEntity.class, GroupEntity.class, ChaineTVEntity.class, FilmEntity.class,
        SerieEntity.class, EpisodeEntity.class, EPGEntity.class, ContentHashEntity.class,
        ChaineFavoriteEntity.class, MovieFavoriteEntity.class, SerieFavoriteEntity.class,
        FilmProgressEntity.class, EpisodeProgressEntity.class, WatchHistoryEntity.class,
        GroupLockEntity.class, GroupVisibilityEntity.class, ParentalCodeEntity.class,
        CustomGroupEntryEntity.class, PlaylistSyncMappingEntity.class},
        version = 23, exportSchema = false)
@TypeConverters({AppUtils.class})
public abstract class AppDatabase extends RoomDatabase {

    // Also the file name handed to Room.databaseBuilder, so changing it would start a new, empty
    // database file.
    public static final String DATABASE_NAME = "iptv_database";

    // volatile, so a thread that skips the lock in getInstance sees a fully built database rather
    // than a partly built one.
    private static volatile AppDatabase INSTANCE;

    // Cached hand-written DAOs, each null until its getter first runs.
    private GroupDao groupDao;
    private PlaylistDao playlistDao;
    private EPGDao epgDao;
    private GroupLockDao groupLockDao;

    // Double-checked locking: the outer null test keeps the lock off the common path once built,
    // and the inner test stops two threads that both saw null from building two databases.
    public static AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding on to an activity.
                    // Each migration covers one version step, 6 to 7 through 22 to 23, and Room
                    // chains them for an older file: a version 20 file runs 20 to 21, 21 to 22,
                    // then 22 to 23. No fallback is set, so a file below version 6 has no path and
                    // opening it fails.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .addMigrations(
                                    new AppDatabaseMigration(6, 7, 8),
                                    new AppDatabaseMigration(7, 8, 14),
                                    new AppDatabaseMigration(8, 9, 15),
                                    new AppDatabaseMigration(9, 10, 16),
                                    new AppDatabaseMigration(10, 11, 0),
                                    new AppDatabaseMigration(11, 12, 1),
                                    new AppDatabaseMigration(12, 13, 2),
                                    new AppDatabaseMigration(13, 14, 3),
                                    new AppDatabaseMigration(14, 15, 4),
                                    new AppDatabaseMigration(15, 16, 5),
                                    new AppDatabaseMigration(16, 17, 6),
                                    new AppDatabaseMigration(17, 18, 7),
                                    new AppDatabaseMigration(18, 19, 9),
                                    new AppDatabaseMigration(19, 20, 10),
                                    new AppDatabaseMigration(20, 21, 11),
                                    new AppDatabaseMigration(21, 22, 12),
                                    new AppDatabaseMigration(22, 23, 13))
                            .addCallback(new AppDatabaseCallback())
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    /** True once getInstance has built the database and it is still open. */
    public static boolean isInitialized(Context context) {
        // Reads the field once so the null test and isOpen see the same object; unlike isAvailable
        // this never builds or opens the database.
        AppDatabase db = INSTANCE;
        return db != null && db.isOpen();
    }

    /** True when the database can be opened for writing. */
    public static boolean isAvailable(Context context) {
        try {
            // Asking for the writable database actually opens the file, running any pending
            // migrations and the callback, so a failure in either is logged and reported here as
            // false.
            getInstance(context).getOpenHelper().getWritableDatabase();
            return true;
        } catch (Exception e) {
            Log.e("AppDatabase", "Base de données indisponible", e);
            return false;
        }
    }

    /**
     * Keeps the favourite flag of a channel when the import writes the channel again: a channel
     * that has a row in chaine_favorites comes back as a favourite.
     */
    public static void applyFavoritesProtectionTriggers(SupportSQLiteDatabase db) {
        // Fires after every insert into chaines_tv; the WHEN clause needs the same channel id,
        // user and playlist in chaine_favorites, so a favourite saved under another user or
        // playlist leaves the new row unchanged. IF NOT EXISTS makes a repeated call harmless.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS protect_chaine_favorites AFTER INSERT ON chaines_tv "
                + "WHEN EXISTS (SELECT 1 FROM chaine_favorites f WHERE f.chaineId = NEW.id AND f.userId = NEW.userId AND f.playlistId = NEW.playlistId) "
                + "BEGIN UPDATE chaines_tv SET isFavorite = 1 WHERE id = NEW.id AND userId = NEW.userId AND playlistId = NEW.playlistId; END");
    }

    /** Tables that no entity declares: series progress. */
    public static void createAdditionalTables(SupportSQLiteDatabase db) {
        // One row per user, playlist and series through the composite primary key; the foreign
        // keys remove a user's or playlist's rows when that user or playlist is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS serie_progress (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, serieId INTEGER NOT NULL, lastSeasonWatched INTEGER NOT NULL, lastEpisodeWatched INTEGER NOT NULL, isWatched INTEGER NOT NULL DEFAULT 0, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, serieId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
        // The primary key starts with userId, so lookups by playlist alone, including the cascade
        // from playlists, need this separate index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_serie_progress_playlistId` ON `serie_progress` (`playlistId`)");
    }

    /** Step 20 -> 21: the additional tables and the favourites triggers. */
    public static void migrate(v2.MigrationDatabase db) {
        // Both statements use IF NOT EXISTS, so running this on a database that already has the
        // table or trigger changes nothing.
        createAdditionalTables(db.database);
        applyFavoritesProtectionTriggers(db.database);
    }

    // Room generates the implementations of these abstract accessors when it builds the database
    // class.
    public abstract ChaineTVDao channelDao();

    public abstract FilmDao filmDao();

    public abstract SerieDao serieDao();

    public abstract EpisodeDao episodeDao();

    public abstract UserDao userDao();

    public abstract ContentHashDao contentHashDao();

    public abstract ChaineFavoriteDao chaineFavoriteDao();

    public abstract MovieFavoriteDao movieFavoriteDao();

    public abstract SerieFavoriteDao serieFavoriteDao();

    public abstract FilmProgressDao filmProgressDao();

    public abstract EpisodeProgressDao episodeProgressDao();

    public abstract WatchHistoryDao watchHistoryDao();

    public abstract GroupVisibilityDao groupVisibilityDao();

    public abstract ParentalCodeDao parentalCodeDao();

    public abstract CustomGroupEntryDao customGroupEntryDao();

    public abstract PlaylistSyncMappingDao playlistSyncMappingDao();

    // Built with this database on the first call and reused afterwards; the playlist, EPG and
    // group lock getters below follow the same pattern.
    public GroupDao groupDao() {
        if (groupDao == null) {
            groupDao = new GroupDaoImpl(this);
        }
        return groupDao;
    }

    public PlaylistDao playlistDao() {
        if (playlistDao == null) {
            playlistDao = new PlaylistDaoImpl(this);
        }
        return playlistDao;
    }

    public EPGDao epgDao() {
        if (epgDao == null) {
            epgDao = new EpgRepositoryImpl(this);
        }
        return epgDao;
    }

    public GroupLockDao groupLockDao() {
        if (groupLockDao == null) {
            // DataHolder is the object that serves as the group lock DAO here.
            groupLockDao = new DataHolder(this);
        }
        return groupLockDao;
    }
}
