/*
 * A Runnable that records a film or serie favorite change. Kind 0 comes from the five-argument
 * constructor and runs for a FilmsActivity. It checks that the database is available and then, for
 * a FilmEntity or SerieEntity, queues a kind 1 or kind 2 instance through runInBackground. It also
 * updates FavoriteRepository and posts an ImportCompleteRunnable to the UI thread. Unavailability
 * or any exception instead posts FilmsUiTask2 kind 12. Kinds 1 and 2 insert or delete the favorite
 * row keyed by profile, playlist and item id.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Parcelable;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;

public final class FavoriteToggleRunnable implements Runnable {

    // 0: toggle from the activity, 1: write film favorite, other: write serie favorite
    public final int kind;

    /**
     * For kind 0 this is the FilmsActivity; for kinds 1 and 2 it is the FilmEntity or SerieEntity.
     */
    public final Object source;

    /**
     * For kind 0 this is the item to toggle; for kinds 1 and 2 it is the AppDatabase.
     */
    public final Object payload;

    public final boolean favorite;

    /**
     * profileId and playlistId, together with the item id, identify the favorite row.
     */
    public final long profileId;

    public final long playlistId;

    public FavoriteToggleRunnable(FilmsActivity filmsActivity, Object item, boolean favorite, long profileId, long playlistId) {
        this.kind = 0;
        this.source = filmsActivity;
        this.payload = item;
        this.favorite = favorite;
        this.profileId = profileId;
        this.playlistId = playlistId;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean favorite = this.favorite;
        long playlistId = this.playlistId;
        long profileId = this.profileId;
        Object payload = this.payload;
        Object source = this.source;
        switch (kind) {
            case 0: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                FilmsActivity filmsActivity = (FilmsActivity) source;
                // A database that is unavailable, or that getInstance returns as null, leads to
                // the same UI task, kind 12, with nothing written.
                if (!AppDatabase.isAvailable(filmsActivity.getApplicationContext())) {
                    filmsActivity.runOnUiThread(new FilmsUiTask2(filmsActivity, 12));
                    return;
                }
                AppDatabase database = AppDatabase.getInstance(filmsActivity.getApplicationContext());
                if (database == null) {
                    filmsActivity.runOnUiThread(new FilmsUiTask2(filmsActivity, 12));
                    return;
                }
                try {
                    // A payload that is neither a FilmEntity nor a SerieEntity does nothing, and
                    // nothing is posted to the UI.
                    if (payload instanceof FilmEntity) {
                        FilmEntity filmEntity = (FilmEntity) payload;
                        // The row write goes to runInBackground, while the in-memory repository
                        // and the UI are updated directly in this call.
                        filmsActivity.runInBackground(new FavoriteToggleRunnable(favorite, profileId, playlistId, filmEntity, database, 1));
                        FavoriteRepository.getInstance().setFilmFavorite(filmEntity.id, favorite);
                        filmsActivity.runOnUiThread(new ImportCompleteRunnable(filmsActivity, favorite, filmEntity, 4));
                    } else if (payload instanceof SerieEntity) {
                        SerieEntity serieEntity = (SerieEntity) payload;
                        filmsActivity.runInBackground(new FavoriteToggleRunnable(favorite, profileId, playlistId, serieEntity, database, 2));
                        FavoriteRepository.getInstance().setSerieFavorite(serieEntity.id, favorite);
                        filmsActivity.runOnUiThread(new ImportCompleteRunnable(filmsActivity, favorite, serieEntity, 5));
                    }
                } catch (SQLiteDatabaseLockedException e2) {
                    Log.w("FilmsActivity", "Favorite toggle ignored - database locked", e2);
                    filmsActivity.runOnUiThread(new FilmsUiTask2(filmsActivity, 12));
                } catch (Exception e3) {
                    Log.e("FilmsActivity", "Favorite toggle failed", e3);
                    filmsActivity.runOnUiThread(new FilmsUiTask2(filmsActivity, 12));
                }
                break;
            }
            case 1: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                AppDatabase appDatabase = (AppDatabase) payload;
                FilmEntity filmEntity = (FilmEntity) source;
                // True inserts a new favorite row; false deletes the row matching this film,
                // profile and playlist.
                if (favorite) {
                    appDatabase.movieFavoriteDao().insert(new MovieFavoriteEntity(profileId, playlistId, filmEntity.id));
                    break;
                } else {
                    appDatabase.movieFavoriteDao().delete(filmEntity.id, profileId, playlistId);
                    break;
                }
            }
            default: {
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                AppDatabase appDatabase = (AppDatabase) payload;
                SerieEntity serieEntity = (SerieEntity) source;
                if (favorite) {
                    appDatabase.serieFavoriteDao().insert(new SerieFavoriteEntity(profileId, playlistId, serieEntity.id));
                    break;
                } else {
                    appDatabase.serieFavoriteDao().delete(serieEntity.id, profileId, playlistId);
                    break;
                }
            }
        }
    }

    /**
     * The parcelable is the entity, cast to FilmEntity for kind 1 and to SerieEntity for any other
     * kind. The database is stored in payload.
     */
    public FavoriteToggleRunnable(boolean favorite, long profileId, long playlistId, Parcelable parcelable, AppDatabase appDatabase, int kind) {
        this.kind = kind;
        this.favorite = favorite;
        this.profileId = profileId;
        this.playlistId = playlistId;
        this.source = parcelable;
        this.payload = appDatabase;
    }
}
