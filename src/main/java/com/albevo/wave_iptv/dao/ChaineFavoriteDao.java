/*
 * Room access to one user's favourite channels, with every query filtered on both userId and
 * playlistId, so a user's favourites in one playlist never touch another playlist's. All writes go
 * through insert, which replaces the row keyed by user, playlist and chaineId. Reads return either
 * bare ids or full channel rows. Order comes from one of two rules: newest added first, or the
 * user's displayOrder with not-yet-ordered rows after them.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;

import java.util.List;

/**
 * Favourites (table chaine_favorites).
 */
@Dao
public interface ChaineFavoriteDao {

    /**
     * REPLACE on the composite key means favouriting a channel twice overwrites its row, so
     * addedDate and displayOrder become whatever the new entity carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChaineFavoriteEntity favorite);

    @Query("DELETE FROM chaine_favorites WHERE chaineId = :id AND userId = :userId AND playlistId = :playlistId")
    void delete(long id, long userId, long playlistId);

    @Query("DELETE FROM chaine_favorites WHERE chaineId = :id AND userId = :userId AND playlistId = :playlistId")
    void deleteFavorite(long id, long userId, long playlistId);

    @Query("SELECT chaineId FROM chaine_favorites WHERE userId = :userId AND playlistId = :playlistId ORDER BY addedDate DESC")
    List<Integer> getFavoriteIds(long userId, long playlistId);

    @Query("SELECT COUNT(*) FROM chaine_favorites WHERE userId = :userId AND playlistId = :playlistId")
    int countFavorites(long userId, long playlistId);

    @Query("DELETE FROM chaine_favorites WHERE userId = :userId AND playlistId = :playlistId")
    void deleteAll(long userId, long playlistId);

    /**
     * The join matches on id, userId and playlistId, so a favourite only pairs with the channel
     * row of the same user and playlist. COALESCE to Integer.MAX_VALUE sends null displayOrder
     * rows after every ordered one, and addedDate breaks ties: orders 2, null, 1 come out as 1, 2,
     * then the null row.
     */
    @Query("SELECT c.* FROM chaines_tv c INNER JOIN chaine_favorites f ON f.chaineId = c.id AND f.userId = c.userId AND f.playlistId = c.playlistId WHERE f.userId = :userId AND f.playlistId = :playlistId ORDER BY COALESCE(f.displayOrder, 2147483647), f.addedDate")
    List<com.albevo.wave_iptv.ChaineTVEntity> getFavoriteChannels(long userId, long playlistId);

    @Query("SELECT COUNT(*) FROM chaine_favorites WHERE userId = :userId AND playlistId = :playlistId")
    int countLiveFavorites(long userId, long playlistId);

    /**
     * This only changes an existing favourite row, so for a channel that is not a favourite
     * nothing is updated.
     */
    @Query("UPDATE chaine_favorites SET displayOrder = :displayOrder WHERE chaineId = :chaineId AND userId = :userId AND playlistId = :playlistId")
    void updateOrder(long chaineId, int displayOrder, long userId, long playlistId);

    /** contentType is MOVIE, SERIE or anything else for a channel. */
    @Query("SELECT CASE :contentType WHEN 'MOVIE' THEN EXISTS(SELECT 1 FROM movie_favorites WHERE movieId = CAST(:contentId AS INTEGER) AND userId = :userId AND playlistId = :playlistId) WHEN 'SERIE' THEN EXISTS(SELECT 1 FROM serie_favorites WHERE serieId = CAST(:contentId AS INTEGER) AND userId = :userId AND playlistId = :playlistId) ELSE EXISTS(SELECT 1 FROM chaine_favorites WHERE chaineId = CAST(:contentId AS INTEGER) AND userId = :userId AND playlistId = :playlistId) END")
    boolean isFavorite(String contentType, String contentId, long userId, long playlistId);

    /** The live guide's name for removing one favourite channel. */
    default void removeFavorite(int id, long userId, long playlistId) {
        deleteFavorite(id, userId, playlistId);
    }

    /** The live guide's name for adding one favourite channel. */
    default void addFavorite(ChaineFavoriteEntity favorite) {
        insert(favorite);
    }

    /** The favourite channel ids of one playlist in the guide's order (cloud sync snapshot). */
    @Query("SELECT chaineId FROM chaine_favorites WHERE userId = :userId AND playlistId = :playlistId ORDER BY COALESCE(displayOrder, 2147483647), addedDate")
    List<Integer> getFavoriteChannelIds(long userId, long playlistId);
}
