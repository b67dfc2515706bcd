package com.albevo.wave_iptv.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Links a local playlist to its copy in the cloud (table playlist_sync_mapping).
 */
@Entity(tableName = "playlist_sync_mapping",
        foreignKeys = {
                @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index(value = "remotePlaylistUuid", unique = true), @Index("userId")})
public class PlaylistSyncMappingEntity {
    @PrimaryKey
    public long playlistId;
    @NonNull
    public String remotePlaylistUuid = "";
    public long userId;
    public Long lastSyncedAt;
    @ColumnInfo(defaultValue = "0")
    public long lastRevision;

    public PlaylistSyncMappingEntity() {
    }

    @Ignore
    public PlaylistSyncMappingEntity(long playlistId, @NonNull String remotePlaylistUuid, long userId) {
        this.playlistId = playlistId;
        this.remotePlaylistUuid = remotePlaylistUuid;
        this.userId = userId;
    }
}
