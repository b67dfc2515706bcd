/*
 * Applies one of a series of SQLite schema changes to the app's database, chosen by a step number
 * fixed at construction. The only entry point is apply, which switches on that step and runs a
 * self-contained block of SQL against the MigrationDatabase it is given. Most blocks add columns,
 * indexes or tables. Some rebuild a table by creating a copy with the new definition, copying rows
 * across, dropping the old table and renaming the copy. Failures are handled per block: some
 * rethrow after logging or cleaning up, others log and continue so that a change already present
 * does not stop the run. The start and end versions go only to the DatabaseMigration superclass,
 * and no instance state changes after construction.
 */
package app.ui;

import android.database.Cursor;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;

import q2.DatabaseMigration;
import util.MessageBuilder;
import v2.MigrationDatabase;

/**
 * Each instance handles exactly one step. The version numbers in the log messages are the only
 * link between a step value and a schema version, and they do not follow step order: step 15 logs
 * 8 -> 9 and the default branch logs 9 -> 10.
 */
public final class AppDatabaseMigration extends DatabaseMigration {
    // Selects which schema migration this instance applies
    public final int step;

    /**
     * startVersion and endVersion are handed to the superclass unchanged. The step is stored
     * separately and is never checked against them, so whoever builds the instance must pair each
     * step with the right version range.
     */
    public AppDatabaseMigration(int startVersion, int endVersion, int step) {
        // The superclass keeps the version pair. Nothing in this class reads it back.
        super(startVersion, endVersion);
        // apply reads this value on every call to pick its branch. Any value that no case matches,
        // including negative numbers, falls into the default branch.
        this.step = step;
    }

