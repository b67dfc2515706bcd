/*
 * Room access to links between a local playlist and its cloud playlist, found either by the remote
 * uuid or by the local playlistId. upsert replaces a conflicting row.
 */
package com.albevo.wave_iptv.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.albevo.wave_iptv.entity.PlaylistSyncMappingEntity;

/**
 * Local playlist to cloud playlist links (table playlist_sync_mapping).
 */
@Dao
public interface PlaylistSyncMappingDao {

    /**
     * LIMIT 1 yields a single row even if several share the uuid.
     */
    @Query("SELECT * FROM playlist_sync_mapping WHERE remotePlaylistUuid = :remotePlaylistUuid LIMIT 1")
    PlaylistSyncMappingEntity findByRemoteUuid(String remotePlaylistUuid);

    @Query("SELECT * FROM playlist_sync_mapping WHERE playlistId = :playlistId")
    PlaylistSyncMappingEntity findByPlaylistId(long playlistId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(PlaylistSyncMappingEntity entity);

    /**
     * This removes every link of the user at once.
     */
    @Query("DELETE FROM playlist_sync_mapping WHERE userId = :userId")
    void clearSync(long userId);
}
