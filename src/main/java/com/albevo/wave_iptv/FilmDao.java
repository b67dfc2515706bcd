package com.albevo.wave_iptv;

import java.util.ArrayList;
import java.util.List;

/**
 * Most queries take playlistId and categoryId as longs in differing positions, for example
 * findFilmByStreamId(id, playlistId, categoryId) and findFilmsByCategoryPaged(offset, playlistId,
 * categoryId). The compiler cannot catch a swap, so check argument order by name.
 */
public interface FilmDao {

    ArrayList searchFilmsByName(String query, long categoryId, int limit, long playlistId);

    ArrayList findFilmsByTitle(String title);

    ArrayList findFilmsInPlaylists(long contentTypeId, long maxItems, ArrayList playlistIds);

    void setFavorite(int filmId, long playlistId);

    ArrayList findFilmsByPlaylist(long playlistId, long categoryId);

    FilmEntity findFilmById(int filmId);

    void insertFilm(FilmEntity filmEntity);

    FilmEntity findFilmByStreamId(int id, long playlistId, long categoryId);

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

    void updateFilm(FilmEntity filmEntity);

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

    int getCount();

    ArrayList findFilmsWithoutInfo(long playlistId, long categoryId);

    boolean existsFilm(String url);

    ArrayList findAllFilms(long playlistId, long categoryId);

    ArrayList findFilmsByKeyword(String keyword, long offset, int limit, long playlistId);

    void markFilmWatched(int filmId, long playlistId);

    int countFilmsInCategory(long playlistId, long typeId, long limit);

    ArrayList findFilmsSorted(long playlistId, long categoryId, List listId, String showType, int limit);

    ArrayList findFilmsSortedDesc(long playlistId, long categoryId, List listId, String showType, int limit);

    ArrayList findFilmsPage(long playlistId, long categoryId, long offset, int pageSize, int page);

    void deleteFilm(int filmId);

    ArrayList findFilmsByName(String filmName);

    ArrayList findFilmsByCategory(int categoryId, long playlistId, long typeId);

    ArrayList findFilmsByPrefix(String prefix, long offset, int limit, long playlistId);

    ArrayList findFilmsByNameContaining(String query, long offset, int limit, long playlistId);
}
