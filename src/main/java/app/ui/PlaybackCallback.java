package app.ui;

/**
 * Episode click of the series screen's episode list.
 */
public interface PlaybackCallback {
    void onEpisodeClick(com.albevo.wave_iptv.EpisodeEntity episode);
}
