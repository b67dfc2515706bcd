/*
 * Holds one series row for Room and carries the same object between screens as a Parcelable. Room
 * stores every field not marked @Ignore, many under column names that differ from the field names,
 * while the @Ignore fields live only in memory and in the parcel. Under the composite key the same
 * provider id can appear once per user and playlist. Deleting a playlist removes its rows through
 * the cascade, and deleting a group sets groupId to null. writeToParcel and the EntityCreator
 * behind CREATOR share one field sequence, so a new parcelled field has to be added to both.
 */
package com.albevo.wave_iptv;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

import app.ui.EntityCreator;

/**
 * One series of a playlist (table series). The key is the provider's series id together with the
 * user and the playlist. The fields marked @Ignore are display data that only travel in the Parcel.
 */
@Entity(tableName = "series",
        primaryKeys = {"id", "userId", "playlistId"},
        foreignKeys = {
                @ForeignKey(entity = com.albevo.wave_iptv.entity.UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.SET_NULL),
                @ForeignKey(entity = com.albevo.wave_iptv.entity.PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = com.albevo.wave_iptv.entity.GroupEntity.class, parentColumns = "id", childColumns = "groupId", onDelete = ForeignKey.SET_NULL)},
        indices = {@Index({"playlistId", "groupId"}), @Index("id"), @Index("userId"), @Index("groupId")})
public class SerieEntity implements Parcelable {
    // Parcels are rebuilt by EntityCreator set to kind 1; it reads values back in the sequence
    // writeToParcel writes them, so one mismatch shifts every later field.
    public static final Parcelable.Creator<SerieEntity> CREATOR = new EntityCreator(1);

    // The provider's series id and the first part of the primary key; it is an int, so setSeriesId
    // narrows longer ids into it.
    public int id;
    public long userId;
    public long playlistId;
    @ColumnInfo(name = "nom")
    public String title;
    @ColumnInfo(name = "urlStream")
    public String streamUrl;
    @ColumnInfo(name = "logoUrl")
    public String cover;
    // Both the field initializer and the column default give "Outros", so a new object and a row
    // inserted without this column both start with it; resolveCategory still treats blank values
    // as absent.
    @ColumnInfo(name = "groupe", defaultValue = "Outros")
    public String category = "Outros";
    @ColumnInfo(name = "description")
    public String plot;
    @ColumnInfo(name = "note")
    public String rating;
    // Stored with default 0 beside groupId; only groupId is tied to the groups table by a foreign
    // key.
    @ColumnInfo(defaultValue = "0")
    public int idGroupe;
    // Persisted in the episodeProgress and episodeDuration columns with default 0, and parcelled
    // as longs.
    @ColumnInfo(name = "episodeProgress", defaultValue = "0")
    public long watchPosition;
    @ColumnInfo(name = "episodeDuration", defaultValue = "0")
    public long watchDuration;
    public String tvgId;
    @ColumnInfo(name = "qualite")
    public String quality;
    // Stored in an integer column that defaults to 0, and parcelled as one byte.
    @ColumnInfo(name = "isWatched", defaultValue = "0")
    public boolean watched;
    @ColumnInfo(name = "backdropUrl")
    public String backdropPath;
    public String trailerUrl;
    @ColumnInfo(name = "dateAjout")
    public int lastModified;
    public String extension;
    @ColumnInfo(name = "category_id")
    public String categoryId;
    @ColumnInfo(name = "group_order", defaultValue = "0")
    public int groupOrder;
    @ColumnInfo(name = "genres")
    public String genre;
    @ColumnInfo(name = "dateSortie")
    public String releaseDate;
    @ColumnInfo(name = "dureeEpisode", defaultValue = "0")
    public int episodeRunTime;
    @ColumnInfo(name = "acteurs")
    public String cast;
    @ColumnInfo(name = "realisateur")
    public String director;
    @ColumnInfo(name = "nomSerie")
    public String originalName;
    @ColumnInfo(name = "saisonN", defaultValue = "0")
    public int seasonCount;
    @ColumnInfo(name = "episodeN", defaultValue = "0")
    public int episodeCount;
    @ColumnInfo(name = "titreEpisode")
    public String episodeTitle;
    // Nullable foreign key to the groups table id; deleting that group sets it to null, and the
    // playlistId-groupId index serves lookups on both.
    public Long groupId;
    @ColumnInfo(name = "tmdb_id")
    public String tmdbId;

