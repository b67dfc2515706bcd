package com.albevo.wave_iptv;

import data.ProgramResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide queries are scoped by a playlist id. Program times travel as strings, while EPGEntity
 * keeps start and stop in the "yyyyMMddHHmmss Z" form. The three filtered variants below share the
 * same parameter list and differ only in name.
 */
public interface EPGDao {
    /**
     * EPGEntity.setChannelKey trims and lower-cases keys, so a key passed here in another case may
     * not match one stored through that setter.
     */
    EPGEntity findProgramAt(long playlistId, String channelKey, String nowStr);

    ProgramResult findProgramResult(String channelKey, String query, long playlistId, long currentTime);

    ArrayList findProgramsByDay(int dayOffset, String channelKey, long playlistId);

    ArrayList findProgramsFilteredSorted(long playlistId,
                                         long categoryId,
                                         List channelIds,
                                         String pkg,
                                         int dateInt);

    ArrayList findProgramsByKey(long programId, long playlistId);

    EPGEntity findProgramByChannelIdAt(long playlistId, String channelId, String nowStr);

    ArrayList findProgramsByChannelIds(long playlistId, ArrayList channelIds, String query, String currentTimeStr);

    ArrayList findProgramsFilteredDesc(long playlistId,
                                       long categoryId,
                                       List channelIds,
                                       String pkg,
                                       int dateInt);

    ArrayList findProgramsByPlaylist(long playlistId);

    ArrayList findProgramsByChannelKey(long playlistId, String channelKey);

    ArrayList findProgramsFiltered(long playlistId,
                                   long categoryId,
                                   List channelIds,
                                   String pkg,
                                   int dateInt);

    int countPrograms(long playlistId);

    ArrayList findProgramsInRange(long playlistId, String channelKey, String fromTime, String toTime);

    ArrayList findProgramsByTitle(long playlistId, String channelKey, String query, String currentStopTime);

    ArrayList findProgramsByDayRange(int dayOffset, String channelKey, long playlistId);

    ArrayList findProgramsByTypeDay(int dayOffset, String channelKey, long playlistId);

    void deleteProgramsForChannel(long playlistId, String channelKey);

    int countProgramsByPlaylist(long playlistId);

    ArrayList findProgramsForChannels(long playlistId, ArrayList channelKeys, String query);
}
