/*
 * Fetches and parses details for one movie (type 0) or one TV series (any other type) over HTTP.
 * The call through TmdbApi.client blocks the calling thread. Both branches follow the same path:
 * check credentials, validate the numeric id, build the URL with optional language parameters,
 * choose query-key or header authentication, then map the JSON into FilmDetailsData or
 * SerieDetailsStatus. A missing key, a bad id, a non-success status, an absent body and IO or JSON
 * failures each yield an instance whose fields are all null. Callers therefore get an object
 * rather than null on those paths.
 */
package app.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.net.FilmDetailsData;
import app.net.SerieDetailsStatus;
import app.net.TmdbApi;

import java.io.IOException;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaDetailsLoader implements Supplier {
    /**
     * 0 selects the movie request; every other value selects the series request.
     */
    public final int type;
    public final String mediaId;
    /**
     * Used only to choose a backdrop and a logo from the returned image lists; it is never sent in
     * the request.
     */
    public final String imageLanguage;
    /**
     * Sent as include_image_language only when non-empty.
     */
    public final String includeImageLanguage;
    /**
     * Sent as the language parameter only when non-empty.
     */
    public final String language;

    public MediaDetailsLoader(int type, String mediaId, String imageLanguage, String includeImageLanguage, String language) {
        this.type = type;
        this.mediaId = mediaId;
        this.imageLanguage = imageLanguage;
        this.includeImageLanguage = includeImageLanguage;
        this.language = language;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        String includeImageLanguage = this.includeImageLanguage;
        String language = this.language;
        String mediaId = this.mediaId;
        // apiKey stays empty in keyless mode, and in that mode neither an api_key parameter nor an
        // Authorization header is added.
        String apiKey = "";
        String imageLanguage = this.imageLanguage;
        switch (this.type) {
            case 0:
                FilmDetailsData filmDetails;
                boolean keyless = TmdbApi.isKeyless();
                if (!keyless) {
                    apiKey = TmdbApi.getApiKey();
                }
                // When a key is required but empty, no request is made and the all-null result is
                // returned.
                if (!keyless && TextUtils.isEmpty(apiKey)) {
                    filmDetails = new FilmDetailsData(null, null, null, null, null, null, null, null, null, null);
                } else {
                    String movieId = mediaId.trim();
                    // The trimmed id must be one or more digits: " 123 " passes as "123", while an
                    // empty id or "tt123" is rejected with a warning and no request is made.
                    if (!movieId.matches("\\d+")) {
                        Log.w("TmdbApi", "TMDB details: movieId invalide (pas numérique): '" + movieId + "'");
                        filmDetails = new FilmDetailsData(null, null, null, null, null, null, null, null, null, null);
                    } else {
                        // A 32-character hex key goes in the query, anything else is sent as a bearer token
                        boolean useApiKey = !keyless && apiKey.matches("(?i)[a-f0-9]{32}");
                        // append_to_response requests images, credits and videos in the same
                        // response; the parsing below reads them from nested objects.
                        Uri.Builder urlBuilder = Uri.parse(TmdbApi.TMDB_BASE_URL + "/movie/" + movieId).buildUpon().appendQueryParameter("append_to_response", "images,credits,videos");
                        if (useApiKey) {
                            urlBuilder.appendQueryParameter("api_key", apiKey);
                        }
                        if (!TextUtils.isEmpty(language)) {
                            urlBuilder.appendQueryParameter("language", language);
                        }
                        if (!TextUtils.isEmpty(includeImageLanguage)) {
                            urlBuilder.appendQueryParameter("include_image_language", includeImageLanguage);
                        }
                        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                        requestBuilder.url(urlBuilder.build().toString());
                        requestBuilder.method("GET", null);
                        requestBuilder.header("Accept", "application/json");
                        if (!keyless && !useApiKey) {
                            // The prefix check is case-insensitive over the 7 characters "Bearer
                            // ", so "bearer abc" is sent as given and "abc.def" becomes "Bearer
                            // abc.def".
                            if (!apiKey.regionMatches(true, 0, "Bearer ", 0, 7)) {
                                apiKey = "Bearer " + apiKey;
                            }
                            requestBuilder.header("Authorization", apiKey);
                        }
                        try {
                            // execute() blocks until the response arrives; IO failures here and
                            // JSON errors below both reach the outer handler.
                            okhttp3.Response response = TmdbApi.client.newCall(requestBuilder.build()).execute();
                            try {
                                // A status outside the success range is logged with its code and
                                // yields the all-null result.
                                if (!response.isSuccessful()) {
                                    Log.w("TmdbApi", "TMDB details HTTP " + response.code() + " for movieId=" + movieId);
                                    filmDetails = new FilmDetailsData(null, null, null, null, null, null, null, null, null, null);
                                } else {
                                    okhttp3.ResponseBody body = response.body();
                                    if (body == null) {
                                        filmDetails = new FilmDetailsData(null, null, null, null, null, null, null, null, null, null);
                                    } else {
                                        JSONObject json = new JSONObject(body.string());
                                        JSONObject images = json.optJSONObject("images");
                                        // The language-aware pick from images.backdrops is
                                        // preferred; if it yields no URL, the top-level
                                        // backdrop_path is used at the same w1920 size.
                                        String backdrop = images != null ? TmdbApi.pickBackdrop(images.optJSONArray("backdrops"), imageLanguage) : null;
                                        String backdropUrl = TmdbApi.imageUrl("w1920", backdrop);
                                        if (TextUtils.isEmpty(backdropUrl)) {
                                            backdropUrl = TmdbApi.imageUrl("w1920", json.optString("backdrop_path", null));
                                        }
                                        // The logo comes only from images.logos, at w500; there is
                                        // no top-level fallback, so a missing images object leaves
                                        // whatever imageUrl returns for null.
                                        String logoUrl = TmdbApi.imageUrl("w500", images != null ? TmdbApi.pickLogo(images.optJSONArray("logos"), imageLanguage) : null);
                                        String overview = TmdbApi.cleanText(json.optString("overview", null));
                                        String releaseDate = TmdbApi.cleanText(json.optString("release_date", null));
                                        // A missing field and a zero or negative rating both
                                        // become null: 0.0 gives null, while 7.3 gives 7.3.
                                        // Runtime on the next line follows the same rule, so a
                                        // runtime of 0 becomes null.
                                        Double voteAverage = (!json.has("vote_average") || json.optDouble("vote_average", 0.0d) <= 0.0d) ? null : Double.valueOf(json.optDouble("vote_average", 0.0d));
                                        Integer runtime = (!json.has("runtime") || json.optInt("runtime", 0) <= 0) ? null : Integer.valueOf(json.optInt("runtime", 0));
                                        String genres = TmdbApi.joinGenres(json.optJSONArray("genres"));
                                        JSONObject credits = json.optJSONObject("credits");
                                        String directorName = null;
                                        String cast = null;
                                        if (credits != null) {
                                            JSONArray crew = credits.optJSONArray("crew");
                                            String director = null;
                                            if (crew != null) {
                                                if (crew.length() != 0) {
                                                    int index = 0;
                                                    while (true) {
                                                        if (index >= crew.length()) {
                                                            break;
                                                        }
                                                        JSONObject member = crew.optJSONObject(index);
                                                        // The first crew member whose job equals "Director"
                                                        // ignoring case and whose name is non-empty is used;
                                                        // any later director is ignored.
                                                        if (member != null && "Director".equalsIgnoreCase(member.optString("job", ""))) {
                                                            String name = member.optString("name", "");
                                                            if (!TextUtils.isEmpty(name)) {
                                                                director = name;
                                                                break;
                                                            }
                                                        }
                                                        index++;
                                                    }
                                                }
                                            }
                                            // Director and cast are set only when credits is
                                            // present; otherwise both stay null.
                                            directorName = TmdbApi.cleanText(director);
                                            cast = TmdbApi.cleanText(TmdbApi.joinCast(credits.optJSONArray("cast")));
                                        }
                                        JSONObject videos = json.optJSONObject("videos");
                                        filmDetails = new FilmDetailsData(backdropUrl, logoUrl, overview, releaseDate, voteAverage, runtime, genres, directorName, cast, videos != null ? TmdbApi.pickTrailer(videos.optJSONArray("results")) : null);
                                    }
                                }
                            } catch (Throwable th) {
                                try {
                                    response.close();
                                } catch (Throwable suppressed) {
                                    th.addSuppressed(suppressed);
                                }
                                throw th;
                            }
                            response.close();
                        } catch (IOException | JSONException e) {
                            // Only IO and JSON failures become an all-null result; other
                            // exceptions leave get() and reach the caller.
                            Log.w("TmdbApi", "TMDB details fetch failed for movieId=" + movieId, e);
                            filmDetails = new FilmDetailsData(null, null, null, null, null, null, null, null, null, null);
                        }
                    }
                }
                return filmDetails;
            default:
                // Follows the movie path against /tv/ with the same credential, id, parameter and
                // authentication rules; only the fields read from the JSON differ.
                SerieDetailsStatus serieDetails;
                boolean keylessTv = TmdbApi.isKeyless();
                if (!keylessTv) {
                    apiKey = TmdbApi.getApiKey();
                }
                if (!keylessTv && TextUtils.isEmpty(apiKey)) {
                    serieDetails = new SerieDetailsStatus(null, null, null, null, null, null, null, null, null);
                } else {
                    String seriesId = mediaId.trim();
                    if (!seriesId.matches("\\d+")) {
                        Log.w("TmdbApi", "TMDB tv details: seriesId invalide (pas numérique): '" + seriesId + "'");
                        serieDetails = new SerieDetailsStatus(null, null, null, null, null, null, null, null, null);
                    } else {
                        boolean useApiKey = !keylessTv && apiKey.matches("(?i)[a-f0-9]{32}");
                        Uri.Builder urlBuilder = Uri.parse(TmdbApi.TMDB_BASE_URL + "/tv/" + seriesId).buildUpon().appendQueryParameter("append_to_response", "images,credits,videos");
                        if (useApiKey) {
                            urlBuilder.appendQueryParameter("api_key", apiKey);
                        }
                        if (!TextUtils.isEmpty(language)) {
                            urlBuilder.appendQueryParameter("language", language);
                        }
                        if (!TextUtils.isEmpty(includeImageLanguage)) {
                            urlBuilder.appendQueryParameter("include_image_language", includeImageLanguage);
                        }
                        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                        requestBuilder.url(urlBuilder.build().toString());
                        requestBuilder.method("GET", null);
                        requestBuilder.header("Accept", "application/json");
                        if (!keylessTv && !useApiKey) {
                            if (!apiKey.regionMatches(true, 0, "Bearer ", 0, 7)) {
                                apiKey = "Bearer " + apiKey;
                            }
                            requestBuilder.header("Authorization", apiKey);
                        }
                        try {
                            okhttp3.Response response = TmdbApi.client.newCall(requestBuilder.build()).execute();
                            try {
                                if (!response.isSuccessful()) {
                                    Log.w("TmdbApi", "TMDB tv details HTTP " + response.code() + " for seriesId=" + seriesId);
                                    serieDetails = new SerieDetailsStatus(null, null, null, null, null, null, null, null, null);
                                } else {
                                    okhttp3.ResponseBody body = response.body();
                                    if (body == null) {
                                        serieDetails = new SerieDetailsStatus(null, null, null, null, null, null, null, null, null);
                                    } else {
                                        JSONObject json = new JSONObject(body.string());
                                        JSONObject images = json.optJSONObject("images");
                                        String backdrop = images != null ? TmdbApi.pickBackdrop(images.optJSONArray("backdrops"), imageLanguage) : null;
                                        String backdropUrl = TmdbApi.imageUrl("w1920", backdrop);
                                        if (TextUtils.isEmpty(backdropUrl)) {
                                            backdropUrl = TmdbApi.imageUrl("w1920", json.optString("backdrop_path", null));
                                        }
                                        String logoUrl = TmdbApi.imageUrl("w500", images != null ? TmdbApi.pickLogo(images.optJSONArray("logos"), imageLanguage) : null);
                                        String overview = TmdbApi.cleanText(json.optString("overview", null));
                                        // Series use first_air_date where movies use release_date.
                                        String firstAirDate = TmdbApi.cleanText(json.optString("first_air_date", null));
                                        Double voteAverage = (!json.has("vote_average") || json.optDouble("vote_average", 0.0d) <= 0.0d) ? null : Double.valueOf(json.optDouble("vote_average", 0.0d));
                                        int index = 0;
                                        int runTime = 0;
                                        for (JSONArray runTimes = json.optJSONArray("episode_run_time"); runTimes != null && index < runTimes.length() && (runTime = runTimes.optInt(index, 0)) <= 0; index++) {
                                        }
                                        String genres = TmdbApi.joinGenres(json.optJSONArray("genres"));
                                        // Creators come from created_by rather than from a
                                        // Director entry in the crew, and are cleaned like the
                                        // other text fields before being stored.
                                        String creators = TmdbApi.joinCreators(json.optJSONArray("created_by"));
                                        JSONObject credits = json.optJSONObject("credits");
                                        // Cast is read only when credits is present; series have
                                        // no director lookup.
                                        String cast = credits != null ? TmdbApi.cleanText(TmdbApi.joinCast(credits.optJSONArray("cast"))) : null;
                                        // The trailer is picked from videos.results when videos is
                                        // present; otherwise it is null.
                                        JSONObject videos = json.optJSONObject("videos");
                                        serieDetails = new SerieDetailsStatus(backdropUrl, logoUrl, overview, firstAirDate, voteAverage, genres, TmdbApi.cleanText(creators), cast, videos != null ? TmdbApi.pickTrailer(videos.optJSONArray("results")) : null);
                                    }
                                }
                            } catch (Throwable th) {
                                try {
                                    response.close();
                                } catch (Throwable suppressed) {
                                    th.addSuppressed(suppressed);
                                }
                                throw th;
                            }
                            response.close();
                        } catch (IOException | JSONException e) {
                            // As for movies, IO and JSON failures are logged with the series id
                            // and give the all-null result.
                            Log.w("TmdbApi", "TMDB tv details fetch failed for seriesId=" + seriesId, e);
                            serieDetails = new SerieDetailsStatus(null, null, null, null, null, null, null, null, null);
                        }
                    }
                }
                return serieDetails;
        }
    }
}
