package com.albevo.wave_iptv.entity;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One viewing of a channel, film or episode (table watch_history).
 */
@Entity(tableName = "watch_history", indices = {@Index("playlistId"), @Index({"userId", "contentType"})})
public class WatchHistoryEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long userId;
    public long playlistId;
    public String contentType;
    public String contentId;
    public java.util.Date watchedAt;
    public long durationWatched;
    public long totalDuration;
    public boolean isFinished;
}
