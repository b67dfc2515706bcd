/*
 * Carries one film's details in public final fields that the constructor sets once. Rating and
 * runtime are boxed (Double, Integer), so a missing value stays null instead of becoming zero.
 */
package app.net;

/** TMDB details of a film; every field may be null. */
public final class FilmDetailsData {
    public final String backdropUrl, logoUrl, overview, releaseDate;
    public final Double rating;
    /** Runtime in minutes. */
    public final Integer runtime;
    public final String genres, director, cast, trailerKey;

    /**
     * The arguments follow field order, with runtime between rating and genres. Most of them are
     * Strings passed by position, so swapping two of them still compiles.
     */
    public FilmDetailsData(String backdropUrl, String logoUrl, String overview, String releaseDate, Double rating,
                           Integer runtime, String genres, String director, String cast, String trailerKey) {
        this.backdropUrl = backdropUrl;
        this.logoUrl = logoUrl;
        this.overview = overview;
        this.releaseDate = releaseDate;
        this.rating = rating;
        this.runtime = runtime;
        this.genres = genres;
        this.director = director;
        this.cast = cast;
        this.trailerKey = trailerKey;
    }
}
