package app.net;

import java.util.HashMap;

/** TMDB data of one season: number, name, poster URL and the episodes by episode number. */
public final class ApiResponse {
    public final int seasonNumber;
    public final String seasonName;
    public final String seasonPoster;
    public final HashMap<Integer, EpisodeEnrichment> episodes;

    public ApiResponse(int seasonNumber, String seasonName, String seasonPoster, HashMap episodes) {
        this.seasonNumber = seasonNumber;
        this.seasonName = seasonName;
        this.seasonPoster = seasonPoster;
        // The episode map is kept as passed, not copied, so later changes made by the caller show
        // through here.
        this.episodes = episodes;
    }
}
