/*
 * Room access to per-episode playback positions of one user and playlist. insert replaces the row
 * with the same user, playlist and episodeId, so saving again updates the position. The reads
 * fetch one episode, every episode of a series, or the one watched last.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import java.util.List;

/**
 * Episode playback positions (table episode_progress).
 */
@Dao
public interface EpisodeProgressDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EpisodeProgressEntity progress);

    @Query("SELECT * FROM episode_progress WHERE userId = :userId AND playlistId = :playlistId AND serieId = :serieId")
    List<EpisodeProgressEntity> getProgressForSerie(long userId, long playlistId, String serieId);

    /**
     * Returns null when the episode has no saved row.
     */
    @Query("SELECT * FROM episode_progress WHERE userId = :userId AND playlistId = :playlistId AND episodeId = :episodeId")
    EpisodeProgressEntity getProgress(long userId, long playlistId, String episodeId);

    /** The episode of the series watched last. */
    @Query("SELECT * FROM episode_progress WHERE userId = :userId AND playlistId = :playlistId AND serieId = :serieId ORDER BY lastWatchedDate DESC LIMIT 1")
    EpisodeProgressEntity findLastProgressOfSeason(long userId, long playlistId, String serieId);

    /**
     * A series counts once, however many of its episodes have rows.
     */
    @Query("SELECT COUNT(DISTINCT serieId) FROM episode_progress WHERE userId = :userId AND playlistId = :playlistId")
    int countWatchedSeries(long userId, long playlistId);
}
