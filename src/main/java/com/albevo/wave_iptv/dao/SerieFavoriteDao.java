/*
 * Room access to one user's favourite series, with every query filtered on both userId and
 * playlistId. insert replaces a conflicting row. The id and row reads list the newest addition
 * first, and getFavoriteSeries joins to the series table to return full series rows in that same
 * order.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.SerieFavoriteEntity;

import java.util.List;

/**
 * Favourites (table serie_favorites).
 */
@Dao
public interface SerieFavoriteDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SerieFavoriteEntity favorite);

    @Query("DELETE FROM serie_favorites WHERE serieId = :id AND userId = :userId AND playlistId = :playlistId")
    void delete(long id, long userId, long playlistId);

    @Query("DELETE FROM serie_favorites WHERE serieId = :id AND userId = :userId AND playlistId = :playlistId")
    void deleteFavorite(long id, long userId, long playlistId);

    @Query("SELECT serieId FROM serie_favorites WHERE userId = :userId AND playlistId = :playlistId ORDER BY addedDate DESC")
    List<Integer> getFavoriteIds(long userId, long playlistId);

    @Query("SELECT COUNT(*) FROM serie_favorites WHERE userId = :userId AND playlistId = :playlistId")
    int countFavorites(long userId, long playlistId);

    /**
     * Other playlists of the same user keep their favourite series.
     */
    @Query("DELETE FROM serie_favorites WHERE userId = :userId AND playlistId = :playlistId")
    void deleteAll(long userId, long playlistId);

    /**
     * The join matches on id, userId and playlistId, so a favourite whose series is not in that
     * playlist for that user is left out.
     */
    @Query("SELECT s.* FROM series s INNER JOIN serie_favorites f ON f.serieId = s.id AND f.userId = s.userId AND f.playlistId = s.playlistId WHERE f.userId = :userId AND f.playlistId = :playlistId ORDER BY f.addedDate DESC")
    List<com.albevo.wave_iptv.SerieEntity> getFavoriteSeries(long userId, long playlistId);

    /** The favourite rows of one playlist (cloud sync snapshot). */
    @Query("SELECT * FROM serie_favorites WHERE userId = :userId AND playlistId = :playlistId ORDER BY addedDate DESC")
    List<SerieFavoriteEntity> getFavorites(long userId, long playlistId);
}
