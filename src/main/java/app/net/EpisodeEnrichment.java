package app.net;

/** TMDB title and still image of one episode. */
public final class EpisodeEnrichment {
    /** The TMDB episode title. */
    public final String subtitle;
    /** The TMDB still image. */
    public final String posterUrl;

    public EpisodeEnrichment(String subtitle, String posterUrl) {
        this.subtitle = subtitle;
        this.posterUrl = posterUrl;
    }
}
