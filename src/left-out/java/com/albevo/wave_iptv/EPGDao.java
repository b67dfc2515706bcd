// Lines of the first commit's EPGDao.java that left the Room DAO (see /work/helpers/left-out.txt).
import data.ProgramResult;
    /**
     * findProgramResult takes the current time as a long, while the lookups at a moment
     * (findProgramByChannelIdAt, findProgramsByChannelIds, findProgramsByTitle) take it as a
     * String.
     */
    ProgramResult findProgramResult(String channelKey, String query, long playlistId, long currentTime);
    /**
     * Most methods return a raw ArrayList, so callers cast each element themselves with no
     * compile-time check.
     */
    ArrayList findProgramsByDay(int dayOffset, String channelKey, long playlistId);
    /**
     * findProgramsFilteredSorted, findProgramsFilteredDesc and findProgramsFiltered share this
     * exact parameter list, so the name alone selects the query.
     */
    ArrayList findProgramsFilteredSorted(long playlistId,
                                         long categoryId,
                                         List channelIds,
                                         String pkg,
                                         int dateInt);
    ArrayList findProgramsByKey(long programId, long playlistId);
    EPGEntity findProgramByChannelIdAt(long playlistId, String channelId, String nowStr);
    /**
     * Channel ids come as an ArrayList here and in findProgramsForChannels, but as a List in the
     * filtered methods.
     */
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
    ArrayList findProgramsInRange(long playlistId, String channelKey, String fromTime, String toTime);
    ArrayList findProgramsByTitle(long playlistId, String channelKey, String query, String currentStopTime);
    /**
     * The day-offset methods take dayOffset first and playlistId last, the reverse of the
     * playlist-first order used elsewhere.
     */
    ArrayList findProgramsByDayRange(int dayOffset, String channelKey, long playlistId);
    ArrayList findProgramsByTypeDay(int dayOffset, String channelKey, long playlistId);
    void deleteProgramsForChannel(long playlistId, String channelKey);
    int countProgramsByPlaylist(long playlistId);
    ArrayList findProgramsForChannels(long playlistId, ArrayList channelKeys, String query);
