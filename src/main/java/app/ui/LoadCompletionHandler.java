package app.ui;

import com.albevo.wave_iptv.SerieDetailsActivity;

import java.util.function.BiConsumer;

/** End of a TMDB season request: the season leaves seasonsLoading (on the main thread). */
public final class LoadCompletionHandler implements BiConsumer<Object, Throwable> {
    public final SerieDetailsActivity activity;
    public final int seasonNumber;

    public LoadCompletionHandler(SerieDetailsActivity activity, int seasonNumber) {
        this.activity = activity;
        this.seasonNumber = seasonNumber;
    }

    @Override
    public void accept(Object result, Throwable error) {
        activity.runOnUiThread(() -> activity.seasonsLoading.remove(seasonNumber));
    }
}
