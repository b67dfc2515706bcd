// Lines of the first commit's EpisodeDao.java that left the Room DAO (see /work/helpers/left-out.txt).
import java.util.ArrayList;
 * Episodes are mostly keyed by playlist id, season number and series id, with the series id as a
 * String. findEpisodesByCategory is the exception: it takes the playlist id as a String and the
 * category as an int.
    void insertEpisodes(ArrayList episodes);
    void setEpisodeWatched(long playlistId, long episodeId, String seriesId);
    ArrayList findEpisodesBySeason(long playlistId, long seasonNumber, String seriesId);
    /**
     * Takes an episodeNumber and an int offset on top of the three usual keys.
     */
    EpisodeEntity findEpisodeByNumber(long playlistId, long seasonNumber, String seriesId, int episodeNumber, int offset);
    /**
     * deleteEpisodesByUrl, findEpisodeByStreamId, findEpisodesBySeriesId and findEpisodesByName
     * take no playlist id at all.
     */
    void deleteEpisodesByUrl(String streamUrl);
    void updateEpisodes(ArrayList episodes);
    EpisodeEntity findNextEpisode(long playlistId, long episodeId, String seriesId);
    EpisodeEntity findEpisodeByStreamId(String streamId);
    ArrayList findEpisodesBySeriesId(String seriesId);
    ArrayList findEpisodesByCategory(int categoryId, String playlistId);
    ArrayList findEpisodesByName(String filmName);
    /**
     * findEpisodeByTitle uses the playlist id and season number but no series id, unlike the other
     * season-keyed lookups.
     */
    EpisodeEntity findEpisodeByTitle(long playlistId, long seasonNumber, String title);
