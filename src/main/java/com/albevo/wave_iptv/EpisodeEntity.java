package com.albevo.wave_iptv;

/**
 * String fields start as "", and every setter maps null to "". The public fields can still be
 * assigned null directly, so only the six getters below guarantee a non-null result. Rating, air
 * date, language, name and description have no such getter. episodeId and playlistId are boxed and
 * are null until assigned.
 */
public class EpisodeEntity {
    public Long episodeId;

    public Long playlistId;
    public String seriesId;

    public long addedAt;
    public int episodeNumber;
    public boolean isFavorite;

    public int lastWatched;
    public int seasonNumber;
    public String streamUrl = "";
    public int durationSeconds;
    public int watchedPosition;
    public int bookmark;
    public int height;
    public int width;
    public String subtitle = "";
    public String containerExtension = "";
    public String language = "";
    public String name = "";
    public String description = "";
    public String rating = "";
    public String airDate = "";
    public String coverUrl = "";
    public String posterUrl = "";
    public String director = "";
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
}
