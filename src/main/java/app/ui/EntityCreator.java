/*
 * Rebuilds film or series entities from a Parcel and allocates typed arrays of them, with the kind
 * value chosen at construction deciding which. createFromParcel reads every field in a fixed
 * sequence, so the sequence and the read types must stay in step with how each entity writes
 * itself; one swapped or missing read shifts every later field. newArray follows the same kind
 * switch so that Android receives arrays of the matching entity type.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;

// Parcelable.Creator de FilmEntity (0) ou SerieEntity (autres)
public final class EntityCreator implements Parcelable.Creator {
    /**
     * Selects the entity type: 0 builds FilmEntity, and any other value builds SerieEntity.
     */
    public final int kind;

    public EntityCreator(int i) {
        this.kind = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Parcel reads are positional, so each line below consumes the next value in the stream;
        // adding a field here without the same change on the writing side corrupts every field
        // after it.
        switch (kind) {
            case 0:
                FilmEntity filmEntity = new FilmEntity(0);
                filmEntity.id = parcel.readInt();
                filmEntity.name = parcel.readString();
                filmEntity.title = parcel.readString();
                filmEntity.posterUrl = parcel.readString();
                filmEntity.categoryId = parcel.readString();
                filmEntity.rating = parcel.readString();
                filmEntity.plot = parcel.readString();
                filmEntity.playlistId = parcel.readInt();
                filmEntity.addedAt = parcel.readLong();
                filmEntity.updatedAt = parcel.readLong();
                filmEntity.genre = parcel.readString();
                filmEntity.releaseDate = parcel.readString();
                // A boolean travels as one byte: 1 gives true, 0 gives false, and any nonzero byte
                // counts as true.
                filmEntity.favorite = parcel.readByte() != 0;
                filmEntity.director = parcel.readString();
                filmEntity.cast = parcel.readString();
                filmEntity.durationSeconds = parcel.readInt();
                filmEntity.containerExtension = parcel.readString();
                filmEntity.trailerUrl = parcel.readString();
                // The stream id goes through its setter rather than a direct field write, so
                // whatever that setter does also runs during unparceling.
                filmEntity.setStreamId(parcel.readInt());
                filmEntity.watchPosition = parcel.readLong();
                filmEntity.watchDuration = parcel.readLong();
                // readValue restores a boxed Long that may be null, which the primitive readLong
                // calls above cannot carry.
                filmEntity.lastWatchedAt = (Long) parcel.readValue(Long.class.getClassLoader());
                filmEntity.backdropUrl = parcel.readString();
                filmEntity.originalName = parcel.readString();
                filmEntity.country = parcel.readString();
                filmEntity.language = parcel.readString();
                filmEntity.ageRating = parcel.readString();
                // For films, tmdbId and year are nullable Integers, read with readValue so a
                // missing value stays null.
                filmEntity.tmdbId = (Integer) parcel.readValue(Integer.class.getClassLoader());
                filmEntity.directSource = parcel.readString();
                filmEntity.streamUrl = parcel.readString();
                filmEntity.groupName = parcel.readString();
                // The stored columns that the fields above don't carry.
                filmEntity.userId = parcel.readLong();
                filmEntity.idGroupe = parcel.readInt();
                filmEntity.type = parcel.readString();
                filmEntity.streamHash = parcel.readString();
                filmEntity.quality = parcel.readString();
                filmEntity.year = (Integer) parcel.readValue(Integer.class.getClassLoader());
                filmEntity.duration = parcel.readString();
                filmEntity.addedTime = parcel.readInt();
                filmEntity.watched = parcel.readByte() != 0;
                filmEntity.order = parcel.readInt();
                filmEntity.groupId = (Long) parcel.readValue(Long.class.getClassLoader());
                return filmEntity;
            default:
                // Every kind other than 0 lands in this branch, so an unexpected kind value yields
                // a SerieEntity rather than an error.
                SerieEntity serieEntity = new SerieEntity(0);
                serieEntity.id = parcel.readInt();
                serieEntity.name = parcel.readString();
                serieEntity.title = parcel.readString();
                serieEntity.posterUrl = parcel.readString();
                serieEntity.categoryId = parcel.readString();
                serieEntity.rating = parcel.readString();
                serieEntity.plot = parcel.readString();
                serieEntity.playlistId = parcel.readInt();
                serieEntity.addedAt = parcel.readLong();
                serieEntity.updatedAt = parcel.readLong();
                serieEntity.genre = parcel.readString();
                serieEntity.releaseDate = parcel.readString();
                serieEntity.favorite = parcel.readByte() != 0;
                serieEntity.cast = parcel.readString();
                // The series id is applied through its setter, as the stream id is for films.
                serieEntity.setSeriesId(parcel.readInt());
                serieEntity.seasonCount = parcel.readInt();
                serieEntity.director = parcel.readString();
                serieEntity.backdropUrl = parcel.readString();
                serieEntity.trailerUrl = parcel.readString();
                serieEntity.episodeCount = parcel.readInt();
                serieEntity.originalName = parcel.readString();
                serieEntity.country = parcel.readString();
                // Unlike films, a series stores year as a primitive int and tmdbId as a String, so
                // these reads differ from the film branch for the same names.
                serieEntity.year = parcel.readInt();
                serieEntity.language = parcel.readString();
                serieEntity.ageRating = parcel.readString();
                serieEntity.tmdbId = parcel.readString();
                serieEntity.watchPosition = parcel.readLong();
                serieEntity.watchDuration = parcel.readLong();
                // lastWatchedAt and groupId are the only nullable boxed values in the series
                // layout, each read with readValue.
                serieEntity.lastWatchedAt = (Long) parcel.readValue(Long.class.getClassLoader());
                serieEntity.lastEpisodeId = parcel.readString();
                serieEntity.lastSeasonId = parcel.readString();
                serieEntity.category = parcel.readString();
                // The stored columns that the fields above don't carry.
                serieEntity.userId = parcel.readLong();
                serieEntity.streamUrl = parcel.readString();
                serieEntity.cover = parcel.readString();
                serieEntity.idGroupe = parcel.readInt();
                serieEntity.tvgId = parcel.readString();
                serieEntity.quality = parcel.readString();
                serieEntity.watched = parcel.readByte() != 0;
                serieEntity.backdropPath = parcel.readString();
                serieEntity.lastModified = parcel.readInt();
                serieEntity.extension = parcel.readString();
                serieEntity.groupOrder = parcel.readInt();
                serieEntity.episodeRunTime = parcel.readInt();
                serieEntity.episodeTitle = parcel.readString();
                serieEntity.groupId = (Long) parcel.readValue(Long.class.getClassLoader());
                return serieEntity;
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Allocates an array of the requested length whose element type follows the same kind rule
        // as createFromParcel; its entries start as null.
        switch (kind) {
            case 0:
                return new FilmEntity[i];
            default:
                return new SerieEntity[i];
        }
    }
}
