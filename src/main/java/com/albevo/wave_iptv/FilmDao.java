/*
 * Room data access for the films table and its joins with movie_favorites and film_progress. Most
 * queries are scoped by user and playlist ids, page with LIMIT and OFFSET, and list rows in the
 * shared ORDER; a few look up or change a film by id alone, across every user and playlist.
 * Favourite and progress queries join on film id, user and playlist together, so an entry matches
 * only the film row of the same session.
 */
package com.albevo.wave_iptv;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import app.ui.GroupItemCount;

import java.util.List;

@Dao
public interface FilmDao {

    /** Newest first within the playlist's group order. */
    String ORDER = " ORDER BY group_order, dateAjout DESC, nom";

    /**
     * A row that conflicts on its key is replaced instead of failing the insert, so inserting a
     * film again overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FilmEntity> films);

    @Update
    void updateAll(List<FilmEntity> films);

    @Update
    void update(FilmEntity film);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFilm(FilmEntity filmEntity);

    @Update
    void updateFilm(FilmEntity filmEntity);

    /**
     * Matches on id alone, so when the same id exists under several users or playlists it returns
     * whichever row SQLite yields first.
     */
    @Query("SELECT * FROM films WHERE id = :filmId LIMIT 1")
    FilmEntity findFilmById(int filmId);

    /** playlistId here is the user id and categoryId the playlist id. */
    @Query("SELECT * FROM films WHERE id = :id AND userId = :playlistId AND playlistId = :categoryId")
    FilmEntity findFilmByStreamId(int id, long playlistId, long categoryId);

    /**
     * Checks the whole table, for any user or playlist.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM films WHERE urlStream = :url)")
    boolean existsFilm(String url);

    @Query("DELETE FROM films WHERE id = :filmId")
    void deleteFilm(int filmId);

    /**
     * Marks the film watched for every user of that playlist, since no userId condition is
     * applied.
     */
    @Query("UPDATE films SET is_watched = 1 WHERE id = :filmId AND playlistId = :playlistId")
    void markFilmWatched(int filmId, long playlistId);

    /** The film as the given session (playlist, then user) sees it. */
    @Query("SELECT * FROM films WHERE id = :filmId AND playlistId = :playlistId AND userId = :userId")
    FilmEntity getFilmInSession(int filmId, long playlistId, long userId);

    /**
     * Rows are ordered by group_order, then newest dateAjout, then nom; with pageSize 40 and
     * offset 80 this returns the third page, rows 81 to 120.
     */
    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId" + ORDER + " LIMIT :pageSize OFFSET :offset")
    List<FilmEntity> getAllFilms(long userId, long playlistId, int pageSize, int offset);

    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId" + ORDER + " LIMIT :pageSize OFFSET :offset")
    List<FilmEntity> getFilmsByGroup(long userId, long playlistId, long groupId, int pageSize, int offset);

    /**
     * The page size is fixed at 50 and the offset is computed in SQL: page 0 gives rows 1 to 50
     * and page 2 gives rows 101 to 150, newest favourite first.
     */
    @Query("SELECT f.* FROM films f INNER JOIN movie_favorites m ON m.movieId = f.id AND m.userId = f.userId AND m.playlistId = f.playlistId WHERE f.userId = :userId AND f.playlistId = :playlistId ORDER BY m.addedDate DESC LIMIT 50 OFFSET :page * 50")
    List<FilmEntity> getFavoriteFilms(int page, long userId, long playlistId);

    /**
     * Not scoped by user or playlist, so it returns the category's films from every session.
     */
    @Query("SELECT * FROM films WHERE category_id = :categoryId" + ORDER)
    List<FilmEntity> getFilmsByCategoryId(String categoryId);

    @Query("SELECT * FROM films WHERE playlistId = :playlistId AND userId = :userId AND category_id = :categoryId" + ORDER)
    List<FilmEntity> getFilmsByCategoryIdForPlaylist(long playlistId, long userId, String categoryId);

    /** The user's films whose details (TMDB id) are still missing. */
    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND (tmdb_id IS NULL OR tmdb_id = '')")
    List<FilmEntity> findFilmsWithoutInfo(long userId, long playlistId);