    @Ignore
    public String name;
    @Ignore
    public String posterUrl;
    @Ignore
    public long addedAt;
    @Ignore
    public long updatedAt;
    @Ignore
    public boolean favorite;
    @Ignore
    public String backdropUrl;
    /** Episode view of the series screen (one entry per episode): not stored. */
    @Ignore
    public int parentSerieId, season, episodeNum, durationSecs;
    @Ignore
    public String episodePlot, episodeRating, containerExtension;
    /** TMDB logo of the series (the "production" image of the details screen): not stored. */
    @Ignore
    public String production;
    @Ignore
    public String country;
    @Ignore
    public int year;
    @Ignore
    public String language;
    @Ignore
    public String ageRating;
    @Ignore
    public Long lastWatchedAt;
    @Ignore
    public String lastEpisodeId;
    @Ignore
    public String lastSeasonId;
    @Ignore
    public String network;
    @Ignore
    public String status;

    // No-argument constructor that Room uses to build rows, because the other constructor is
    // marked @Ignore.
    public SerieEntity() {
    }

    @Ignore
    public SerieEntity(int id) {
        this.id = id;
    }

    /** The provider's series id, which is the series' id. */
    public long getSeriesId() {
        // Widens the stored int id; setSeriesId is its inverse for values within int range.
        return id;
    }

    public void setSeriesId(long seriesId) {
        // The cast keeps only the low 32 bits: 5 stays 5, and 4294967301 (2^32 + 5) also becomes
        // 5.
        this.id = (int) seriesId;
    }

    public void setTmdbId(String tmdbId) {
        this.tmdbId = tmdbId;
    }

    /** The group name of the series, or null when none is set. */
    public String resolveCategory() {
        // Trims only for the test: "  " or "" gives null, while " Drama " is returned with its
        // spaces.
        return category != null && !category.trim().isEmpty() ? category : null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /** Writes the fields in the order EntityCreator reads them. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is written here and again after cast, so the reader must take both ints to stay
        // aligned.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(posterUrl);
        dest.writeString(categoryId);
        dest.writeString(rating);
        dest.writeString(plot);
        // Only the low 32 bits of playlistId go in, as an int.
        dest.writeInt((int) playlistId);
        dest.writeLong(addedAt);
        dest.writeLong(updatedAt);
        dest.writeString(genre);
        dest.writeString(releaseDate);
        // Booleans travel as one byte, 1 for true and 0 for false; watched below is written the
        // same way.
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(cast);
        dest.writeInt(id);
        dest.writeInt(seasonCount);
        dest.writeString(director);
        dest.writeString(backdropUrl);
        dest.writeString(trailerUrl);
        dest.writeInt(episodeCount);
        dest.writeString(originalName);
        dest.writeString(country);
        dest.writeInt(year);
        dest.writeString(language);
        dest.writeString(ageRating);
        dest.writeString(tmdbId);
        dest.writeLong(watchPosition);
        dest.writeLong(watchDuration);
        // writeValue records a type tag with the value, so a null Long comes back as null rather
        // than 0.
        dest.writeValue(lastWatchedAt);
        dest.writeString(lastEpisodeId);
        dest.writeString(lastSeasonId);
        dest.writeString(category);
        dest.writeLong(userId);
        dest.writeString(streamUrl);
        dest.writeString(cover);
        dest.writeInt(idGroupe);
        dest.writeString(tvgId);
        dest.writeString(quality);
        dest.writeByte((byte) (watched ? 1 : 0));
        dest.writeString(backdropPath);
        dest.writeInt(lastModified);
        dest.writeString(extension);
        dest.writeInt(groupOrder);
        dest.writeInt(episodeRunTime);
        dest.writeString(episodeTitle);
        // groupId also uses writeValue, so a series without a group keeps null after the round
        // trip.
        dest.writeValue(groupId);
    }
}
