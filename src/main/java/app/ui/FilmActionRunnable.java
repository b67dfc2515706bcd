/*
 * Runs film database work on whatever thread executes it, then hands results to the UI. Progress
 * lookups go through runOnUiThread and favourite changes through mainHandler. Each database call
 * is keyed by filmId together with the activity's userId and playlistId.
 */
package app.ui;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;

/**
 * Background task for a film: action 0 loads the saved progress, action 1 toggles
 * the favourite state, any other action loads the progress without error handling on the UI.
 */
public final class FilmActionRunnable implements Runnable {

    public final FilmDetailsActivity activity;
    public final int filmId;
    public final int action;

    public FilmActionRunnable(FilmDetailsActivity activity, int filmId, int action) {
        this.action = action;
        this.activity = activity;
        this.filmId = filmId;
    }

    @Override
    public final void run() {
        FilmDetailsActivity activity = this.activity;
        switch (action) {
            case 0: {
                int i1 = FilmDetailsActivity.ZERO_INDEX;
                try {
                    // The result goes to FilmProgressSaver mode 0; any exception posts
                    // FilmDetailsTask mode 0 instead.
                    FilmProgressEntity progressEntity = activity.database.filmProgressDao().getProgress(filmId, activity.userId, activity.playlistId);
                    activity.runOnUiThread(new FilmProgressSaver(activity, progressEntity, 0));
                } catch (Exception exception) {
                    activity.runOnUiThread(new FilmDetailsTask(activity, 0));
                }
                return;
            }
            case 1: {
                int i1 = FilmDetailsActivity.ZERO_INDEX;
                try {
                    // The new state is the inverse of activity.favorite: true inserts a favourite
                    // row and false deletes it. The flag and FavoriteRepository change only after
                    // the DAO call returns. A failure therefore leaves them as they were and posts
                    // UiTask with the exception.
                    boolean newFav = !activity.favorite;
                    if (!newFav) {
                        activity.database.movieFavoriteDao().delete(filmId, activity.userId, activity.playlistId);
                    } else {
                        MovieFavoriteEntity entity = new MovieFavoriteEntity(activity.userId, activity.playlistId, filmId);
                        activity.database.movieFavoriteDao().insert(entity);
                    }
                    activity.favorite = newFav;
                    FavoriteRepository.getInstance(activity).updateFavorite(filmId, activity.favorite);
                    activity.mainHandler.post(new FilmDetailsTask(activity, 9));
                    return;
                } catch (Exception e) {
                    activity.mainHandler.post(new UiTask(activity, e, 17));
                    return;
                }
            }
            default: {
                int i1 = FilmDetailsActivity.ZERO_INDEX;
                try {
                    FilmProgressEntity progressEntity = activity.database.filmProgressDao().getProgress(filmId, activity.userId, activity.playlistId);
                    // Same lookup as action 0, but the result goes to FilmProgressSaver mode 1,
                    // and exceptions are dropped with nothing posted.
                    activity.runOnUiThread(new FilmProgressSaver(activity, progressEntity, 1));
                } catch (Exception e) {
                }
                return;
            }
        }
    }
}
