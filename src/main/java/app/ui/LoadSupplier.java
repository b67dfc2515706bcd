package app.ui;

import com.albevo.wave_iptv.SerieDetailsActivity;

import java.util.function.Supplier;

/** Background loads of the series screen: 0 the episodes by season, 1 the saved episode progress. */
public final class LoadSupplier implements Supplier<Object> {
    public final SerieDetailsActivity activity;
    public final int kind;

    public LoadSupplier(SerieDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object get() {
        if (kind == 0) return activity.loadEpisodesFromCacheOrApi(activity.serieId);
        return activity.database.episodeProgressDao().getProgressForSerie(activity.userId, activity.playlistId, String.valueOf(activity.serieId));
    }
}
