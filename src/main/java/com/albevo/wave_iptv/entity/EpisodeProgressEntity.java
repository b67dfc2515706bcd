/*
 * Room entity holding one episode's playback position per user and playlist, keyed on userId,
 * playlistId and episodeId. Its rows are removed when the user or the playlist is deleted. serieId
 * groups the episodes of a series, and the index on user, playlist and serieId serves the
 * per-series lookups. The accessors expose the position fields alongside the public fields.
 */
package com.albevo.wave_iptv.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * Playback position of one episode for one user and playlist (table episode_progress).
 */
@Entity(tableName = "episode_progress",
        primaryKeys = {"userId", "playlistId", "episodeId"},
        foreignKeys = {
                @ForeignKey(entity = UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index("playlistId"), @Index({"userId", "playlistId", "serieId"})})
public class EpisodeProgressEntity {
    public long userId;
    public long playlistId;
    // This is a non-null primary key column, initialised to empty so a new object never holds
    // null.
    @NonNull
    public String episodeId = "";
    public String serieId;
    public int seasonNumber;
    public long progress;
    public long duration;
    public boolean isWatched;
    // The date is boxed so a row can have none; in SQLite nulls sort lowest, so a descending order
    // puts them last.
    public Long lastWatchedDate;

    @NonNull
    public String getEpisodeId() { return episodeId; }
    public void setEpisodeId(@NonNull String episodeId) { this.episodeId = episodeId; }
    public long getProgress() { return progress; }
    public void setProgress(long progress) { this.progress = progress; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public boolean isWatched() { return isWatched; }
    public void setWatched(boolean watched) { this.isWatched = watched; }
    public Long getLastWatchedDate() { return lastWatchedDate; }
    public void setLastWatchedDate(Long lastWatchedDate) { this.lastWatchedDate = lastWatchedDate; }
}
