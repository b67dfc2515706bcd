package app.net;

/** TMDB title and still image of one episode. */
public final class EpisodeEnrichment {
    public final String title;
    public final String stillUrl;

    public EpisodeEnrichment(String title, String stillUrl) {
        this.title = title;
        this.stillUrl = stillUrl;
    }
}
