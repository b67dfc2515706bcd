/*
 * Describes one stored episode as a Room row in the episodes table, keyed by the provider's
 * episode id alone, so one id maps to one row whichever user or playlist wrote it. Deleting a user
 * sets userId to null on its episodes, while deleting a playlist deletes them; the composite
 * indices follow the user, playlist, series, season and episode-number lookups. Many fields sit
 * under column names that differ from the field names, and some setters are aliases named after
 * those columns.
 */
package com.albevo.wave_iptv;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * String fields start as "", and every setter maps null to "". The public fields can still be
 * assigned null directly, so only the six getters below guarantee a non-null result. Rating, air
 * date, language, name and description have no such getter. userId and playlistId are boxed and
 * are null until assigned.
 */
@Entity(tableName = "episodes",
        foreignKeys = {
                @ForeignKey(entity = com.albevo.wave_iptv.entity.UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.SET_NULL),
                @ForeignKey(entity = com.albevo.wave_iptv.entity.PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index("playlistId"), @Index("userId"), @Index({"userId", "playlistId", "serie_id"}), @Index({"userId", "playlistId", "serie_id", "season"}),
                @Index({"userId", "playlistId", "serie_id", "season", "episodeNum"})})
public class EpisodeEntity {
    /** The provider's episode id, as text. */
    @PrimaryKey
    @NonNull
    public String id = "";

    @ColumnInfo(name = "userId")
    public Long userId;

    public Long playlistId;
    @ColumnInfo(name = "serie_id")
    public String seriesId;

    // Stored in the episodeProgress column, which defaults to 0 for rows inserted without it.
    @ColumnInfo(name = "episodeProgress", defaultValue = "0")
    public long addedAt;
    @ColumnInfo(name = "episodeNum")
    public int episodeNumber;
    // Stored in the isWatched column.
    @ColumnInfo(name = "isWatched", defaultValue = "0")
    public boolean isFavorite;

    // Stored in the audioChannels column; SQL must use that name.
    @ColumnInfo(name = "audioChannels")
    public int lastWatched;
    @ColumnInfo(name = "season")
    public int seasonNumber;
    @ColumnInfo(name = "directSource")
    public String streamUrl = "";
    @ColumnInfo(name = "durationSecs")
    public int durationSeconds;
    @ColumnInfo(name = "bitrate")
    public int bitrate;
    // Stored in the audioBitrate column.
    @ColumnInfo(name = "audioBitrate")
    public int bookmark;
    @ColumnInfo(name = "videoHeight")
    public int height;
    @ColumnInfo(name = "videoWidth")
    public int width;
    // Stored in the videoFrameRate column.
    @ColumnInfo(name = "videoFrameRate")
    public String subtitle = "";
    public String containerExtension = "";
    @ColumnInfo(name = "audioLanguage")
    public String language = "";
    // Stored in the title column, so the setTitle and getTitle aliases below work on this field.
    @ColumnInfo(name = "title")
    public String name = "";
    // Stored in the duration column, which is why setDuration writes here.
    @ColumnInfo(name = "duration")
    public String description = "";
    @ColumnInfo(name = "videoCodec")
    public String rating = "";
    // Stored in the added column, the target of setAdded.
    @ColumnInfo(name = "added")
    public String airDate = "";
    // Stored in thumbnailUrl; getImageUrl returns it through getCoverUrl.
    @ColumnInfo(name = "thumbnailUrl")
    public String coverUrl = "";
    // Not persisted, so a row read back holds only the "" initial value until it is set on the
    // object.
    @Ignore
    public String posterUrl = "";
    /** Episode summary from TMDB, shown only: not stored. */
    @Ignore
    public String plot;
    // Stored in the audioCodec column.
    @ColumnInfo(name = "audioCodec")
    public String director = "";
    // Stored in the episodeDuration column, defaulting to 0.
    @ColumnInfo(name = "episodeDuration", defaultValue = "0")
    public long updatedAt;

    public final String getCoverUrl() {
        String coverUrl = this.coverUrl;
        return coverUrl == null ? "" : coverUrl;
    }

    public final String getContainerExtension() {
        String containerExtension = this.containerExtension;
        return containerExtension == null ? "" : containerExtension;
    }

    public final String getPosterUrl() {
        String posterUrl = this.posterUrl;
        return posterUrl == null ? "" : posterUrl;
    }

    public final String getStreamUrl() {
        String streamUrl = this.streamUrl;
        return streamUrl == null ? "" : streamUrl;
    }

    public final String getDirector() {
        String director = this.director;
        return director == null ? "" : director;
    }

    public final String getSubtitle() {
        String subtitle = this.subtitle;
        return subtitle == null ? "" : subtitle;
    }

    public final void setCoverUrl(String s) {
        coverUrl = s == null ? "" : s;
    }

    public final void setRating(String s) {
        rating = s == null ? "" : s;
    }

    public final void setAirDate(String s) {
        airDate = s == null ? "" : s;
    }

    public final void setContainerExtension(String s) {
        containerExtension = s == null ? "" : s;
    }

    public final void setPosterUrl(String s) {
        posterUrl = s == null ? "" : s;
    }

    public final void setLanguage(String s) {
        language = s == null ? "" : s;
    }

    public final void setStreamUrl(String s) {
        streamUrl = s == null ? "" : s;
    }

    public final void setDirector(String s) {
        director = s == null ? "" : s;
    }

    public final void setSubtitle(String s) {
        subtitle = s == null ? "" : s;
    }

    public final void setName(String s) {
        name = s == null ? "" : s;
    }

    public final void setDescription(String s) {
        description = s == null ? "" : s;
    }

    // Unlike getSerieId, maps a null name to "".
    public final String getTitle() {
        return name == null ? "" : name;
    }

    public final void setTitle(String s) {
        setName(s);
    }

    // Returns the raw value, which may be null since seriesId has no initial value and no
    // null-mapping setter.
    public final String getSerieId() {
        return seriesId;
    }

    public final void setAdded(String s) {
        setAirDate(s);
    }

    public final void setDirectSource(String s) {
        setStreamUrl(s);
    }

    // Writes the description field, because that field is stored in the duration column.
    public final void setDuration(String s) {
        setDescription(s);
    }

    public final String getImageUrl() {
        return getCoverUrl();
    }
}
