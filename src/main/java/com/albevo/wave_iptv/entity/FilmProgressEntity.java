/*
 * Room entity for one film's playback position per user and playlist, keyed on userId, playlistId
 * and filmId, so saving again replaces that film's previous position. Deleting the user or the
 * playlist removes its rows. The indices serve lookups by user and playlist, by film and by
 * lastWatchedDate.
 */
package com.albevo.wave_iptv.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * Playback position of one film for one user and playlist (table film_progress).
 */
@Entity(tableName = "film_progress",
        primaryKeys = {"userId", "playlistId", "filmId"},
        foreignKeys = {
                @ForeignKey(entity = UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index({"userId", "playlistId"}), @Index("playlistId"), @Index("filmId"), @Index("lastWatchedDate")})
public class FilmProgressEntity {
    public long userId;
    public long playlistId;
    public long filmId;
    public long progress;
    public long duration;
    public boolean isWatched;
    // The date is boxed, so a row may have no watch date at all.
    public Long lastWatchedDate;

    public long getProgress() { return progress; }
    public void setProgress(long progress) { this.progress = progress; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public boolean isWatched() { return isWatched; }
    public void setWatched(boolean watched) { this.isWatched = watched; }
    public Long getLastWatchedDate() { return lastWatchedDate; }
    public void setLastWatchedDate(Long lastWatchedDate) { this.lastWatchedDate = lastWatchedDate; }
}
