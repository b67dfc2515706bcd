package app.ui;

import com.albevo.wave_iptv.SerieDetailsActivity;

/** Season-selected listener of SeasonAdapter: owner is the series screen. */
public final class SerieDetailsCallback implements Marker {
    public final SerieDetailsActivity owner;

    public SerieDetailsCallback(SerieDetailsActivity owner) {
        this.owner = owner;
    }
}
