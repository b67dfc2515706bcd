package com.albevo.wave_iptv;

import java.util.ArrayList;

/**
 * Episodes are mostly keyed by playlist id, season number and series id, with the series id as a
 * String. findEpisodesByCategory is the exception: it takes the playlist id as a String and the
 * category as an int.
 */
public interface EpisodeDao {

    void insertEpisodes(ArrayList episodes);

    void setEpisodeWatched(long playlistId, long episodeId, String seriesId);

    ArrayList findEpisodesBySeason(long playlistId, long seasonNumber, String seriesId);

    void deleteEpisodesBySeries(String seriesId);

    EpisodeEntity findEpisodeByNumber(long playlistId, long seasonNumber, String seriesId, int episodeNumber, int offset);

    void deleteEpisodesByUrl(String streamUrl);

    void updateEpisodes(ArrayList episodes);

    EpisodeEntity findNextEpisode(long playlistId, long episodeId, String seriesId);

    EpisodeEntity findEpisodeByStreamId(String streamId);

    EpisodeEntity findEpisode(long playlistId, long episodeId, String seriesId);

    ArrayList findEpisodesBySeriesId(String seriesId);

    ArrayList findEpisodesByCategory(int categoryId, String playlistId);

    void updateEpisode(EpisodeEntity episode);

    ArrayList findEpisodesByName(String filmName);

    EpisodeEntity findEpisodeByTitle(long playlistId, long seasonNumber, String title);
}
