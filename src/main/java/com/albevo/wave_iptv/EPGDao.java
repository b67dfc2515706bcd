/*
 * Declares the program-guide queries: the program on air or next on a channel, range fetches for
 * one or several channels, text searches capped by a limit, and counts and deletions. Every method
 * is scoped to one playlist id, and channels are named by their key string.
 */
package com.albevo.wave_iptv;

import java.util.ArrayList;
import java.util.List;

public interface EPGDao {
    EPGEntity findProgramAt(long playlistId, String channelKey, String nowStr);

    EPGEntity findNextProgram(long playlistId, String channelKey, String nowStr);

    /**
     * Wrapped in LiveData, so the count reaches observers rather than being returned directly on
     * the calling thread.
     */
    androidx.lifecycle.LiveData<Integer> countProgramsInGroup(String from, String until, long playlistId, long groupId);

    ArrayList<EPGEntity> searchByTitle(int limit, String pattern, long playlistId);

    ArrayList<EPGEntity> searchByDescription(int limit, String pattern, long playlistId);

    ArrayList<EPGEntity> searchByTitleOrDescription(int limit, String pattern, long playlistId);

    ArrayList<EPGEntity> searchTitleInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    ArrayList<EPGEntity> searchDescriptionInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    ArrayList<EPGEntity> searchTitleOrDescriptionInGroups(long userId, long playlistId, List<Long> groupIds, String pattern, int limit);

    ArrayList<EPGEntity> findProgramsByPlaylist(long playlistId);

    ArrayList<EPGEntity> findProgramsByChannelKey(long playlistId, String channelKey);

    /**
     * The only range lookup that takes the time as a long rather than as a guide-format string.
     */
    ArrayList<EPGEntity> findProgramsInRange(long playlistId, long time);

    ArrayList<EPGEntity> findProgramsBetween(long playlistId, String channelKey, String fromTime, String toTime);

    ArrayList<EPGEntity> findProgramsForChannels(long playlistId, ArrayList<String> channelKeys, String fromTime, String toTime);

    ArrayList<EPGEntity> findCurrentPrograms(long playlistId, ArrayList<String> channelKeys, String nowStr);

    ArrayList<ChaineTVEntity> findChannelsAiring(long playlistId, String title, String start, String stop);

    int countPrograms(long playlistId);

    int purgePrograms(long playlistId);

    void deleteForChannel(long playlistId, String channelKey);
}
