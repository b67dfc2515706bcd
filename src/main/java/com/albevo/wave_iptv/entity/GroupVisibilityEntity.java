package com.albevo.wave_iptv.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * Whether one group is shown to one user in one playlist (table group_visibility).
 */
@Entity(tableName = "group_visibility", primaryKeys = {"userId", "playlistId", "groupId"}, indices = @Index("groupId"))
public class GroupVisibilityEntity {
    public long userId;
    public long playlistId;
    public long groupId;
    public boolean isVisible = true;

    public GroupVisibilityEntity() {
    }

    @Ignore
    public GroupVisibilityEntity(long userId, long groupId, boolean isVisible) {
        this.userId = userId;
        this.groupId = groupId;
        this.isVisible = isVisible;
    }
}
