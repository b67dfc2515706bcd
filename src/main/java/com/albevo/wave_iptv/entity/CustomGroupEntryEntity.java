/*
 * Room entity for one item inside a custom group, with a generated id. A cascade delete means
 * removing the group removes its entries. contentType and contentId together name the item, and
 * position orders it within the group.
 */
package com.albevo.wave_iptv.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One channel, film or series placed in a user's custom group (table custom_group_entries).
 */
@Entity(tableName = "custom_group_entries",
        foreignKeys = @ForeignKey(entity = GroupEntity.class, parentColumns = "id", childColumns = "groupId", onDelete = ForeignKey.CASCADE),
        indices = {@Index("groupId"), @Index({"userId", "contentType"}), @Index({"contentType", "contentId", "playlistId"})})
public class CustomGroupEntryEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long groupId;
    @NonNull
    public String contentType = "";
    public long contentId;
    public long playlistId;
    public long userId;
    @ColumnInfo(defaultValue = "CURRENT_TIMESTAMP")
    public Long addedAt = System.currentTimeMillis();
    @ColumnInfo(defaultValue = "0")
    public int position;
}
