/*
 * Stores one film of a playlist as a Room row in the films table and carries it between Android
 * components as a Parcel. The composite key of stream id, user and playlist lets the same provider
 * stream appear once per user and playlist. Deleting a playlist row deletes its films through the
 * CASCADE foreign key. Database columns often have names that differ from the Java fields, and the
 * @Ignore fields exist only in memory and in the Parcel, never in the table.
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
 * One film of a playlist (table films). The key is the provider's stream id together with the user
 * and the playlist. The fields marked @Ignore are display data that only travel in the Parcel.
 */
@Entity(tableName = "films",
        primaryKeys = {"id", "userId", "playlistId"},
        foreignKeys = {
                @ForeignKey(entity = com.albevo.wave_iptv.entity.UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.SET_NULL),
                @ForeignKey(entity = com.albevo.wave_iptv.entity.PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = com.albevo.wave_iptv.entity.GroupEntity.class, parentColumns = "id", childColumns = "groupId", onDelete = ForeignKey.SET_NULL)},
        indices = {@Index({"playlistId", "groupId"}), @Index("id"), @Index("userId"), @Index("groupId")})
public class FilmEntity implements Parcelable {
    // Android looks up a public static field named CREATOR to rebuild objects from a Parcel, so
    // this name must stay.
    public static final Parcelable.Creator<FilmEntity> CREATOR = new EntityCreator(0);

    public int id;
    public long userId;
    public long playlistId;
    // Plain int group number with a schema default of 0, kept apart from the nullable groupId
    // foreign key below.
    @ColumnInfo(defaultValue = "0")
    public int idGroupe;
    @ColumnInfo(name = "nom")
    public String title;
    @ColumnInfo(name = "urlStream")
    public String streamUrl;
    @ColumnInfo(name = "logoUrl")
    public String posterUrl;
    @ColumnInfo(name = "description")
    public String plot;
    @ColumnInfo(name = "note")
    public String rating;
    // The column default and the field initializer match, so rows built in Java and rows inserted
    // without this column both read the same group name.
    @ColumnInfo(name = "groupe", defaultValue = "Outros")
    public String groupName = "Outros";
    @ColumnInfo(name = "category_id")
    public String categoryId;
    public String type;
    @ColumnInfo(name = "tvgId")
    public String streamHash;
    @ColumnInfo(name = "qualite")
    public String quality;
    @ColumnInfo(name = "langue")
    public String language;
    @ColumnInfo(name = "annee")
    public Integer year;
    public String backdropUrl;
    @ColumnInfo(name = "realisateur")
    public String director;
    @ColumnInfo(name = "acteurs")
    public String cast;
    @ColumnInfo(name = "genres")
    public String genre;
    @ColumnInfo(name = "duree")
    public String duration;
    @ColumnInfo(name = "dateSortie")
    public String releaseDate;
    public String trailerUrl;
    @ColumnInfo(name = "dateAjout")
    public int addedTime;
    @ColumnInfo(name = "extension")
    public String containerExtension;
    // The schema defaults of 0 let older rows without playback data load as not started.
    @ColumnInfo(name = "film_progress", defaultValue = "0")
    public long watchPosition;
    @ColumnInfo(name = "film_duration", defaultValue = "0")
    public long watchDuration;
    @ColumnInfo(name = "is_watched", defaultValue = "0")
    public boolean watched;
    @ColumnInfo(name = "group_order", defaultValue = "0")
    public int order;
    // A boxed Long so the SET_NULL rule can clear it when the group row is deleted; it is also
    // indexed together with playlistId.
    public Long groupId;
    @ColumnInfo(name = "tmdb_id")
    public Integer tmdbId;

    // Values from here down are not stored, so a film reloaded from the database has them at their
    // Java defaults.
    @Ignore
    public String name;
    @Ignore
    public long addedAt;
    @Ignore
    public long updatedAt;
    @Ignore
    public boolean favorite;
    @Ignore
    public int durationSeconds;
    @Ignore
    public Long lastWatchedAt;
    @Ignore
    public String originalName;
    @Ignore
    public String country;
    @Ignore
    public String ageRating;
    @Ignore
    public String directSource;

    // Room builds rows through this constructor, and the @Ignore on the other constructor keeps
    // Room from having to choose between them.
    public FilmEntity() {
    }

    @Ignore
    public FilmEntity(int id) {
        this.id = id;
    }

    /** The provider's stream id, which is the film's id. */
    public int getStreamId() {
        return id;
    }

    public void setStreamId(int streamId) {
        this.id = streamId;
    }

    /** Keeps the id when the text is a number, else clears it. */
    public void setTmdbId(String tmdbId) {
        // For example, " 42 " trims to 42, while null, "" and "abc" give null, and "99999999999"
        // overflows int, throws NumberFormatException and also gives null.
        try {
            this.tmdbId = tmdbId == null || tmdbId.trim().isEmpty() ? null : Integer.valueOf(tmdbId.trim());
        } catch (NumberFormatException e) {
            this.tmdbId = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes the fields in the order EntityCreator reads them. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added, removed or moved here must change in the same place on the reading
        // side, or every later value is read from the wrong bytes.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(posterUrl);
        dest.writeString(categoryId);
        dest.writeString(rating);
        dest.writeString(plot);
        // The long playlistId is narrowed to int here, so only its low 32 bits are written.
        dest.writeInt((int) playlistId);
        dest.writeLong(addedAt);
        dest.writeLong(updatedAt);
        dest.writeString(genre);
        dest.writeString(releaseDate);
        // A boolean becomes the byte 1 or 0.
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(director);
        dest.writeString(cast);
        dest.writeInt(durationSeconds);
        dest.writeString(containerExtension);
        dest.writeString(trailerUrl);
        dest.writeInt(id);
        dest.writeLong(watchPosition);
        dest.writeLong(watchDuration);
        // writeValue adds a type marker before the value, so a null Long comes back as null, which
        // writeLong could not do.
        dest.writeValue(lastWatchedAt);
        dest.writeString(backdropUrl);
        dest.writeString(originalName);
        dest.writeString(country);
        dest.writeString(language);
        dest.writeString(ageRating);
        dest.writeValue(tmdbId);
        dest.writeString(directSource);
        dest.writeString(streamUrl);
        dest.writeString(groupName);
        dest.writeLong(userId);
        dest.writeInt(idGroupe);
        dest.writeString(type);
        dest.writeString(streamHash);
        dest.writeString(quality);
        dest.writeValue(year);
        dest.writeString(duration);
        dest.writeInt(addedTime);
        dest.writeByte((byte) (watched ? 1 : 0));
        dest.writeInt(order);
        dest.writeValue(groupId);
    }
}
