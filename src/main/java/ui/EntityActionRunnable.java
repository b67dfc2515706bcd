package ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

/**
 * Runs one series action of the films screen, chosen by mode: 0 shows the series details,
 * 1 binds them with the delayed poster (focus moving in the grid), 2 loads the poster into the
 * main image, 3 binds them with the poster at once.
 */
public final class EntityActionRunnable implements Runnable {
    public final FilmsActivity activity;
    public final SerieEntity entity;
    public final int mode;

    public EntityActionRunnable(FilmsActivity activity, SerieEntity entity, int mode) {
        this.activity = activity;
        this.entity = entity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                activity.showSerieDetails(entity);
                break;
            case 1:
                activity.bindSerieDetails(entity);
                activity.showSerieImage(entity, true);
                break;
            case 2:
                activity.loadSeriePoster(entity, activity.mainFilmImage);
                break;
            default:
                activity.bindSerieDetails(entity);
                activity.showSerieImage(entity, false);
                break;
        }
    }
}
