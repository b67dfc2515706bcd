// Lines of the first commit's ChaineTVDao.java that left the Room DAO (see /work/helpers/left-out.txt).
import java.util.ArrayList;
     * Sends the list to updateBatch in slices of at most 900. For example, 2000 channels make
     * three calls: 900, 900 and 200. It returns how many items were passed, not how many rows
     * changed. An empty list returns 0 without any call.
    default int updateInChunks(long playlistId, long groupId, ArrayList<ChaineTVEntity> channels) {
        // A null list throws NullPointerException here rather than returning 0.
        if (channels.isEmpty()) {
            return 0;
        int updated = 0;
        int chunkSize = 900;
        for (int start = 0; start < channels.size(); start += chunkSize) {
            // Math.min trims only the last slice: at start 1800 with 2000 items, end is 2000
            // rather than 2700, so subList never runs past the list.
            int end = Math.min(start + chunkSize, channels.size());
            // subList gives views backed by channels, so the list must not be changed structurally
            // while this runs.
            updateBatch(channels.subList(start, end), playlistId, groupId);
            // Adding each slice's length makes the total equal channels.size() once the loop ends.
            updated += end - start;
        }
        return updated;
    }
    /**
     * The list comes first here, unlike in updateInChunks.
     */
    void updateBatch(List<ChaineTVEntity> channels, long playlistId, long groupId);
    ArrayList<ChaineTVEntity> loadByPlaylist(long playlistId);
    ArrayList<ChaineTVEntity> findAllInPlaylist(long playlistId);
    // searchLimited, searchPage and searchPaged share one parameter list (query, playlistId,
    // limit, groupId), so only the name picks between them.
    ArrayList<ChaineTVEntity> searchLimited(String query, long playlistId, int limit, long groupId);
    ArrayList<ChaineTVEntity> searchPage(String query, long playlistId, int limit, long groupId);
    ArrayList<ChaineTVEntity> searchPaged(String query, long playlistId, int limit, long groupId);
    // searchInIds, searchInIdsOrdered and searchInIdsPaged have identical signatures with
    // playlistId and groupId first, while findAllByIds takes the id list first.
    ArrayList<ChaineTVEntity> searchInIds(long playlistId, long groupId, List<Long> ids, String query, int limit);
    ArrayList<ChaineTVEntity> findAllByIds(List<Long> ids, long playlistId, long groupId);
    ArrayList<ChaineTVEntity> searchInIdsOrdered(long playlistId,long groupId, List<Long> ids, String query, int limit);
    ArrayList<ChaineTVEntity> searchInIdsPaged(long playlistId,long groupId, List<Long> ids, String query, int limit);
    ArrayList<ChaineTVEntity> searchByText(String texte);
    ArrayList<ChaineTVEntity> findByGroup(long playlistId, long groupId);
    // findByIdAndGroup takes an int id and a group name, with playlistId last, unlike the long
    // groupId most methods here use.
    ArrayList<ChaineTVEntity> findByIdAndGroup(int id,String groupName, long playlistId);
    ChaineTVEntity findByName(String name);
    ChaineTVEntity findByNameInGroup(long playlistId, long groupId, String groupName);
    ChaineTVEntity findByNameAt(long playlistId, long groupId, String name);
    ChaineTVEntity findByIdAtTime(int id, long playlistId, long groupId);
    // The range methods findInRange, deleteInRange and countInRange take a start and end time per
    // playlist, with no groupId.
    ArrayList<ChaineTVEntity> findInRange(long playlistId, long startTime, long endTime);
    ArrayList<ChaineTVEntity> findOnDate(long playlistId, long groupId, long time);
    ArrayList<ChaineTVEntity> getAll();
    void deleteOlderThan(long playlistId, long groupId, long time);
    void deleteInRange(long playlistId, long startTime, long endTime);
    ArrayList<ChaineTVEntity> findBetween(long playlistId, long groupId);
    int countOnDate(long playlistId, long groupId, long time);
    int countBetween(long playlistId, long groupId);
    ArrayList<ChaineTVEntity> findEnabled(long playlistId, long groupId);
    /**
     */
    int countInRange(long playlistId, long startTime, long endTime);
    // searchAll puts groupId before limit and playlistId last, an order no other search here uses,
    // and swapping two long arguments still compiles.
    ArrayList<ChaineTVEntity> searchAll(String query, long groupId, int limit,long playlistId);
}
