package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.WatchHistoryEntity;

/**
 * Viewing history (table watch_history).
 */
@Dao
public interface WatchHistoryDao {

    @Insert
    long insert(WatchHistoryEntity entry);

    @Query("DELETE FROM watch_history WHERE userId = :userId")
    void deleteByUser(long userId);

    @Query("DELETE FROM watch_history WHERE userId = :userId AND playlistId = :playlistId AND contentType = 'FILM' AND contentId NOT IN (SELECT id FROM films WHERE userId = :userId AND playlistId = :playlistId)")
    int deleteOrphans(long userId, long playlistId);
}
