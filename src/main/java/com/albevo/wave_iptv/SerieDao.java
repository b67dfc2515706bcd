/*
 * Room queries over the series table, joined to serie_favorites and episode_progress where needed.
 * Every query except findSeriesById is scoped by userId and playlistId, so the same provider id
 * can exist once per profile playlist. Listing queries page with LIMIT and OFFSET. The search
 * queries take a LIKE pattern as given, and the caller supplies any wildcards, for example
 * "%news%".
 */
package com.albevo.wave_iptv;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import app.ui.GroupItemCount;

import java.util.List;

/**
 * Series of a playlist (table series). Ids are the provider's series ids.
 */
@Dao
public interface SerieDao {

    /**
     * A row that conflicts with an existing one replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SerieEntity> series);

    /**
     * Rows are matched by primary key; any entity with no matching row is ignored.
     */
    @Update
    void updateAll(List<SerieEntity> series);

    @Update
    void update(SerieEntity serie);

    @Query("SELECT * FROM series WHERE id = :id AND userId = :userId AND playlistId = :playlistId")
    SerieEntity findById(int id, long userId, long playlistId);

    /** The first series with this id, any playlist. */
    @Query("SELECT * FROM series WHERE id = :id LIMIT 1")
    SerieEntity findSeriesById(int id);

    /**
     * Only series that have a favourite row for the same id, user and playlist are returned, most
     * recently added first.
     */
    @Query("SELECT s.* FROM series s INNER JOIN serie_favorites f ON f.serieId = s.id AND f.userId = s.userId AND f.playlistId = s.playlistId WHERE s.userId = :userId AND s.playlistId = :playlistId ORDER BY f.addedDate DESC")
    List<SerieEntity> findSerieIdsForUser(long userId, long playlistId);

    /**
     * page is zero-based with 50 rows per page: page 2 gives OFFSET 100, that is rows 101 to 150.
     */
    @Query("SELECT s.* FROM series s INNER JOIN serie_favorites f ON f.serieId = s.id AND f.userId = s.userId AND f.playlistId = s.playlistId WHERE s.userId = :userId AND s.playlistId = :playlistId ORDER BY f.addedDate DESC LIMIT 50 OFFSET :page * 50")
    List<SerieEntity> getFavoriteSeries(int page, long userId, long playlistId);

    /**
     * offset counts rows, not pages. Rows are ordered by group_order, then newest dateAjout, then
     * nom.
     */
    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId ORDER BY group_order, dateAjout DESC, nom LIMIT :pageSize OFFSET :offset")
    List<SerieEntity> getAllSeries(long userId, long playlistId, int pageSize, int offset);

    /**
     * One row per groupId; groups with no series do not appear.
     */
    @Query("SELECT groupId, COUNT(*) AS count FROM series WHERE userId = :userId AND playlistId = :playlistId GROUP BY groupId")
    List<GroupItemCount> getGroupCounts(long userId, long playlistId);

    /**
     * Returns the same count as countAll.
     */
    @Query("SELECT COUNT(*) FROM series WHERE userId = :userId AND playlistId = :playlistId")
    int count(long userId, long playlistId);

    /** Clears the user's favourite series of the playlist (FilmsDbTask mode 0). */
    @Query("DELETE FROM serie_favorites WHERE userId = :userId AND playlistId = :playlistId")
    void deleteSeriesForUser(long userId, long playlistId);

    @Query("DELETE FROM series WHERE userId = :userId AND playlistId = :playlistId")
    void deleteByPlaylist(long userId, long playlistId);

    @Query("SELECT id FROM series WHERE userId = :userId AND playlistId = :playlistId")
    List<Integer> getIds(long userId, long playlistId);

    /**
     * Selects series whose tmdb_id is either NULL or the empty string.
     */
    @Query("SELECT id FROM series WHERE userId = :userId AND playlistId = :playlistId AND (tmdb_id IS NULL OR tmdb_id = '')")
    List<Integer> getIdsWithoutTmdbId(long userId, long playlistId);

    /**
     * Room expands the list into the IN clause; only ids of this user's playlist are deleted.
     */
    @Query("DELETE FROM series WHERE userId = :userId AND playlistId = :playlistId AND id IN (:ids)")
    void deleteByIds(long userId, long playlistId, List<Integer> ids);

    @Query("SELECT COUNT(*) FROM series WHERE userId = :userId AND playlistId = :playlistId")
    int countAll(long userId, long playlistId);

    /**
     * Counts the same rows that getSeriesByGroup pages through.
     */
    @Query("SELECT COUNT(*) FROM series WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId")
    int countByGroup(long userId, long playlistId, long groupId);

    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId ORDER BY group_order, dateAjout DESC, nom LIMIT :pageSize OFFSET :offset")
    List<SerieEntity> getSeriesByGroup(long userId, long playlistId, long groupId, int pageSize, int offset);

    /**
     * The parameter order here is pattern, userId, limit, playlistId, unlike the InGroups
     * variants. SQLite's LIKE ignores case for ASCII letters.
     */
    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId AND nom LIKE :pattern ORDER BY nom LIMIT :limit")
    List<SerieEntity> searchTitle(String pattern, long userId, int limit, long playlistId);

    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId AND description LIKE :pattern ORDER BY nom LIMIT :limit")
    List<SerieEntity> searchDescription(String pattern, long userId, int limit, long playlistId);

    /**
     * The pattern is matched against title or description, and each series is returned once.
     */
    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId AND (nom LIKE :pattern OR description LIKE :pattern) ORDER BY nom LIMIT :limit")
    List<SerieEntity> searchAll(String pattern, long userId, int limit, long playlistId);

    /**
     * Restricts to the given group ids on top of the user and playlist scope.
     */
    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND nom LIKE :pattern ORDER BY nom LIMIT :limit")
    List<SerieEntity> searchTitleInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND description LIKE :pattern ORDER BY nom LIMIT :limit")
    List<SerieEntity> searchDescriptionInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    @Query("SELECT * FROM series WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND (nom LIKE :pattern OR description LIKE :pattern) ORDER BY nom LIMIT :limit")
    List<SerieEntity> searchAllInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    /** The series the user started an episode of. */
    @Query("SELECT * FROM series s WHERE s.userId = :userId AND s.playlistId = :playlistId AND EXISTS (SELECT 1 FROM episode_progress p WHERE p.userId = s.userId AND p.playlistId = s.playlistId AND p.serieId = CAST(s.id AS TEXT))")
    List<SerieEntity> getWatchedSeries(long userId, long playlistId);
}