    /** The user's favourite films of the playlist. */
    @Query("SELECT f.* FROM films f INNER JOIN movie_favorites m ON m.movieId = f.id AND m.userId = f.userId AND m.playlistId = f.playlistId WHERE f.userId = :userId AND f.playlistId = :playlistId ORDER BY m.addedDate DESC")
    List<FilmEntity> findFilmIdsForUser(long userId, long playlistId);

    /**
     * Each result row carries a groupId and its count, read into GroupItemCount through the count
     * alias; groups with no films are absent.
     */
    @Query("SELECT groupId, COUNT(*) AS count FROM films WHERE userId = :userId AND playlistId = :playlistId GROUP BY groupId")
    List<GroupItemCount> getGroupCounts(long userId, long playlistId);

    @Query("SELECT COUNT(*) FROM films WHERE userId = :userId AND playlistId = :playlistId")
    int countAll(long userId, long playlistId);

    /**
     * Same query as countAll.
     */
    @Query("SELECT COUNT(*) FROM films WHERE userId = :userId AND playlistId = :playlistId")
    int count(long userId, long playlistId);

    @Query("SELECT COUNT(*) FROM films WHERE userId = :userId AND playlistId = :playlistId AND groupId = :groupId")
    int countByGroup(long userId, long playlistId, long groupId);

    /**
     * Counts every film in the table, across all users and playlists.
     */
    @Query("SELECT COUNT(*) FROM films")
    int getCount();

    @Query("SELECT id FROM films WHERE userId = :userId AND playlistId = :playlistId")
    List<Integer> getStreamIds(long userId, long playlistId);

    /**
     * A film lacks TMDB data when tmdb_id is null or the empty string, the same rule
     * findFilmsWithoutInfo uses.
     */
    @Query("SELECT id FROM films WHERE userId = :userId AND playlistId = :playlistId AND (tmdb_id IS NULL OR tmdb_id = '')")
    List<Integer> getStreamIdsWithoutTmdb(long userId, long playlistId);

    /**
     * Deletes only the listed ids within the given session; films of other users or playlists with
     * the same ids are kept.
     */
    @Query("DELETE FROM films WHERE userId = :userId AND playlistId = :playlistId AND id IN (:streamIds)")
    void deleteByStreamIds(long userId, long playlistId, List<Integer> streamIds);

    /** Clears the user's favourite films of the playlist (FilmsDbTask mode 0). */
    @Query("DELETE FROM movie_favorites WHERE userId = :userId AND playlistId = :playlistId")
    void deleteFilmsForUser(long userId, long playlistId);

    @Query("DELETE FROM films WHERE userId = :userId AND playlistId = :playlistId")
    void deleteByPlaylist(long userId, long playlistId);

    /**
     * The pattern goes to LIKE as given, so a substring search needs the caller to add wildcards,
     * as in "%night%"; the argument order here is pattern, userId, limit, playlistId, unlike the
     * group searches.
     */
    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND nom LIKE :pattern ORDER BY nom LIMIT :limit")
    List<FilmEntity> searchTitle(String pattern, long userId, int limit, long playlistId);

    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND description LIKE :pattern ORDER BY nom LIMIT :limit")
    List<FilmEntity> searchDescription(String pattern, long userId, int limit, long playlistId);

    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND (nom LIKE :pattern OR description LIKE :pattern) ORDER BY nom LIMIT :limit")
    List<FilmEntity> searchAll(String pattern, long userId, int limit, long playlistId);

    /**
     * groupIds fills the IN list; results are sorted by nom and capped at limit.
     */
    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND nom LIKE :pattern ORDER BY nom LIMIT :limit")
    List<FilmEntity> searchTitleInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND description LIKE :pattern ORDER BY nom LIMIT :limit")
    List<FilmEntity> searchDescriptionInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    @Query("SELECT * FROM films WHERE userId = :userId AND playlistId = :playlistId AND groupId IN (:groupIds) AND (nom LIKE :pattern OR description LIKE :pattern) ORDER BY nom LIMIT :limit")
    List<FilmEntity> searchAllInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    /** The films the user started, the last watched first. */
    @Query("SELECT f.* FROM films f INNER JOIN film_progress p ON p.filmId = f.id AND p.userId = f.userId AND p.playlistId = f.playlistId WHERE f.userId = :userId AND f.playlistId = :playlistId ORDER BY p.lastWatchedDate DESC")
    List<FilmEntity> getWatchedFilms(long userId, long playlistId);
}
