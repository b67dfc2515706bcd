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

    @Query("SELECT * FROM episodes WHERE userId = :userId AND playlistId = :playlistId AND id = :episodeId")
    EpisodeEntity findEpisode(long userId, long playlistId, String episodeId);

    @Query("SELECT * FROM episodes WHERE serie_id = :seriesId ORDER BY season, episodeNum")
    List<EpisodeEntity> findEpisodesBySeriesId(String seriesId);

    @Query("SELECT DISTINCT season FROM episodes WHERE userId = :userId AND playlistId = :playlistId AND serie_id = :seriesId ORDER BY season")
    List<Integer> getSeasonNumbers(long userId, long playlistId, String seriesId);

    @Query("SELECT * FROM episodes WHERE userId = :userId AND playlistId = :playlistId AND serie_id = :seriesId AND season = :season ORDER BY episodeNum")
    List<EpisodeEntity> getEpisodesForSeason(long userId, long playlistId, String seriesId, int season);
}
