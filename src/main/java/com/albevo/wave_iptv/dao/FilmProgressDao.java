/*
 * Room access to per-film playback positions. save replaces the row keyed by user, playlist and
 * filmId, and getProgress returns null when none exists.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.FilmProgressEntity;

/**
 * Film playback positions (table film_progress).
 */
@Dao
public interface FilmProgressDao {

    @Query("SELECT * FROM film_progress WHERE filmId = :filmId AND userId = :userId AND playlistId = :playlistId")
    FilmProgressEntity getProgress(long filmId, long userId, long playlistId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(FilmProgressEntity progress);

    /**
     * This clears the user's positions in every playlist, while countWatched is per playlist.
     */
    @Query("DELETE FROM film_progress WHERE userId = :userId")
    void deleteAllForUser(long userId);

    @Query("SELECT COUNT(*) FROM film_progress WHERE userId = :userId AND playlistId = :playlistId")
    int countWatched(long userId, long playlistId);
}
