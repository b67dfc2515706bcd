/*
 * A Runnable that passes its stored film progress record to
 * FilmDetailsActivity.updateProgressButton when it runs.
 */
package app.ui;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

public final class FilmProgressSaver implements Runnable {
    public final FilmDetailsActivity activity;
    public final FilmProgressEntity entity;
    public final int mode;

    public FilmProgressSaver(FilmDetailsActivity activity, FilmProgressEntity entity, int mode) {
        this.activity = activity;
        this.mode = mode;
        this.entity = entity;
    }

    @Override
    public void run() {
        FilmProgressEntity entity = this.entity;
        FilmDetailsActivity activity = this.activity;
        // Mode 0 and the default branch make the same call, so the mode given to the constructor
        // never changes the outcome.
        switch (mode) {
            case 0:
                activity.updateProgressButton(entity);
                break;
            default:
                activity.updateProgressButton(entity);
        }
    }
}
