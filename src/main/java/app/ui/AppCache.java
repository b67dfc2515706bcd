package app.ui;

import com.albevo.wave_iptv.AppDatabase;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item counts of the films screen kept across screens: films and series per group, the totals,
 * the favourites and the history (recently watched) counts. Loaded off the main thread, cleared
 * when the content or a setting that changes counts changes.
 */
public final class AppCache {

    public static final ConcurrentHashMap<Long, Integer> filmGroupCounts = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Long, Integer> seriesGroupCounts = new ConcurrentHashMap<>();
    public static volatile boolean countsLoaded;
    public static volatile boolean countsLoading;
    public static volatile boolean contentLoaded;
    public static volatile boolean contentLoading;
    public static volatile int totalFilms;
    public static volatile int totalSeries;
    public static volatile int favoriteFilms;
    public static volatile int favoriteSeries;
    public static volatile int recentFilms;
    public static volatile int recentSeries;

    private AppCache() {
    }

    /** Film counts per group id, with the film totals; cached until cleared. */
    public static ConcurrentHashMap<Long, Integer> loadFilmCounts(long userId, long playlistId, AppDatabase db) {
        countsLoading = true;
        try {
            ConcurrentHashMap<Long, Integer> counts = new ConcurrentHashMap<>();
            List<GroupItemCount> rows = db.filmDao().getGroupCounts(userId, playlistId);
            for (GroupItemCount row : rows) {
                if (row.groupId != null) counts.put(row.groupId, row.count);
            }
            totalFilms = db.filmDao().countAll(userId, playlistId);
            favoriteFilms = db.movieFavoriteDao().countFavorites(userId, playlistId);
            recentFilms = db.filmProgressDao().countWatched(userId, playlistId);
            filmGroupCounts.clear();
            filmGroupCounts.putAll(counts);
            countsLoaded = true;
            return counts;
        } finally {
            countsLoading = false;
        }
    }

    /** Series counts per group id, with the series totals; cached until cleared. */
    public static ConcurrentHashMap<Long, Integer> loadSerieCounts(long userId, long playlistId, AppDatabase db) {
        contentLoading = true;
        try {
            ConcurrentHashMap<Long, Integer> counts = new ConcurrentHashMap<>();
            List<GroupItemCount> rows = db.serieDao().getGroupCounts(userId, playlistId);
            for (GroupItemCount row : rows) {
                if (row.groupId != null) counts.put(row.groupId, row.count);
            }
            totalSeries = db.serieDao().countAll(userId, playlistId);
            favoriteSeries = db.serieFavoriteDao().countFavorites(userId, playlistId);
            recentSeries = db.episodeProgressDao().countWatchedSeries(userId, playlistId);
            seriesGroupCounts.clear();
            seriesGroupCounts.putAll(counts);
            contentLoaded = true;
            return counts;
        } finally {
            contentLoading = false;
        }
    }

    /** Forgets every count; the next screen load queries them again. */
    public static void clear() {
        filmGroupCounts.clear();
        seriesGroupCounts.clear();
        countsLoaded = false;
        contentLoaded = false;
        totalFilms = 0;
        totalSeries = 0;
        favoriteFilms = 0;
        favoriteSeries = 0;
        recentFilms = 0;
        recentSeries = 0;
    }

    public static void invalidate() {
        clear();
    }
}
