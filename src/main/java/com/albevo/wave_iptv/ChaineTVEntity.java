package com.albevo.wave_iptv;

import java.io.Serializable;
import java.util.Locale;

/**
 * Serializable channel row. Identity rests on channelId alone.
 */
public class ChaineTVEntity implements Serializable {
// ====================== IDENTIFICATION ======================
    public int channelId;

    public String name = "";

// ====================== PROGRAMME EN COURS ======================
    public String programTitle = "";

    public long startTime;

    public long endTime;

    // ====================== MÉDIA ======================
    public String streamUrl = "";

    public String tvgId = "";
    public int mediaType = 0;

    public boolean favorite;

    // ====================== GROUPE ======================
    public int groupId;

    public String groupName = "Outros";

    public int position;
    public int watchCount;

    public Long playlistId;

    public String logo = "";

    /**
     * This can still be null despite the default. Read it through getNumber, which turns null into
     * 0.
     */
    public Integer number = 0;    // 🔥 peut être null

    public Integer sortKey = -1;

    public Integer secondarySortKey = -1;

    public String title = "";

    /**
     * The field is public and may be set to null directly, so the getter repairs it lazily.
     */
    public final String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    /**
     * Falls back to name when the title is empty. setTitle trims, so a title of only spaces also
     * falls back.
     */
    public final String getDisplayName() {
        String t = getTitle();
        return t.isEmpty() ? name : t;
    }

    public final Integer getNumber() {
        return number != null ? number : 0;
    }

    /**
     * Only mediaType 1 counts as live. The default 0 does not.
     */
    public final boolean isLive() {
        return mediaType == 1;
    }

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
        this.title = title != null ? title.trim() : "";
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT, so matching does not depend on the device locale.
     * For example, " ABC " is stored as "abc".
     */
    public final void setTvgId(String tvgId) {

        if (tvgId == null) {
            this.tvgId = "";
            return;
        }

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

    /**
     * Equal channelId means equal, whatever the other fields hold. getClass also keeps subclasses
     * apart.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChaineTVEntity that = (ChaineTVEntity) o;
        return channelId == that.channelId;
    }

    @Override
    public final int hashCode() {
        return channelId;
    }

}
