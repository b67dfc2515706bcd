package com.albevo.wave_iptv.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;

/**
 * The last known hash of one content item per user and playlist (table content_hashes), so an
 * update can skip items that did not change.
 */
@Entity(tableName = "content_hashes",
        primaryKeys = {"content_type", "content_id", "user_id", "playlist_id"},
        indices = {@Index({"content_type", "user_id", "playlist_id"}), @Index("last_checked")})
public class ContentHashEntity {
    @NonNull
    @ColumnInfo(name = "content_type")
    public String contentType = "";
    @ColumnInfo(name = "content_id")
    public long contentId;
    @ColumnInfo(name = "user_id")
    public long userId;
    @ColumnInfo(name = "playlist_id")
    public long playlistId;
    @NonNull
    public String hash = "";
    @ColumnInfo(name = "last_checked")
    public long lastChecked;
}
