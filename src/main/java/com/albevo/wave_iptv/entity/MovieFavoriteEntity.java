package com.albevo.wave_iptv.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

import java.util.Date;

/**
 * A favourite film (table movie_favorites), one row per user, playlist and movieId.
 */
@Entity(tableName = "movie_favorites",
        primaryKeys = {"userId", "playlistId", "movieId"},
        foreignKeys = {
                @ForeignKey(entity = UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index({"userId", "playlistId"}), @Index("playlistId"), @Index("movieId"), @Index("addedDate")})
public class MovieFavoriteEntity {
    public long userId;
    public long playlistId;
    public long movieId;
    @ColumnInfo(defaultValue = "CURRENT_TIMESTAMP")
    public java.util.Date addedDate;

    public MovieFavoriteEntity() {
    }

    @Ignore
    public MovieFavoriteEntity(long userId, long playlistId, long movieId) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.movieId = movieId;
        this.addedDate = new java.util.Date();
    }
}