    /**
     * Runs the block for this.step. Exceptions that a block rethrows leave this method, so the
     * caller sees the failure. Blocks that catch and only log let the method return normally even
     * if their statement did not run.
     */
    @Override
    public final void apply(MigrationDatabase database) {
        // Declared outside the switch but used only by step 1. There they hold the first existing
        // user and playlist ids, or the ids of rows step 1 creates itself.
        Long userId;
        Long playlistId;
        // Each case ends with break, so no block falls through into the next one. Step 7 breaks
        // from inside its try, and its finally block still runs before the switch is left.
        switch (this.step) {
            // Replaces the unique index on groups (playlistId, originalName) with one that also
            // covers type. With the new index, two groups in one playlist can share an
            // originalName as long as their type differs.
            case 0:
                Log.d("AppDatabase", "Migration 10 -> 11 : Mise à jour de l'index unique sur groups pour inclure le type");
                try {
                    // The old index has to go first. While it exists it would still reject a
                    // second group with the same name in the same playlist, whatever the type.
                    database.execSQL("DROP INDEX IF EXISTS `index_groups_playlistId_originalName`");
                    // IF NOT EXISTS lets the step run again without error. If existing rows
                    // already repeat the same (playlistId, originalName, type), the index creation
                    // fails and the exception reaches the catch below.
                    database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_groups_playlistId_originalName_type` ON `groups` (`playlistId`, `originalName`, `type`)");
                    Log.d("AppDatabase", "Migration 10 -> 11 terminée : groupes avec même nom mais types différents maintenant autorisés");
                } catch (Exception e) {
                    Log.e("AppDatabase", "Erreur lors de la migration 10 -> 11", e);
                    // Rethrown after logging so the failed step is not treated as done.
                    throw e;
                }
                break;
            // Rebuilds films, series and chaines_tv with the composite primary key (id, userId,
            // playlistId), and rebuilds the six dependent tables next to them. It works in four
            // phases: make sure a user and a playlist exist and fill NULL owner columns, create
            // the *_new tables, copy the rows, then drop the old tables, rename the new ones and
            // add indexes. The order matters, because NOT NULL key columns in the new tables would
            // reject the NULLs that the first phase removes.
            case 1:
                Log.d("AppDatabase", "Migration 11 -> 12 : Passage aux clés primaires composites SANS PERTE DE DONNÉES");
                try {
                    Log.d("AppDatabase", "Migration 11->12 : Vérification/correction des données existantes");
                    // ORDER BY with LIMIT 1 picks the lowest existing userId. That user becomes
                    // the owner of every film, series and channel row that has no userId.
                    Cursor userCursor = database.query("SELECT userId FROM users ORDER BY userId LIMIT 1");
                    // moveToFirst returns false on an empty result. That leaves userId null, and
                    // the branch further down then creates a default user.
                    if (userCursor.moveToFirst()) {
                        userId = Long.valueOf(userCursor.getLong(0));
                    } else {
                        userId = null;
                    }
                    // The cursor is closed by hand on the normal path. If getLong throws first,
                    // the exception goes to the outer catch without this close running.
                    userCursor.close();
                    // Same lookup for playlists: the lowest playlistId, or null when the table has
                    // no rows.
                    Cursor playlistCursor = database.query("SELECT playlistId FROM playlists ORDER BY playlistId LIMIT 1");
                    if (playlistCursor.moveToFirst()) {
                        playlistId = Long.valueOf(playlistCursor.getLong(0));
                    } else {
                        playlistId = null;
                    }
                    playlistCursor.close();
                    // Reached only when users was empty. The inserted row uses the fixed id 1, and
                    // the local is set to match so that later statements use that id.
                    if (userId == null) {
                        // strftime('%s', 'now') gives whole seconds since the Unix epoch, and
                        // multiplying by 1000 turns that into milliseconds with second precision.
                        // For example, 42 seconds becomes 42000.
                        database.execSQL("INSERT INTO users (userId, name, avatar, created_at) VALUES (1, 'Utilisateur Principal', 'profil1', strftime('%s', 'now') * 1000)");
                        userId = 1L;
                        Log.d("AppDatabase", "Migration 11->12 : Utilisateur par défaut créé avec ID " + userId);
                    }
                    if (playlistId == null) {
                        // The new playlist's userOwnerId is bound to the userId found or created
                        // above. This way the default playlist always belongs to a row that exists
                        // in users.
                        database.execSQL("INSERT INTO playlists (playlistId, userOwnerId, name, type, isActive, addedDate) VALUES (1, ?, 'Playlist Principale', 'M3U_URL', 1, strftime('%s', 'now') * 1000)", new Object[]{userId});
                        playlistId = 1L;
                        Log.d("AppDatabase", "Migration 11->12 : Playlist par défaut créée avec ID " + playlistId);
                    }
                    // The table names come from this fixed three-element array, so they can be
                    // concatenated into the SQL. The ids are bound as parameters. Only rows whose
                    // column is NULL change, and rows that already have an owner keep it.
                    for (String table : new String[]{"films", "series", "chaines_tv"}) {
                        database.execSQL("UPDATE " + table + " SET userId = ? WHERE userId IS NULL", new Object[]{userId});
                        database.execSQL("UPDATE " + table + " SET playlistId = ? WHERE playlistId IS NULL", new Object[]{playlistId});
                    }
                    Log.d("AppDatabase", "Migration 11->12 : Données existantes corrigées (userId=" + userId + ", playlistId=" + playlistId + ")");
                    Log.d("AppDatabase", "Migration 11->12 : Création des nouvelles tables avec clés composites");
                    // CREATE TABLE IF NOT EXISTS means a films_new left over from an earlier run
                    // is reused rather than replaced. userId and playlistId are NOT NULL because
                    // they are part of the composite primary key.
                    database.execSQL("CREATE TABLE IF NOT EXISTS films_new (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, idGroupe INTEGER NOT NULL DEFAULT 0, nom TEXT, urlStream TEXT, logoUrl TEXT, description TEXT, note TEXT, groupe TEXT DEFAULT 'Outros', category_id TEXT, type TEXT, tvgId TEXT, qualite TEXT, langue TEXT, annee INTEGER, backdropUrl TEXT, realisateur TEXT, acteurs TEXT, genres TEXT, duree TEXT, dateSortie TEXT, trailerUrl TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), extension TEXT, film_progress INTEGER NOT NULL DEFAULT 0, film_duration INTEGER NOT NULL DEFAULT 0, is_watched INTEGER NOT NULL DEFAULT 0, group_order INTEGER NOT NULL DEFAULT 0,groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    database.execSQL("CREATE TABLE IF NOT EXISTS series_new (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, nom TEXT, urlStream TEXT, logoUrl TEXT, groupe TEXT DEFAULT 'Outros', description TEXT, note TEXT, idGroupe INTEGER NOT NULL DEFAULT 0, episodeProgress INTEGER NOT NULL DEFAULT 0, episodeDuration INTEGER NOT NULL DEFAULT 0, tvgId TEXT, qualite TEXT, isWatched INTEGER NOT NULL DEFAULT 0, backdropUrl TEXT, trailerUrl TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), extension TEXT, category_id TEXT, group_order INTEGER NOT NULL DEFAULT 0, genres TEXT, dateSortie TEXT, dureeEpisode INTEGER NOT NULL DEFAULT 0, acteurs TEXT, realisateur TEXT, nomSerie TEXT, saisonN INTEGER NOT NULL DEFAULT 0, episodeN INTEGER NOT NULL DEFAULT 0, titreEpisode TEXT, groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    database.execSQL("CREATE TABLE IF NOT EXISTS chaines_tv_new (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, nom TEXT, urlStream TEXT, logoUrl TEXT, tvgId TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), tv_archive INTEGER NOT NULL DEFAULT 0, tvArchiveDuration INTEGER DEFAULT 0, category_id TEXT, displayOrder INTEGER DEFAULT -1, originalOrder INTEGER DEFAULT -1, idGroupe INTEGER NOT NULL DEFAULT 0, groupe TEXT DEFAULT 'Outros', isFavorite INTEGER NOT NULL DEFAULT 0, group_order INTEGER NOT NULL DEFAULT 0, groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    Log.d("AppDatabase", "Migration 11->12 : Nouvelles tables créées avec succès");
                    Log.d("AppDatabase", "Migration 11->12 : Création des nouvelles tables dépendantes (favoris, progression)");
                    // These six CREATE TABLE statements have no IF NOT EXISTS, so a leftover table
                    // with the same name makes this step throw. The catch block drops every *_new
                    // table, so the next attempt starts without them.
                    database.execSQL("CREATE TABLE movie_favorites_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, movieId INTEGER NOT NULL, addedDate INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(userId, playlistId, movieId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    database.execSQL("CREATE TABLE serie_favorites_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, serieId INTEGER NOT NULL, addedDate INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(userId, playlistId, serieId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    database.execSQL("CREATE TABLE chaine_favorites_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, chaineId INTEGER NOT NULL, addedDate INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(userId, playlistId, chaineId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    database.execSQL("CREATE TABLE film_progress_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, filmId INTEGER NOT NULL, progress INTEGER NOT NULL, duration INTEGER NOT NULL, isWatched INTEGER NOT NULL DEFAULT 0, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, filmId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    database.execSQL("CREATE TABLE serie_progress_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, serieId INTEGER NOT NULL, lastSeasonWatched INTEGER NOT NULL, lastEpisodeWatched INTEGER NOT NULL, isWatched INTEGER NOT NULL DEFAULT 0, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, serieId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    // Unlike the other eight tables, episodes keeps a single-column TEXT primary
                    // key, and its userId and playlistId stay nullable.
                    database.execSQL("CREATE TABLE episodes_new (id TEXT NOT NULL, userId INTEGER, playlistId INTEGER, serie_id TEXT, episodeNum INTEGER NOT NULL, title TEXT, season INTEGER NOT NULL, containerExtension TEXT, durationSecs INTEGER NOT NULL, duration TEXT, videoCodec TEXT, videoWidth INTEGER NOT NULL, videoHeight INTEGER NOT NULL, videoFrameRate TEXT, audioCodec TEXT, audioChannels INTEGER NOT NULL, audioLanguage TEXT, audioBitrate INTEGER NOT NULL, bitrate INTEGER NOT NULL, added TEXT, directSource TEXT, thumbnailUrl TEXT, episodeProgress INTEGER NOT NULL DEFAULT 0, episodeDuration INTEGER NOT NULL DEFAULT 0, isWatched INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(id), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    Log.d("AppDatabase", "Migration 11->12 : Migration des données existantes vers les nouvelles tables");
                    // userId and playlistId are concatenated into the SQL as decimal digits. For
                    // example, with userId 3 and playlistId 7 the SELECT reads COALESCE(userId,
                    // 3), COALESCE(playlistId, 7). The NULL owners were already filled by the
                    // UPDATE loop above, so these COALESCE calls substitute the same values. Two
                    // old rows with the same id, userId and playlistId would break the new primary
                    // key, and the insert would throw into the catch block.
                    database.execSQL("INSERT INTO films_new (id, userId, playlistId, idGroupe, nom, urlStream, logoUrl, description, note, groupe, category_id, type, tvgId, qualite, langue, annee, backdropUrl, realisateur, acteurs, genres, duree, dateSortie, trailerUrl, dateAjout, extension, film_progress, film_duration, is_watched, group_order, groupId) SELECT id, COALESCE(userId, " + userId + "), COALESCE(playlistId, " + playlistId + "), COALESCE(idGroupe, 0), nom, urlStream, logoUrl, description, note, COALESCE(groupe, 'Outros'), category_id, type, tvgId, qualite, langue, annee, backdropUrl, realisateur, acteurs, genres, duree, dateSortie, trailerUrl, COALESCE(dateAjout, strftime('%s', 'now') * 1000), extension, COALESCE(film_progress, 0), COALESCE(film_duration, 0), COALESCE(is_watched, 0), COALESCE(group_order, 0), groupId FROM films");
                    // COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) need
                    // no empty check. The count is used only in log messages.
                    Cursor filmCountCursor = database.query("SELECT COUNT(*) FROM films_new");
                    filmCountCursor.moveToFirst();
                    int filmCount = filmCountCursor.getInt(0);
                    filmCountCursor.close();
                    Log.d("AppDatabase", "Migration 11->12 : " + filmCount + " films migrés");
                    // Copies series in the same way. Counters and flags that were NULL become 0 so
                    // they fit the NOT NULL columns, and a NULL groupe becomes 'Outros'.
                    database.execSQL("INSERT INTO series_new (id, userId, playlistId, nom, urlStream, logoUrl, groupe, description, note, idGroupe, episodeProgress, episodeDuration, tvgId, qualite, nomSerie, saisonN, episodeN, titreEpisode, isWatched, genres, dateSortie, dureeEpisode, acteurs, realisateur, backdropUrl, trailerUrl, dateAjout, extension, category_id, group_order, groupId) SELECT id, COALESCE(userId, " + userId + "), COALESCE(playlistId, " + playlistId + "), nom, urlStream, logoUrl, COALESCE(groupe, 'Outros'), description, note, COALESCE(idGroupe, 0), COALESCE(episodeProgress, 0), COALESCE(episodeDuration, 0), tvgId, qualite, nomSerie, COALESCE(saisonN, 0), COALESCE(episodeN, 0), titreEpisode, COALESCE(isWatched, 0), genres, dateSortie, COALESCE(dureeEpisode, 0), acteurs, realisateur, backdropUrl, trailerUrl, COALESCE(dateAjout, strftime('%s', 'now') * 1000), extension, category_id, COALESCE(group_order, 0), groupId FROM series");
                    Cursor serieCountCursor = database.query("SELECT COUNT(*) FROM series_new");
                    serieCountCursor.moveToFirst();
                    int serieCount = serieCountCursor.getInt(0);
                    serieCountCursor.close();
                    Log.d("AppDatabase", "Migration 11->12 : " + serieCount + " séries migrées");
                    // Copies channels. A NULL displayOrder or originalOrder becomes -1, which
                    // matches the column defaults of the new table.
                    database.execSQL("INSERT INTO chaines_tv_new (id, userId, playlistId, nom, urlStream, logoUrl, tvgId, dateAjout, tv_archive, tvArchiveDuration, category_id, displayOrder, originalOrder, idGroupe, groupe, isFavorite, group_order, groupId) SELECT id, COALESCE(userId, " + userId + "), COALESCE(playlistId, " + playlistId + "), nom, urlStream, logoUrl, tvgId, COALESCE(dateAjout, strftime('%s', 'now') * 1000), COALESCE(tv_archive, 0), COALESCE(tvArchiveDuration, 0), category_id, COALESCE(displayOrder, -1), COALESCE(originalOrder, -1), COALESCE(idGroupe, 0), COALESCE(groupe, 'Outros'), COALESCE(isFavorite, 0), COALESCE(group_order, 0), groupId FROM chaines_tv");
                    Cursor chaineCountCursor = database.query("SELECT COUNT(*) FROM chaines_tv_new");
                    chaineCountCursor.moveToFirst();
                    int chaineCount = chaineCountCursor.getInt(0);
                    chaineCountCursor.close();
                    Log.d("AppDatabase", "Migration 11->12 : " + chaineCount + " chaînes TV migrées");
                    // The favourite and progress tables are copied column for column with no
                    // COALESCE. A NULL userId or playlistId in any of them breaks the NOT NULL key
                    // of the new table, and the whole step fails.
                    database.execSQL("INSERT INTO movie_favorites_new (userId, playlistId, movieId, addedDate) SELECT userId, playlistId, movieId, addedDate FROM movie_favorites");
                    database.execSQL("INSERT INTO serie_favorites_new (userId, playlistId, serieId, addedDate) SELECT userId, playlistId, serieId, addedDate FROM serie_favorites");
                    database.execSQL("INSERT INTO chaine_favorites_new (userId, playlistId, chaineId, addedDate) SELECT userId, playlistId, chaineId, addedDate FROM chaine_favorites");
                    database.execSQL("INSERT INTO film_progress_new (userId, playlistId, filmId, progress, duration, isWatched, lastWatchedDate) SELECT userId, playlistId, filmId, progress, duration, isWatched, lastWatchedDate FROM film_progress");
                    database.execSQL("INSERT INTO serie_progress_new (userId, playlistId, serieId, lastSeasonWatched, lastEpisodeWatched, isWatched, lastWatchedDate) SELECT userId, playlistId, serieId, lastSeasonWatched, lastEpisodeWatched, isWatched, lastWatchedDate FROM serie_progress");
                    // episodes_new uses id as its primary key, so a repeated id among the old
                    // episode rows makes this insert throw.
                    database.execSQL("INSERT INTO episodes_new (id, userId, playlistId, serie_id, episodeNum, title, season, containerExtension, durationSecs, duration, videoCodec, videoWidth, videoHeight, videoFrameRate, audioCodec, audioChannels, audioLanguage, audioBitrate, bitrate, added, directSource, thumbnailUrl, episodeProgress, episodeDuration, isWatched) SELECT id, userId, playlistId, serie_id, episodeNum, title, season, containerExtension, durationSecs, duration, videoCodec, videoWidth, videoHeight, videoFrameRate, audioCodec, audioChannels, audioLanguage, audioBitrate, bitrate, added, directSource, thumbnailUrl, episodeProgress, episodeDuration, isWatched FROM episodes");
                    Log.d("AppDatabase", "Migration 11->12 : Remplacement des anciennes tables");
                    // The old tables are dropped only after every copy has succeeded. A failure
                    // before this point therefore leaves the original tables in place, with only
                    // *_new tables to clean up.
                    database.execSQL("DROP TABLE films");
                    database.execSQL("DROP TABLE series");
                    database.execSQL("DROP TABLE chaines_tv");
                    database.execSQL("DROP TABLE movie_favorites");
                    database.execSQL("DROP TABLE serie_favorites");
                    database.execSQL("DROP TABLE chaine_favorites");
                    database.execSQL("DROP TABLE film_progress");
                    database.execSQL("DROP TABLE serie_progress");
                    database.execSQL("DROP TABLE episodes");
                    // A rename can only happen once the old name is free, which is why all drops
                    // come before all renames.
                    database.execSQL("ALTER TABLE films_new RENAME TO films");
                    database.execSQL("ALTER TABLE series_new RENAME TO series");
                    database.execSQL("ALTER TABLE chaines_tv_new RENAME TO chaines_tv");
                    database.execSQL("ALTER TABLE movie_favorites_new RENAME TO movie_favorites");
                    database.execSQL("ALTER TABLE serie_favorites_new RENAME TO serie_favorites");
                    database.execSQL("ALTER TABLE chaine_favorites_new RENAME TO chaine_favorites");
                    database.execSQL("ALTER TABLE film_progress_new RENAME TO film_progress");
                    database.execSQL("ALTER TABLE serie_progress_new RENAME TO serie_progress");
                    database.execSQL("ALTER TABLE episodes_new RENAME TO episodes");
                    Log.d("AppDatabase", "Migration 11->12 : Création des index pour les performances");
                    // The indexes are created after the renames so that they are attached to the
                    // final table names. IF NOT EXISTS skips any index that already exists under
                    // the same name.
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_films_playlistId_groupId ON films (playlistId, groupId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_films_id ON films (id)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_films_userId ON films (userId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_films_groupId ON films (groupId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_series_playlistId_groupId ON series (playlistId, groupId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_series_id ON series (id)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_series_userId ON series (userId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_series_groupId ON series (groupId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_playlistId_groupId ON chaines_tv (playlistId, groupId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_tvgId ON chaines_tv (tvgId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId_displayOrder ON chaines_tv (groupId, displayOrder)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_id ON chaines_tv (id)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_userId ON chaines_tv (userId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId ON chaines_tv (groupId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_movie_favorites_userId_playlistId ON movie_favorites(userId, playlistId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_movie_favorites_movieId ON movie_favorites(movieId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_movie_favorites_addedDate ON movie_favorites(addedDate)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_serie_favorites_userId_playlistId ON serie_favorites(userId, playlistId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_serie_favorites_serieId ON serie_favorites(serieId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_serie_favorites_addedDate ON serie_favorites(addedDate)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaine_favorites_userId ON chaine_favorites(userId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaine_favorites_playlistId ON chaine_favorites(playlistId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaine_favorites_chaineId ON chaine_favorites(chaineId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_film_progress_userId_playlistId ON film_progress(userId, playlistId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_film_progress_filmId ON film_progress(filmId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_film_progress_lastWatchedDate ON film_progress(lastWatchedDate)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_serie_progress_userId_playlistId ON serie_progress(userId, playlistId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_serie_progress_serieId ON serie_progress(serieId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_serie_progress_lastWatchedDate ON serie_progress(lastWatchedDate)");
                    // These three indexes are nested prefixes of one another on (userId,
                    // playlistId, serie_id, season, episodeNum).
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_episodes_userId_playlistId_serie_id ON episodes(userId, playlistId, serie_id)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_episodes_userId_playlistId_serie_id_season ON episodes(userId, playlistId, serie_id, season)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_episodes_userId_playlistId_serie_id_season_episodeNum ON episodes(userId, playlistId, serie_id, season, episodeNum)");
                    database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_episodes_id ON episodes(id)");
                    Log.d("AppDatabase", "Migration 11 -> 12 terminée avec succès : " + filmCount + " films, " + serieCount + " séries, " + chaineCount + " chaînes TV préservées");
                    Log.d("AppDatabase", "Migration 11->12 : Nouvelles clés primaires composites (id, userId, playlistId) appliquées");
                } catch (Exception e) {
                    // Any failure from the lookups through the index creation ends up here.
                    Log.e("AppDatabase", "Erreur lors de la migration 11 -> 12", e);
                    // Drops every temporary table with IF EXISTS, so it does not matter which
                    // phase failed or which *_new tables were created. The cleanup has its own try
                    // so that an error here does not hide the original exception.
                    try {
                        database.execSQL("DROP TABLE IF EXISTS films_new");
                        database.execSQL("DROP TABLE IF EXISTS series_new");
                        database.execSQL("DROP TABLE IF EXISTS chaines_tv_new");
                        database.execSQL("DROP TABLE IF EXISTS movie_favorites_new");
                        database.execSQL("DROP TABLE IF EXISTS serie_favorites_new");
                        database.execSQL("DROP TABLE IF EXISTS chaine_favorites_new");
                        database.execSQL("DROP TABLE IF EXISTS film_progress_new");
                        database.execSQL("DROP TABLE IF EXISTS serie_progress_new");
                        database.execSQL("DROP TABLE IF EXISTS episodes_new");
                    } catch (Exception cleanupException) {
                        Log.e("AppDatabase", "Erreur lors du nettoyage des tables temporaires", cleanupException);
                    }
                    // The original exception is rethrown, not the cleanup error, so the caller
                    // sees the real cause.
                    throw e;
                }
                break;
            // Rebuilds epg with an INTEGER AUTOINCREMENT id in place of the old key. No rows are
            // carried across: the table is emptied before the swap.
            case 2:
                Log.d("AppDatabase", "Migration 12 -> 13 : Optimisation EPG - Passage de String programmeId à INTEGER id");
                try {
                    Log.d("AppDatabase", "Migration 12->13 : Vidage complet de la table EPG");
                    // Deleting every row first means the DROP below discards an empty table.
                    database.execSQL("DELETE FROM epg");
                    Log.d("AppDatabase", "Migration 12->13 : Création de la nouvelle table EPG optimisée");
                    // playlistId is nullable and cascades on playlist deletion, so a playlist's
                    // programme rows disappear along with the playlist.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `epg_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER, `channel` TEXT, `title` TEXT, `desc` TEXT, `start` TEXT, `stop` TEXT, `isEmpty` INTEGER NOT NULL DEFAULT 0, `durationMinutes` INTEGER NOT NULL DEFAULT 0, `startPosition` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    Log.d("AppDatabase", "Migration 12->13 : Création des index optimisés");
                    // In SQLite a table rename does not rename its indexes, so these keep the
                    // epg_new prefix after epg_new becomes epg.
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_new_channel` ON `epg_new` (`channel`)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_new_start` ON `epg_new` (`start`)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_new_playlistId_channel_start` ON `epg_new` (`playlistId`, `channel`, `start`)");
                    // Rejects a second programme with the same playlist, channel, start and stop.
                    // SQLite treats NULLs as distinct in unique indexes, so rows with a NULL in
                    // any of these columns do not collide.
                    database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_epg_new_playlistId_channel_start_stop` ON `epg_new` (`playlistId`, `channel`, `start`, `stop`)");
                    Log.d("AppDatabase", "Migration 12->13 : Remplacement de l'ancienne table EPG");
                    // The drop must come before the rename, which needs the name epg to be free.
                    database.execSQL("DROP TABLE `epg`");
                    database.execSQL("ALTER TABLE `epg_new` RENAME TO `epg`");
                    Log.d("AppDatabase", "Migration 12 -> 13 terminée avec succès : Table EPG vidée et optimisée avec INTEGER id");
                    Log.d("AppDatabase", "Migration 12->13 : Les données EPG seront repopulées automatiquement en arrière-plan");
                } catch (Exception e) {
                    Log.e("AppDatabase", "Erreur lors de la migration 12 -> 13", e);
                    try {
                        // Removes only the temporary table. If the failure happened after the
                        // DELETE, epg has already lost its rows.
                        database.execSQL("DROP TABLE IF EXISTS epg_new");
                    } catch (Exception cleanupException) {
                        Log.e("AppDatabase", "Erreur lors du nettoyage de la table temporaire epg_new", cleanupException);
                    }
                    throw e;
                }
                break;
            // Adds a nullable displayOrder column to chaine_favorites. Existing rows get NULL.
            case 3:
                Log.d("AppDatabase", "Migration 13 -> 14 : Ajout de displayOrder sur chaine_favorites");
                try {
                    // SQLite raises an error when the column already exists, so running this step
                    // a second time ends up in the catch.
                    database.execSQL("ALTER TABLE chaine_favorites ADD COLUMN displayOrder INTEGER");
                } catch (Exception e) {
                    // Every exception is logged as a warning and swallowed, not only the
                    // duplicate-column error. The step counts as done even if the column was not
                    // added.
                    Log.w("AppDatabase", "Colonne displayOrder déjà existante ou erreur bénigne: " + e.getMessage());
                }
                break;
            // Adds a nullable epgUrl column to playlists. The catch is empty, so any failure,
            // including an existing column, passes without a log line.
            case 4:
                try {
                    database.execSQL("ALTER TABLE playlists ADD COLUMN epgUrl TEXT");
                } catch (Exception e) {
                }
                break;
            // Adds plain indexes on playlistId for several tables. No block catches here, so a
            // missing table makes apply throw.
            case 5:
                Log.d("AppDatabase", "Migration 15 -> 16 : ajout d'index pour les FK playlistId afin de supprimer les warnings Room");
                // IF NOT EXISTS lets each index statement run again without error.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_continue_watching_playlistId` ON `continue_watching` (`playlistId`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_movie_favorites_playlistId` ON `movie_favorites` (`playlistId`)");
                // The database and four more index statements are handed to
                // MessageBuilder.executeAll in one call, and the two statements after it run
                // directly again.
                MessageBuilder.executeAll(database, "CREATE INDEX IF NOT EXISTS `index_serie_favorites_playlistId` ON `serie_favorites` (`playlistId`)", "CREATE INDEX IF NOT EXISTS `index_film_progress_playlistId` ON `film_progress` (`playlistId`)", "CREATE INDEX IF NOT EXISTS `index_serie_progress_playlistId` ON `serie_progress` (`playlistId`)", "CREATE INDEX IF NOT EXISTS `index_episode_progress_playlistId` ON `episode_progress` (`playlistId`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_playlistId` ON `watch_history` (`playlistId`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_playlistId` ON `episodes` (`playlistId`)");
                break;
            // Adds customName and isHidden to chaines_tv. Each sits in its own try, so an existing
            // customName column does not stop isHidden from being added.
            case 6:
                Log.d("AppDatabase", "Migration 16 -> 17 : Ajout des colonnes customName / isHidden sur chaines_tv");
                try {
                    // SQLite only allows ADD COLUMN with NOT NULL when a non-NULL default is
                    // given. The '' default fills every existing row.
                    database.execSQL("ALTER TABLE chaines_tv ADD COLUMN customName TEXT NOT NULL DEFAULT ''");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Migration 16 -> 17 : colonne customName déjà présente", e);
                }
                try {
                    // Existing rows get 0 from the default.
                    database.execSQL("ALTER TABLE chaines_tv ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Migration 16 -> 17 : colonne isHidden déjà présente", e);
                }
                break;
            // Rebuilds chaines_tv so that customName and isHidden end up with the same NOT NULL
            // defaults whether they came from step 6 or were added some other way. The copy, drop,
            // rename and reindex follow the pattern of step 1, but for a single table.
            case 7:
                Log.d("AppDatabase", "Migration 17 -> 18 : Harmonisation des colonnes customName / isHidden sur chaines_tv");
                // Foreign-key enforcement is switched off before the rebuild. The finally block
                // below switches it back on on every exit path.
                database.execSQL("PRAGMA foreign_keys=OFF");
                try {
                    // IF NOT EXISTS means a chaines_tv_rebuilt left over from an earlier failure
                    // is reused. There is no catch here that drops it.
                    database.execSQL("CREATE TABLE IF NOT EXISTS chaines_tv_rebuilt (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, nom TEXT, urlStream TEXT, logoUrl TEXT, tvgId TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), tv_archive INTEGER NOT NULL DEFAULT 0, tvArchiveDuration INTEGER DEFAULT 0, category_id TEXT, displayOrder INTEGER DEFAULT -1, originalOrder INTEGER DEFAULT -1, customName TEXT NOT NULL DEFAULT '', isHidden INTEGER NOT NULL DEFAULT 0, idGroupe INTEGER NOT NULL DEFAULT 0, groupe TEXT DEFAULT 'Outros', isFavorite INTEGER NOT NULL DEFAULT 0, group_order INTEGER NOT NULL DEFAULT 0, groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    // The SELECT reads customName and isHidden, so both columns must already exist
                    // in chaines_tv or this statement fails. COALESCE turns any NULL into the new
                    // column's default, for example a NULL customName into '' and a NULL isHidden
                    // into 0.
                    database.execSQL("INSERT INTO chaines_tv_rebuilt (id, userId, playlistId, nom, urlStream, logoUrl, tvgId, dateAjout, tv_archive, tvArchiveDuration, category_id, displayOrder, originalOrder, customName, isHidden, idGroupe, groupe, isFavorite, group_order, groupId) SELECT id, userId, playlistId, nom, urlStream, logoUrl, tvgId, COALESCE(dateAjout, strftime('%s', 'now') * 1000), COALESCE(tv_archive, 0), COALESCE(tvArchiveDuration, 0), category_id, COALESCE(displayOrder, -1), COALESCE(originalOrder, -1), COALESCE(customName, ''), COALESCE(isHidden, 0), COALESCE(idGroupe, 0), COALESCE(groupe, 'Outros'), COALESCE(isFavorite, 0), COALESCE(group_order, 0), groupId FROM chaines_tv");
                    // Drop then rename, so the rebuilt table takes over the original name.
                    database.execSQL("DROP TABLE chaines_tv");
                    database.execSQL("ALTER TABLE chaines_tv_rebuilt RENAME TO chaines_tv");
                    // The indexes are recreated under the names step 1 used. Dropping the old
                    // table removed its indexes, so IF NOT EXISTS finds none of them.
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_playlistId_groupId ON chaines_tv (playlistId, groupId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_tvgId ON chaines_tv (tvgId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId_displayOrder ON chaines_tv (groupId, displayOrder)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_id ON chaines_tv (id)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_userId ON chaines_tv (userId)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId ON chaines_tv (groupId)");
                    Log.d("AppDatabase", "Migration 17 -> 18 terminée : customName désormais NOT NULL avec valeur par défaut");
                    // The break sits inside the try, so the finally clause runs before control
                    // leaves the switch. On an exception there is no catch, and the exception
                    // propagates after the finally has run.
                    break;
                } finally {
                    // Runs whether the rebuild succeeded or threw.
                    database.execSQL("PRAGMA foreign_keys=ON");
                }
            // Adds last_active_at to users and gives every existing user a value. There is no try,
            // so if the column already exists the ALTER throws out of apply.
            case 8:
                database.execSQL("ALTER TABLE users ADD COLUMN last_active_at INTEGER");
                // strftime returns text, which CAST turns into an integer number of seconds before
                // the multiplication. For example, '42' becomes 42 and then 42000 milliseconds.
                database.execSQL("UPDATE users SET last_active_at = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE last_active_at IS NULL");
                break;
            // Creates group_locks, keyed by user, playlist and group. Deleting the referenced
            // user, playlist or group cascades to its lock rows.
            case 9:
                Log.d("AppDatabase", "Migration 18 -> 19 : création de la table group_locks");
                try {
                    // isLocked defaults to 1, so a row inserted without that column counts as
                    // locked.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `group_locks` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `isLocked` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`userId`, `playlistId`, `groupId`), FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_group_locks_userId` ON `group_locks` (`userId`)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_group_locks_playlistId` ON `group_locks` (`playlistId`)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_group_locks_groupId` ON `group_locks` (`groupId`)");
                } catch (Exception e) {
                    Log.e("AppDatabase", "Erreur lors de la migration 18 -> 19 (group_locks)", e);
                    // Logged and rethrown so that a failed table creation is not treated as done.
                    throw e;
                }
                break;
            // Adds isCustom and accentColor to groups and recreates custom_group_entries from
            // scratch.
            case 10:
                Log.d("AppDatabase", "Migration 19 -> 20 : ajout colonnes groupes personnalisés et table custom_group_entries");
                try {
                    // The two ALTERs are guarded separately, so an existing isCustom column does
                    // not stop accentColor from being added.
                    database.execSQL("ALTER TABLE `groups` ADD COLUMN `isCustom` INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Colonne isCustom déjà présente sur groups", e);
                }
                try {
                    database.execSQL("ALTER TABLE `groups` ADD COLUMN `accentColor` TEXT");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Colonne accentColor déjà présente sur groups", e);
                }
                try {
                    // Dropping first means every run discards any existing custom_group_entries
                    // rows, and the CREATE below always builds the table fresh.
                    database.execSQL("DROP TABLE IF EXISTS `custom_group_entries`");
                    // Only groupId has a foreign key, cascading on group deletion. playlistId and
                    // userId are plain integers with no constraint.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `custom_group_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `contentType` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `addedAt` INTEGER DEFAULT CURRENT_TIMESTAMP, `position` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_group_entries_groupId` ON `custom_group_entries` (`groupId`)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_group_entries_userId_contentType` ON `custom_group_entries` (`userId`, `contentType`)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_group_entries_contentType_contentId_playlistId` ON `custom_group_entries` (`contentType`, `contentId`, `playlistId`)");
                } catch (Exception e) {
                    Log.e("AppDatabase", "Erreur lors de la création de la table custom_group_entries", e);
                    throw e;
                }
                break;
            // This step does nothing of its own and hands the database to AppDatabase.migrate.
            case 11:
                AppDatabase.migrate(database);
                break;
            // Creates playlist_sync_mapping. A failure is logged and rethrown.
            case 12:
                try {
                    // playlistId is the primary key, so each local playlist has at most one
                    // mapping row, and the row goes away with its playlist or its user.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `playlist_sync_mapping` (`playlistId` INTEGER NOT NULL, `remotePlaylistUuid` TEXT NOT NULL, `userId` INTEGER NOT NULL, `lastSyncedAt` INTEGER, `lastRevision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`playlistId`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    // The unique index also means each remotePlaylistUuid maps to at most one
                    // local playlist.
                    database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_playlist_sync_mapping_remotePlaylistUuid` ON `playlist_sync_mapping` (`remotePlaylistUuid`)");
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_sync_mapping_userId` ON `playlist_sync_mapping` (`userId`)");
                } catch (Exception e) {
                    Log.e("AppDatabase", "Erreur lors de la création de playlist_sync_mapping (M21->22)", e);
                    throw e;
                }
                break;
            // Adds a nullable TEXT column tmdb_id to both films and series. Each column has its
            // own try, so one that already exists does not block the other.
            case 13:
                Log.d("AppDatabase", "Migration 22 -> 23 : Ajout de la colonne tmdb_id aux films et séries");
                try {
                    // A failure is logged as a warning and the step goes on to series.
                    database.execSQL("ALTER TABLE `films` ADD COLUMN `tmdb_id` TEXT");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Colonne tmdb_id déjà présente sur films", e);
                }
                try {
                    database.execSQL("ALTER TABLE `series` ADD COLUMN `tmdb_id` TEXT");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Colonne tmdb_id déjà présente sur series", e);
                }
                break;
            // Adds displayOrder and originalOrder to chaines_tv plus their index, all in one
            // silent try.
            case 14:
                try {
                    // If displayOrder already exists, this ALTER throws, and neither originalOrder
                    // nor the index is attempted. The empty catch gives no sign that it happened.
                    database.execSQL("ALTER TABLE chaines_tv ADD COLUMN displayOrder INTEGER DEFAULT -1");
                    database.execSQL("ALTER TABLE chaines_tv ADD COLUMN originalOrder INTEGER DEFAULT -1");
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId_displayOrder ON chaines_tv (groupId, displayOrder)");
                } catch (Exception e) {
                }
                break;
            // Gives groups a userId column, fills it from the owning playlist, and replaces NULL
            // types with 'VOD'. Each statement has its own try, so a failure in one leaves the
            // others free to run.
            case 15:
                Log.d("AppDatabase", "Migration 8 -> 9 : ajout de la colonne userId sur groups et normalisation du type");
                try {
                    // Nullable, so the ALTER needs no default. Existing rows start as NULL until
                    // the UPDATE below fills them.
                    database.execSQL("ALTER TABLE `groups` ADD COLUMN `userId` INTEGER");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Migration 8 -> 9 : colonne userId déjà présente sur groups", e);
                }
                try {
                    // The correlated subquery takes userOwnerId from the playlist the group points
                    // to. A group whose playlistId matches no playlist gets NULL, because the
                    // subquery returns no row. Groups that already have a userId are left alone.
                    database.execSQL("UPDATE `groups` SET `userId` = (SELECT userOwnerId FROM playlists WHERE playlists.playlistId = groups.playlistId) WHERE userId IS NULL");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Migration 8 -> 9 : impossible de pré-remplir le userId des groups", e);
                }
                try {
                    // Only rows whose type is NULL change. Every other type value stays as it was.
                    database.execSQL("UPDATE `groups` SET `type` = 'VOD' WHERE type IS NULL");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Migration 8 -> 9 : normalisation du type échouée (colonne manquante ?)", e);
                }
                break;
            // Reached for any step value that no case above matches. It creates the content_hashes
            // table and its two indexes.
            default:
                Log.d("AppDatabase", "Migration 9 -> 10 : Ajout de la table content_hashes");
                // The four-column primary key allows one hash per content type, content id, user
                // and playlist. IF NOT EXISTS lets the block run again without error.
                database.execSQL("CREATE TABLE IF NOT EXISTS `content_hashes` (`content_type` TEXT NOT NULL, `content_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `playlist_id` INTEGER NOT NULL, `hash` TEXT NOT NULL, `last_checked` INTEGER NOT NULL, PRIMARY KEY(`content_type`, `content_id`, `user_id`, `playlist_id`))");
                // Covers lookups by content_type, user_id and playlist_id without content_id. The
                // next index supports queries on last_checked.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_content_hashes_content_type_user_id_playlist_id` ON `content_hashes` (`content_type`, `user_id`, `playlist_id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_content_hashes_last_checked` ON `content_hashes` (`last_checked`)");
                Log.d("AppDatabase", "Migration 9 -> 10 terminée");
                break;
        }
    }
}
