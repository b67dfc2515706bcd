package ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

/**
 * Shows a series' details (kind 0 with its full local data, 1 with partial data) when the category
 * it was asked for is still the shown one.
 */
public final class SerieItemRunnable implements Runnable {
    public final FilmsActivity activity;
    public final String category;
    public final SerieEntity serie;
    public final int kind;

    public SerieItemRunnable(FilmsActivity activity, String category, SerieEntity serie, int kind) {
        this.activity = activity;
        this.category = category;
        this.serie = serie;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.matchesActiveCategory(category)) {
            activity.showSerieDetails(serie);
        }
    }
}
