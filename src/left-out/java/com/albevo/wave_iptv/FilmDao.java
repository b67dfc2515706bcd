// Lines of the first commit's FilmDao.java that left the Room DAO (see /work/helpers/left-out.txt).
import java.util.ArrayList;
    ArrayList searchFilmsByName(String query, long categoryId, int limit, long playlistId);
    ArrayList findFilmsByTitle(String title);
    ArrayList findFilmsInPlaylists(long contentTypeId, long maxItems, ArrayList playlistIds);
    void setFavorite(int filmId, long playlistId);
    ArrayList findFilmsByPlaylist(long playlistId, long categoryId);
    ArrayList findFilmsByCategoryPaged(long offset, long playlistId, long categoryId);
    ArrayList findFavoriteFilms(long playlistId, long categoryId);
    ArrayList findWatchedFilms(long playlistId, long categoryId);
    ArrayList findFilmsByGroup(long playlistId, long categoryId, String group);
    ArrayList findUnwatchedFilms(long playlistId, long categoryId);
    int countByPlaylist(long playlistId, long typeId);
    /**
     * Insère la liste par lots de 900 éléments et renvoie le nombre d'éléments traités.
     */
    default int insertFilmsInChunks(long playlistId, long categoryId, ArrayList films) {
        final int CHUNK_SIZE = 900;
        if (films.isEmpty()) return 0;
        int count = 0;
        for (int i = 0; i < films.size(); i += CHUNK_SIZE) {
            // The chunk is a view backed by films, so films must not be structurally modified
            // until the loop ends, or ConcurrentModificationException follows.
            List chunk = films.subList(i, Math.min(i + CHUNK_SIZE, films.size()));
            insertFilmBatch(chunk, playlistId, categoryId);
            count += chunk.size();
        }
        return count;
    }
    int countFavoriteFilms(long playlistId, long categoryId);
    int countUnwatchedFilms(long playlistId, long categoryId);
    ArrayList findFilmsFilteredSorted(long playlistId, long categoryId, List groups, String searchQuery, int limit);
    void deleteFilms(List urls);
    int countFilms(long playlistId, long categoryId);
    /**
     * Takes the list first and the ids after it, the reverse of insertFilmsInChunks.
     */
    void insertFilmBatch(List movies, long playlistId, long categoryId);
    ArrayList findFilmsByYear(long playlistId, long categoryId);
    ArrayList findRecentlyAddedFilms(long playlistId, long categoryId);
    ArrayList findFilmsWithoutInfo(long playlistId, long categoryId);
    ArrayList findAllFilms(long playlistId, long categoryId);
    ArrayList findFilmsByKeyword(String keyword, long offset, int limit, long playlistId);
    int countFilmsInCategory(long playlistId, long typeId, long limit);
    ArrayList findFilmsSorted(long playlistId, long categoryId, List listId, String showType, int limit);
    ArrayList findFilmsSortedDesc(long playlistId, long categoryId, List listId, String showType, int limit);
    ArrayList findFilmsPage(long playlistId, long categoryId, long offset, int pageSize, int page);
    ArrayList findFilmsByName(String filmName);
    ArrayList findFilmsByCategory(int categoryId, long playlistId, long typeId);
    ArrayList findFilmsByPrefix(String prefix, long offset, int limit, long playlistId);
    ArrayList findFilmsByNameContaining(String query, long offset, int limit, long playlistId);
}
