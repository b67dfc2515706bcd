package com.albevo.wave_iptv.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * Parental lock of one group for one user and playlist (table group_locks).
 */
@Entity(tableName = "group_locks",
        primaryKeys = {"userId", "playlistId", "groupId"},
        foreignKeys = {
                @ForeignKey(entity = UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = GroupEntity.class, parentColumns = "id", childColumns = "groupId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index("userId"), @Index("playlistId"), @Index("groupId")})
public class GroupLockEntity {
    public long userId;
    public long playlistId;
    public long groupId;
    @ColumnInfo(defaultValue = "1")
    public boolean isLocked = true;

    public GroupLockEntity() {
    }

    @Ignore
    public GroupLockEntity(long userId, long playlistId, long groupId, boolean isLocked) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.groupId = groupId;
        this.isLocked = isLocked;
    }
}
