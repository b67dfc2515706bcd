/*
 * Room entity for one row of chaines_tv, keyed by id, userId and playlistId, with foreign keys to
 * the user, playlist and group tables; deleting a playlist cascades to its channels. Each field is
 * bound to its column by @ColumnInfo, and several column names differ from the field names: for
 * instance, the userId column is startTime and displayOrder is secondarySortKey. Setters turn null
 * into "" and trim or lower-case some values, getters supply defaults, and equality rests on
 * channelId alone.
 */
package com.albevo.wave_iptv;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

import java.io.Serializable;
import java.util.Locale;

@Entity(tableName = "chaines_tv",
        primaryKeys = {"id", "userId", "playlistId"},
        foreignKeys = {
                @ForeignKey(entity = com.albevo.wave_iptv.entity.UserEntity.class, parentColumns = "userId", childColumns = "userId", onDelete = ForeignKey.SET_NULL),
                @ForeignKey(entity = com.albevo.wave_iptv.entity.PlaylistEntity.class, parentColumns = "playlistId", childColumns = "playlistId", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = com.albevo.wave_iptv.entity.GroupEntity.class, parentColumns = "id", childColumns = "groupId", onDelete = ForeignKey.SET_NULL)},
        indices = {@Index({"playlistId", "groupId"}), @Index("tvgId"), @Index({"groupId", "displayOrder"}), @Index("id"), @Index("userId"), @Index("groupId")})
public class ChaineTVEntity implements Serializable {
// ====================== IDENTIFICATION ======================
    @ColumnInfo(name = "id")
    public int channelId;

    @ColumnInfo(name = "nom")
    public String name = "";

// ====================== PROGRAMME EN COURS ======================
    @ColumnInfo(name = "urlStream")
    public String programTitle = "";

    // Holds the userId column, which is part of the key.
    @ColumnInfo(name = "userId")
    public long startTime;

    // Holds the playlistId column, which is part of the key.
    @ColumnInfo(name = "playlistId")
    public long endTime;

    // ====================== MÉDIA ======================
    @ColumnInfo(name = "logoUrl")
    public String streamUrl = "";

    @ColumnInfo(name = "tvgId")
    public String tvgId = "";
    // Holds tv_archive; isLive treats 1 as live.
    @ColumnInfo(name = "tv_archive", defaultValue = "0")
    public int mediaType = 0;

    @ColumnInfo(name = "isFavorite", defaultValue = "0")
    public boolean favorite;

    // ====================== GROUPE ======================
    @ColumnInfo(name = "idGroupe", defaultValue = "0")
    public int groupId;

    @ColumnInfo(name = "groupe", defaultValue = "Outros")
    public String groupName = "Outros";

    @ColumnInfo(name = "dateAjout")
    public int position;
    // Holds group_order, the first sort key of the DAO's ORDER.
    @ColumnInfo(name = "group_order", defaultValue = "0")
    public int watchCount;

    // Holds the groupId column that the DAO filters on; it is a Long, so it may be null.
    @ColumnInfo(name = "groupId")
    public Long playlistId;

    @ColumnInfo(name = "category_id")
    public String logo = "";

    @ColumnInfo(name = "tvArchiveDuration", defaultValue = "0")
    public Integer number = 0;    // 🔥 peut être null

    @ColumnInfo(name = "originalOrder", defaultValue = "-1")
    public Integer sortKey = -1;

    // Holds displayOrder; -1 means no user order, so sorting falls back to originalOrder in
    // sortKey.
    @ColumnInfo(name = "displayOrder", defaultValue = "-1")
    public Integer secondarySortKey = -1;

    // Holds customName; empty means the channel shows its playlist name.
    @NonNull
    @ColumnInfo(name = "customName", defaultValue = "")
    public String title = "";

    // Replaces a null title with "" in the field too, so later reads need no null check.
    public final String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    /** The guide loaders' name for {@link #streamUrl}. */
    public final String getUrlStream() {
        return streamUrl;
    }

    // A custom name wins; with title "" and name "News HD", the result is "News HD".
    public final String getDisplayName() {
        String t = getTitle();
        return t.isEmpty() ? name : t;
    }

    public final Integer getNumber() {
        return number != null ? number : 0;
    }

    public final boolean isLive() {
        return mediaType == 1;
    }

    @ColumnInfo(name = "isHidden", defaultValue = "0")
    public boolean hidden = false;

    public ChaineTVEntity() {
    }

    public final void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl != null ? streamUrl : "";
    }

    public final void setLogo(String logo) {
        this.logo = logo != null ? logo : "";
    }

    public final void setName(String name) {
        this.name = name != null ? name : "";
    }

    public final void setTitle(String title) {
        // Trims, so "  Sport  " is stored as "Sport".
        this.title = title != null ? title.trim() : "";
    }

    public final void setTvgId(String tvgId) {

        if (tvgId == null) {
            this.tvgId = "";
            return;
        }

        // Trimmed and lower-cased with Locale.ROOT, so " Abc.Fr " becomes "abc.fr" whatever the
        // device locale; the DAO's exact tvgId comparisons find it only when callers pass the same
        // form.
        String cleaned = tvgId.trim();

        if (!cleaned.isEmpty()) {
            cleaned = cleaned.toLowerCase(Locale.ROOT);
        }

        this.tvgId = cleaned;
    }


    @androidx.annotation.NonNull
    @Override
    public final String toString() {
        return "ChaineTVEntity{" +
                "id=" + channelId +
                ", nom='" + name + '\'' +
                ", groupe='" + groupName + '\'' +
                ", tvgId='" + tvgId + '\'' +
                '}';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChaineTVEntity that = (ChaineTVEntity) o;
        // Only channelId counts, so rows with one id under different users or playlists are equal;
        // the exact class match excludes subclasses.
        return channelId == that.channelId;
    }

    @Override
    public final int hashCode() {
        // Uses channelId, so equal objects hash alike.
        return channelId;
    }

}
