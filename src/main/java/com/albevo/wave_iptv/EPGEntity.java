/*
 * Holds one program-guide entry of a playlist's channel as a Room row in the epg table, with start
 * and stop kept as text and parsed only when a check needs instants. A unique index on playlist,
 * channel, start and stop allows one row per slot, and the cascading foreign key deletes the rows
 * when their playlist is deleted. The setters normalise input as they write it, while the
 * column-named accessors at the end read and write the fields unchanged.
 */
package com.albevo.wave_iptv;

import android.util.Log;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@Entity(tableName = "epg",
        foreignKeys = @ForeignKey(entity = com.albevo.wave_iptv.entity.PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE),
        indices = {@Index("channel"), @Index("start"), @Index({"playlistId", "channel", "start"}), @Index(value = {"playlistId", "channel", "start", "stop"}, unique = true)})
public class EPGEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;


    // Despite its name, this field holds the owning playlist's id, stored in the playlistId column
    // that the foreign key points at.
    @ColumnInfo(name = "playlistId")
    public Long channelId;

    @ColumnInfo(name = "channel")
    public String channelKey;
    public String title;
    @ColumnInfo(name = "desc")
    public String description;
    @ColumnInfo(name = "start")
    public String startTime; // Expected format: yyyyMMddHHmmss Z
    @ColumnInfo(name = "stop")
    public String stopTime;  // Expected format: yyyyMMddHHmmss Z

    // Stored in the isEmpty column; the isEmpty and setEmpty accessors read and write this same
    // flag.
    @ColumnInfo(name = "isEmpty", defaultValue = "0")
    public boolean hasArchive;
    @ColumnInfo(name = "startPosition", defaultValue = "0")
    public int progressPercent;
    @ColumnInfo(defaultValue = "0")
    public int durationMinutes;

    public EPGEntity() {
        this.id = 0;
        this.title = "";
        this.description = "";
        this.hasArchive = false;
        this.progressPercent = 0;
        this.durationMinutes = 0;
    }


    // True when the given instant falls in the half-open range from start inclusive to stop
    // exclusive, so at the exact stop instant the next program is the current one; a missing time
    // or an unparsable string gives false.
    public final boolean isCurrentProgram(long currentTimeInMillis) {
        if (this.startTime == null || this.stopTime == null) {
            return false;
        }
        try {
            // Must match the format of startTime and stopTime.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault());
            // The offset written in each string fixes the parsed instant, so the result does not
            // follow the device's zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            java.util.Date startDate = sdf.parse(this.startTime);
            java.util.Date stopDate = sdf.parse(this.stopTime);

            return currentTimeInMillis >= startDate.getTime() && currentTimeInMillis < stopDate.getTime();
        } catch (java.text.ParseException e) {
            Log.e("EPGEntity", "Error parsing dates for isCurrentProgram: Start='" + this.startTime + "', Stop='" + this.stopTime + "'", e);
            return false;
        }
    }

    // Also fills a null title or description with "" as a side effect, so a caller that gets true
    // can use both without null checks.
    public final boolean isComplete() {
        if (channelKey != null && startTime != null && stopTime != null) {
            if (title == null) {
                title = "";
            }
            if (description == null) {
                description = "";
            }
            return true;
        }
        return false;
    }


    public final void setChannelKey(String channelKey) {
        if (channelKey == null) {
            this.channelKey = null;
        } else {
            // Trimmed and lower-cased with the root locale, so " News.FR " is stored as "news.fr"
            // and keys match whatever their case or spacing; a blank key becomes null, which
            // isComplete then rejects.
            channelKey = channelKey.trim();
            if (channelKey.isEmpty()) {
                this.channelKey = null;
            } else {
                this.channelKey = channelKey.toLowerCase(Locale.ROOT);
            }
        }
    }

    public final void setTitle(String title) {
        this.title = (title == null) ? "" : title;
    }


    // Column names of the epg table, as the EPG DAO code reads and writes them.

    public final Long getPlaylistId() {
        return channelId;
    }

    public final void setPlaylistId(Long playlistId) {
        this.channelId = playlistId;
    }

    public final String getChannel() {
        return channelKey;
    }

    // Stores the value as given, without the trimming and lower-casing that setChannelKey applies.
    public final void setChannel(String channel) {
        this.channelKey = channel;
    }

    public final String getDesc() {
        return description;
    }

    public final void setDesc(String desc) {
        this.description = desc;
    }

    public final String getStart() {
        return startTime;
    }

    public final void setStart(String start) {
        this.startTime = start;
    }

    public final String getStop() {
        return stopTime;
    }

    public final void setStop(String stop) {
        this.stopTime = stop;
    }

    public final boolean isEmpty() {
        return hasArchive;
    }

    public final void setEmpty(boolean empty) {
        this.hasArchive = empty;
    }

    public final int getStartPosition() {
        return progressPercent;
    }

    public final void setStartPosition(int startPosition) {
        this.progressPercent = startPosition;
    }
}
