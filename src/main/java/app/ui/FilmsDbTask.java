/*
 * Background task for FilmsActivity, picked by mode, that works on the current user and playlist
 * from SessionManager2, where -1 means no session. Mode 0 deletes the user's stored films and/or
 * series chosen by favoritesFilter and marks them not favourite in FavoriteRepository. Mode 1
 * wipes watch history and film progress for the user and signals both history refresh streams. Any
 * other mode loads the matching entities and hands them to a FilmsUpdateTask. Each outcome is
 * reported by posting a runnable to the UI thread, and the executor is shut down on every path, so
 * it cannot take further tasks afterwards.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import app.session.SessionManager2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class FilmsDbTask implements Runnable {
    public final int mode;
    public final FilmsActivity activity;
    public final ExecutorService executor;

    public FilmsDbTask(FilmsActivity filmsActivity, ExecutorService executorService, int i) {
        this.mode = i;
        this.activity = filmsActivity;
        this.executor = executorService;
    }

    @Override
    public final void run() {
        List<SerieEntity> findFavoriteSeriesForUser;
        List<FilmEntity> findFavoriteFilmsForUser;
        switch (this.mode) {
            case 0:
                FilmsActivity activity = this.activity;
                DecelerateInterpolator decelerateInterpolator = FilmsActivity.decelerateInterpolator;
                long userId = SessionManager2.get(activity).getUserId();
                long playlistId = SessionManager2.get(activity).getPlaylistId();
                // Both ids are needed for the playlist-scoped queries. When either is missing,
                // toast code 23 is posted and the executor is shut down here, because the finally
                // below is not reached.
                if (userId == -1 || playlistId == -1) {
                    activity.runOnUiThread(new ErrorToastRunnable(activity, 23));
                    this.executor.shutdown();
                    return;
                }
                try {
                    AppDatabase appDb = AppDatabase.getInstance(activity.getApplicationContext());
                    List<Integer> arrayList3 = new ArrayList<>();
                    List<Integer> arrayList4 = new ArrayList<>();
                    // favoritesFilter selects what is touched: "all" covers both blocks, "films"
                    // only this one, "series" only the next; any other value runs neither block
                    // but still clears the repository below.
                    if (activity.favoritesFilter.equals("all") || activity.favoritesFilter.equals("films")) {
                        // Ids are copied out before the delete because afterwards the rows are
                        // gone and could not tell which entries were removed.
                        List<FilmEntity> deepCopy = appDb.filmDao().findFilmIdsForUser(userId, playlistId);
                        for (FilmEntity film : deepCopy) {
                            arrayList3.add(film.id);
                        }
                        appDb.filmDao().deleteFilmsForUser(userId, playlistId);
                    }
                    if (activity.favoritesFilter.equals("all") || activity.favoritesFilter.equals("series")) {
                        List<SerieEntity> findSerieIdsForUser = appDb.serieDao().findSerieIdsForUser(userId, playlistId);
                        for (SerieEntity serie : findSerieIdsForUser) {
                            arrayList4.add(serie.id);
                        }
                        appDb.serieDao().deleteSeriesForUser(userId, playlistId);
                    }
                    // The repository is cleared for this activity, then each deleted id is also
                    // set to not favourite on the shared instance.
                    FavoriteRepository.forActivity(activity).clearAll();
                    for (Integer intValue : arrayList3) {
                        int intValue2 = intValue.intValue();
                        FavoriteRepository.getInstance().setFilmFavorite(intValue2, false);
                    }
                    for (Integer intValue3 : arrayList4) {
                        int intValue4 = intValue3.intValue();
                        FavoriteRepository.getInstance().setSerieFavorite(intValue4, false);
                    }
                    // Success and failure post different toast codes, 24 and 25; the finally shuts
                    // the executor down in both cases.
                    activity.runOnUiThread(new ErrorToastRunnable(activity, 24));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorToastRunnable(activity, 25));
                } finally {
                    this.executor.shutdown();
                }
                return;
            case 1:
                FilmsActivity activity2 = this.activity;
                DecelerateInterpolator decelerateInterpolator2 = FilmsActivity.decelerateInterpolator;
                long userId2 = SessionManager2.get(activity2).getUserId();
                long playlistId2 = SessionManager2.get(activity2).getPlaylistId();
                // Only the user id is checked in this mode, since every delete below is keyed by
                // user alone.
                if (userId2 == -1) {
                    activity2.runOnUiThread(new FilmsUiTask2(activity2, 0));
                    this.executor.shutdown();
                    return;
                }
                try {
                    AppDatabase appDb2 = AppDatabase.getInstance(activity2.getApplicationContext());
                    appDb2.watchHistoryDao().deleteByUser(userId2);
                    appDb2.watchHistoryDao().deleteByUser(userId2);
                    appDb2.watchHistoryDao().deleteByUser(userId2);
                    appDb2.filmProgressDao().deleteAllForUser(userId2);
                    appDb2.watchHistoryDao().deleteByUser(userId2);
                    HistoryRefreshCoordinator historyRefreshCoordinator = HistoryRefreshCoordinator.getInstance();
                    // postValue is the LiveData call usable from a worker thread; observers of the
                    // film and series history streams receive TRUE on the main thread.
                    historyRefreshCoordinator.filmHistoryRefresh.postValue(Boolean.TRUE);
                    historyRefreshCoordinator.serieHistoryRefresh.postValue(Boolean.TRUE);
                    // FilmsUiTask2 modes 0, 1 and 2 are posted for no user, success and failure of
                    // the wipe.
                    activity2.runOnUiThread(new FilmsUiTask2(activity2, 1));
                } catch (Exception e2) {
                    activity2.runOnUiThread(new FilmsUiTask2(activity2, 2));
                } finally {
                    this.executor.shutdown();
                }
                return;
            default:
                FilmsActivity activity3 = this.activity;
                DecelerateInterpolator decelerateInterpolator3 = FilmsActivity.decelerateInterpolator;
                long userId3 = SessionManager2.get(activity3).getUserId();
                long playlistId3 = SessionManager2.get(activity3).getPlaylistId();
                if (userId3 == -1 || playlistId3 == -1) {
                    activity3.runOnUiThread(new ErrorToastRunnable(activity3, 16));
                    this.executor.shutdown();
                    return;
                }
                try {
                    AppDatabase appDb3 = AppDatabase.getInstance(activity3.getApplicationContext());
                    // Films and series entities go into one untyped list, films first when the
                    // filter is "all".
                    ArrayList arrayList5 = new ArrayList<>();
                    if (activity3.favoritesFilter.equals("all") || activity3.favoritesFilter.equals("films")) {
                        findFavoriteFilmsForUser = appDb3.filmDao().findFilmIdsForUser(userId3, playlistId3);
                        arrayList5.addAll(findFavoriteFilmsForUser);
                    }
                    if (activity3.favoritesFilter.equals("all") || activity3.favoritesFilter.equals("series")) {
                        findFavoriteSeriesForUser = appDb3.serieDao().findSerieIdsForUser(userId3, playlistId3);
                        arrayList5.addAll(findFavoriteSeriesForUser);
                    }
                    // FilmsUpdateTask mode 1 receives the combined list on the UI thread; on
                    // failure toast code 17 is posted instead.
                    activity3.runOnUiThread(new FilmsUpdateTask(activity3, arrayList5, 1));
                } catch (Exception e3) {
                    activity3.runOnUiThread(new ErrorToastRunnable(activity3, 17));
                } finally {
                    this.executor.shutdown();
                }
                return;
        }
    }
}
