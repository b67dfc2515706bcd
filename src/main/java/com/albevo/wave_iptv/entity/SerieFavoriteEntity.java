package com.albevo.wave_iptv.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

import java.util.Date;

/**
 * A favourite series (table serie_favorites), one row per user, playlist and serieId.
 */
@Entity(tableName = "serie_favorites",
        primaryKeys = {"userId", "playlistId", "serieId"},
        foreignKeys = {
                @ForeignKey(entity = UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index({"userId", "playlistId"}), @Index("playlistId"), @Index("serieId"), @Index("addedDate")})
public class SerieFavoriteEntity {
    public long userId;
    public long playlistId;
    public long serieId;
    @ColumnInfo(defaultValue = "CURRENT_TIMESTAMP")
    public java.util.Date addedDate;

    public SerieFavoriteEntity() {
    }

    @Ignore
    public SerieFavoriteEntity(long userId, long playlistId, long serieId) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.serieId = serieId;
        this.addedDate = new java.util.Date();
    }
}
