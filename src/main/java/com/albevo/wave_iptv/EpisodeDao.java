package com.albevo.wave_iptv;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Episodes are mostly keyed by user id, playlist id and series id, with the series id as a String.
 */
@Dao
public interface EpisodeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<EpisodeEntity> episodes);

    @Update
    void updateAll(List<EpisodeEntity> episodes);

    @Update
    void updateEpisode(EpisodeEntity episode);

    @Query("DELETE FROM episodes WHERE serie_id = :seriesId")
    void deleteEpisodesBySeries(String seriesId);

    /** playlistId here is the user id, episodeId the playlist id and seriesId the episode id. */
    @Query("SELECT * FROM episodes WHERE userId = :playlistId AND playlistId = :episodeId AND id = :seriesId")
    EpisodeEntity findEpisode(long playlistId, long episodeId, String seriesId);

    @Query("SELECT * FROM episodes WHERE userId = :userId AND playlistId = :playlistId AND serie_id = :serieId ORDER BY season, episodeNum LIMIT 1")
    EpisodeEntity findFirstEpisodeOfSeason(long userId, long playlistId, String serieId);

    /** Any stored episode of the series, for another user or playlist too. */
    @Query("SELECT * FROM episodes WHERE serie_id = :serieId ORDER BY (userId = :userId AND playlistId = :playlistId) DESC, season, episodeNum LIMIT 1")
    EpisodeEntity findFallbackEpisode(long userId, long playlistId, String serieId);

    @Query("SELECT * FROM episodes WHERE serie_id = :seriesId ORDER BY season, episodeNum")
    List<EpisodeEntity> findEpisodesBySeriesId(String seriesId);

    @Query("SELECT DISTINCT season FROM episodes WHERE userId = :userId AND playlistId = :playlistId AND serie_id = :seriesId ORDER BY season")
    List<Integer> getSeasonNumbers(long userId, long playlistId, String seriesId);

    @Query("SELECT * FROM episodes WHERE userId = :userId AND playlistId = :playlistId AND serie_id = :seriesId AND season = :season ORDER BY episodeNum")
    List<EpisodeEntity> getEpisodesForSeason(long userId, long playlistId, String seriesId, int season);
}
