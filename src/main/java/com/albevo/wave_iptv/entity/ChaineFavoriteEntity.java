/*
 * Room entity for a favourite channel, keyed on user, playlist and chaineId together, so a channel
 * is a favourite at most once per user and playlist. Deleting the user or the playlist cascades
 * and removes these rows. The indices back the per-user-and-playlist lookups and the addedDate
 * ordering.
 */
package com.albevo.wave_iptv.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

import java.util.Date;

/**
 * A favourite channel (table chaine_favorites), one row per user, playlist and chaineId.
 */
@Entity(tableName = "chaine_favorites",
        primaryKeys = {"userId", "playlistId", "chaineId"},
        foreignKeys = {
                @ForeignKey(entity = UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index({"userId", "playlistId"}), @Index("playlistId"), @Index("chaineId"), @Index("addedDate")})
public class ChaineFavoriteEntity {
    public long userId;
    public long playlistId;
    public long chaineId;
    @ColumnInfo(defaultValue = "CURRENT_TIMESTAMP")
    public java.util.Date addedDate;
    /** Position in the favourites list; null until the user reorders it. */
    public Integer displayOrder;

    public ChaineFavoriteEntity() {
    }

    // This stamps addedDate with the current time and leaves displayOrder null, so a new favourite
    // sorts after every reordered one until it gets a position.
    @Ignore
    public ChaineFavoriteEntity(long userId, long playlistId, long chaineId) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.chaineId = chaineId;
        this.addedDate = new java.util.Date();
    }
}
