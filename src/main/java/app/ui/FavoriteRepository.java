package app.ui;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import app.session.SessionManager2;

import com.albevo.wave_iptv.AppDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Favourite films, series and channels of the session's user and playlist. Keeps their ids in
 * memory (loaded once per user and playlist), writes changes through FavoriteUpdateTask on its
 * own thread, and tells the screens through LiveData: {@link #favorites} carries the film and
 * series ids after every change, {@link #updates} the last change, and {@link #movieFavorites},
 * {@link #serieFavorites}, {@link #channelFavorites} each id set.
 */
public final class FavoriteRepository {
    private static FavoriteRepository instance;

    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile long activeUserId = -1L;
    public volatile long activePlaylistId = -1L;
    public final Set<Integer> favoriteMovieIds = ConcurrentHashMap.newKeySet();
    public final Set<Integer> favoriteSerieIds = ConcurrentHashMap.newKeySet();
    public final Set<Integer> favoriteChannelIds = ConcurrentHashMap.newKeySet();

    /** Favourite entities cached for the lists that show them (filled by UiTask kinds 9 to 11). */
    public final List favoriteChannels = Collections.synchronizedList(new ArrayList());
    public final List favoriteFilms = Collections.synchronizedList(new ArrayList());
    public final List favoriteSeries = Collections.synchronizedList(new ArrayList());
    public volatile boolean channelsCacheLoaded;
    public volatile boolean filmsCacheLoaded;
    public volatile boolean seriesCacheLoaded;
    public volatile long cachedUserId = -1L;
    public volatile long cachedPlaylistId = -1L;

    /** The three caches share one session key: a load for another user or playlist drops them all. */
    public void dropCachesOfOtherSession(long userId, long playlistId) {
        if (cachedUserId != userId || cachedPlaylistId != playlistId) {
            channelsCacheLoaded = false;
            filmsCacheLoaded = false;
            seriesCacheLoaded = false;
        }
    }

    public final MutableLiveData<Object> favorites = new MutableLiveData<>();
    public final MutableLiveData<Object> updates = new MutableLiveData<>();
    public final MutableLiveData<Set<Integer>> movieFavorites = new MutableLiveData<>();
    public final MutableLiveData<Set<Integer>> serieFavorites = new MutableLiveData<>();
    public final MutableLiveData<Set<Integer>> channelFavorites = new MutableLiveData<>();
    /** The last series favourite change (SerieDetailsActivity, LiveDataObserver kind 6). */
    public final MutableLiveData<FavoriteState> serieFavoriteState = new MutableLiveData<>();

    private FavoriteRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FavoriteRepository getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteRepository(context);
            instance.executor.execute(instance::loadIds);
        }
        return instance;
    }

    /** The repository once a screen has created it. */
    public static synchronized FavoriteRepository getInstance() {
        return instance;
    }

    public static FavoriteRepository forActivity(Context activity) {
        return getInstance(activity);
    }

    /** Reloads the id sets when the session's user or playlist is not the one they were read for. */
    private void loadIds() {
        SessionManager2 session = SessionManager2.getInstance(context);
        long userId = session.getUserId();
        long playlistId = session.getPlaylistId();
        if (userId == activeUserId && playlistId == activePlaylistId) {
            return;
        }
        favoriteMovieIds.clear();
        favoriteSerieIds.clear();
        favoriteChannelIds.clear();
        activeUserId = userId;
        activePlaylistId = playlistId;
        if (userId != -1L && playlistId != -1L) {
            AppDatabase db = AppDatabase.getInstance(context);
            for (Integer id : db.movieFavoriteDao().getFavoriteIds(userId, playlistId)) favoriteMovieIds.add(id.intValue());
            for (Integer id : db.serieFavoriteDao().getFavoriteIds(userId, playlistId)) favoriteSerieIds.add(id.intValue());
            for (Integer id : db.chaineFavoriteDao().getFavoriteIds(userId, playlistId)) favoriteChannelIds.add(id.intValue());
        }
        publish();
    }

    private void publish() {
        movieFavorites.postValue(new HashSet<>(favoriteMovieIds));
        serieFavorites.postValue(new HashSet<>(favoriteSerieIds));
        channelFavorites.postValue(new HashSet<>(favoriteChannelIds));
        Set<String> all = new HashSet<>();
        for (Integer id : favoriteMovieIds) all.add("film_" + id);
        for (Integer id : favoriteSerieIds) all.add("serie_" + id);
        favorites.postValue(all);
    }

    public final void setFilmFavorite(int filmId, boolean favorite) {
        if (favorite) favoriteMovieIds.add(filmId); else favoriteMovieIds.remove(filmId);
        notifyMovieFavoriteChanged(filmId, favorite);
    }

    public final void setSerieFavorite(int serieId, boolean favorite) {
        if (favorite) favoriteSerieIds.add(serieId); else favoriteSerieIds.remove(serieId);
        notifySerieFavoriteChanged(serieId, favorite);
    }

    public final void clearAll() {
        favoriteMovieIds.clear();
        favoriteSerieIds.clear();
        filmsCacheLoaded = false;
        seriesCacheLoaded = false;
        publish();
    }

    /** Adds (true) or removes (false) a favourite film. */
    public final void updateFavorite(int filmId, boolean favorite) {
        executor.execute(new FavoriteUpdateTask(this, filmId, favorite ? 0 : 2));
    }

    public final void isFavorite(int serieId, Consumer callback) {
        executor.execute(() -> {
            loadIds();
            callback.accept(favoriteSerieIds.contains(serieId));
        });
    }

    public final void loadFilmFavorite(int filmId, Consumer callback) {
        executor.execute(() -> {
            loadIds();
            callback.accept(favoriteMovieIds.contains(filmId));
        });
    }

    public final void loadSeriesFavorite(int serieId, Consumer callback) {
        executor.execute(() -> {
            loadIds();
            callback.accept(favoriteSerieIds.contains(serieId));
        });
    }

    public final void notifyMovieFavoriteChanged(int filmId, boolean favorite) {
        filmsCacheLoaded = false;
        updates.postValue("film_" + filmId + ":" + favorite);
        publish();
    }

    public final void notifySerieFavoriteChanged(int serieId, boolean favorite) {
        seriesCacheLoaded = false;
        updates.postValue("serie_" + serieId + ":" + favorite);
        serieFavoriteState.postValue(new FavoriteState(serieId, favorite));
        publish();
    }

    public final void notifyChannelFavoriteChanged(int channelId, boolean favorite) {
        channelsCacheLoaded = false;
        updates.postValue("channel_" + channelId + ":" + favorite);
        publish();
    }
}
