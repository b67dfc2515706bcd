package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.WatchHistoryEntity;

import java.util.List;

/**
 * Viewing history (table watch_history).
 */
@Dao
public interface WatchHistoryDao {

    @Insert
    long insert(WatchHistoryEntity entry);

    @Query("DELETE FROM watch_history WHERE userId = :userId")
    void deleteByUser(long userId);

    /** Drops the history of items that the playlist no longer holds. */
    @Query("DELETE FROM watch_history WHERE userId = :userId AND playlistId = :playlistId AND contentId NOT IN (SELECT id FROM films WHERE userId = :userId AND playlistId = :playlistId UNION SELECT id FROM series WHERE userId = :userId AND playlistId = :playlistId UNION SELECT id FROM chaines_tv WHERE userId = :userId AND playlistId = :playlistId)")
    int deleteOrphans(long userId, long playlistId);

    /** True when the channel of that name is in the user's history of the playlist. */
    @Query("SELECT EXISTS(SELECT 1 FROM watch_history h INNER JOIN chaines_tv c ON c.id = h.contentId AND c.userId = h.userId AND c.playlistId = h.playlistId WHERE h.userId = :userId AND h.playlistId = :playlistId AND (c.nom = :channelName OR c.customName = :channelName))")
    boolean isInHistoryNow(long userId, long playlistId, String channelName);

    /** The latest entries of one playlist, newest first (cloud sync snapshot). */
    @Query("SELECT * FROM watch_history WHERE userId = :userId AND playlistId = :playlistId ORDER BY watchedAt DESC LIMIT :limit")
    java.util.List<WatchHistoryEntity> getRecent(int limit, long userId, long playlistId);
}
