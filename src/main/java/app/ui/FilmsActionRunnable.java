/*
 * Runs one FilmsActivity action on a film, chosen by mode. Mode 0 shows the details. Modes 1 and 2
 * bind the details and then update the poster, passing true and false respectively. Mode 3 loads
 * the poster into the main image. Any other mode queues a UiTask with the database and the film on
 * the activity's background runner.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;

public final class FilmsActionRunnable implements Runnable {
    public final int mode;
    public final FilmsActivity activity;
    public final FilmEntity entity;

    public FilmsActionRunnable(FilmsActivity activity, FilmEntity entity, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entity = entity;
    }

    @Override
    public final void run() {
        FilmEntity f = this.entity;
        FilmsActivity a = this.activity;
        switch (this.mode) {
            case 0:
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                a.showFilmDetails(f);
                break;
            case 1:
                DecelerateInterpolator interpolator2 = FilmsActivity.decelerateInterpolator;
                a.bindFilmDetails(f);
                a.updatePoster(f, true);
                break;
            case 2:
                DecelerateInterpolator interpolator3 = FilmsActivity.decelerateInterpolator;
                a.bindFilmDetails(f);
                a.updatePoster(f, false);
                break;
            case 3:
                a.loadFilmPoster(f, a.mainFilmImage);
                break;
            default:
                DecelerateInterpolator interpolator4 = FilmsActivity.decelerateInterpolator;
                // The database work runs only when the database is initialized and getInstance
                // returns non-null. Otherwise the action is dropped without notice.
                if (AppDatabase.isInitialized(a.getApplicationContext())) {
                    AppDatabase db = AppDatabase.getInstance(a.getApplicationContext());
                    if (db != null) {
                        a.runInBackground(new UiTask(db, f, 21));
                    }
                }
                break;
        }
    }
}
