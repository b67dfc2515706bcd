/*
 * Room access to one user's favourite films, with every query filtered on both userId and
 * playlistId. insert replaces a conflicting row. The id and row reads list the newest addition
 * first, and getFavoriteFilms joins to the films table to return full film rows in that same
 * order.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.MovieFavoriteEntity;

import java.util.List;

/**
 * Favourites (table movie_favorites).
 */
@Dao
public interface MovieFavoriteDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MovieFavoriteEntity favorite);

    @Query("DELETE FROM movie_favorites WHERE movieId = :id AND userId = :userId AND playlistId = :playlistId")
    void delete(long id, long userId, long playlistId);

    @Query("DELETE FROM movie_favorites WHERE movieId = :id AND userId = :userId AND playlistId = :playlistId")
    void deleteFavorite(long id, long userId, long playlistId);

    @Query("SELECT movieId FROM movie_favorites WHERE userId = :userId AND playlistId = :playlistId ORDER BY addedDate DESC")
    List<Integer> getFavoriteIds(long userId, long playlistId);

    @Query("SELECT COUNT(*) FROM movie_favorites WHERE userId = :userId AND playlistId = :playlistId")
    int countFavorites(long userId, long playlistId);

    /**
     * Other playlists of the same user keep their favourite films.
     */
    @Query("DELETE FROM movie_favorites WHERE userId = :userId AND playlistId = :playlistId")
    void deleteAll(long userId, long playlistId);

    /**
     * The join matches on id, userId and playlistId, so a favourite whose film is not in that
     * playlist for that user is left out.
     */
    @Query("SELECT f.* FROM films f INNER JOIN movie_favorites m ON m.movieId = f.id AND m.userId = f.userId AND m.playlistId = f.playlistId WHERE m.userId = :userId AND m.playlistId = :playlistId ORDER BY m.addedDate DESC")
    List<com.albevo.wave_iptv.FilmEntity> getFavoriteFilms(long userId, long playlistId);

    /** The favourite rows of one playlist (cloud sync snapshot). */
    @Query("SELECT * FROM movie_favorites WHERE userId = :userId AND playlistId = :playlistId ORDER BY addedDate DESC")
    List<MovieFavoriteEntity> getFavorites(long userId, long playlistId);
}
