/*
 * Carries one series' details in public final fields that the constructor sets once. It has the
 * film fields except runtime, and rating stays a boxed Double so a missing rating is null.
 */
package app.net;

/** TMDB details of a series; every field may be null. director holds the creators. */
public final class SerieDetailsStatus {
    public final String backdropUrl, logoUrl, overview, releaseDate;
    public final Double rating;
    public final String genres, director, cast, trailerKey;

    /**
     * Nine arguments in field order. Swapping two String arguments, such as genres and cast, still
     * compiles.
     */
    public SerieDetailsStatus(String backdropUrl, String logoUrl, String overview, String releaseDate, Double rating,
                              String genres, String director, String cast, String trailerKey) {
        this.backdropUrl = backdropUrl;
        this.logoUrl = logoUrl;
        this.overview = overview;
        this.releaseDate = releaseDate;
        this.rating = rating;
        this.genres = genres;
        this.director = director;
        this.cast = cast;
        this.trailerKey = trailerKey;
    }
}
