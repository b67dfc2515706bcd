/*
 * Fetches one season of a series from the TMDB API with a blocking OkHttp call and turns it into
 * an ApiResponse. The response holds the season name, the poster URL and a map from episode number
 * to title and still image. The series id comes from the activity's tmdbId. Depending on the
 * configured key, the request uses keyless mode, an api_key query parameter or an Authorization
 * header. A missing key, non-numeric id, negative season, HTTP error, null body, I/O error or JSON
 * error each return the season number with a null name and poster and an empty map.
 */
package app.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.albevo.wave_iptv.SerieDetailsActivity;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.net.ApiResponse;
import app.net.EpisodeEnrichment;
import app.net.TmdbApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.analytics.InlineHelpers;

public final class TmdbSeasonSupplier implements Supplier<ApiResponse> {
    public final int seasonNumber; public final String language; public final SerieDetailsActivity activity;
    public TmdbSeasonSupplier(SerieDetailsActivity activity, int seasonNumber, String language) { this.activity = activity; this.seasonNumber = seasonNumber; this.language = language; }
    @Override public final ApiResponse get() {
        // In keyless mode the key is empty and no credentials are added to the request.
        String tmdbId = activity.tmdbId; boolean isProxy = TmdbApi.isKeyless(); String key = isProxy ? "" : TmdbApi.getApiKey();
        if (!isProxy && TextUtils.isEmpty(key)) return new ApiResponse(seasonNumber, null, null, new HashMap<>());
        String seriesId = tmdbId.trim(); int seasonNumber = this.seasonNumber;
        // Only digits pass, after trimming surrounding whitespace. For example, " 1399 " passes as
        // "1399", while "abc" or an all-blank id is rejected.
        if (!seriesId.matches("\\d+")) {
            Log.w("TmdbApi", "TMDB tv season: seriesId invalide (pas numérique): '" + seriesId + "'"); return new ApiResponse(seasonNumber, null, null, new HashMap<>());
        } if (seasonNumber < 0) { Log.w("TmdbApi", "TMDB tv season: seasonNumber invalide: " + seasonNumber);
            return new ApiResponse(seasonNumber, null, null, new HashMap<>());
        } boolean isKeyInUrl = !isProxy && key.matches("(?i)[a-f0-9]{32}"); StringBuilder urlBuilder = new StringBuilder();
        InlineHelpers.append(urlBuilder, TmdbApi.TMDB_BASE_URL, "/tv/", seriesId, "/season/");
        // The path is the base URL followed by /tv/{id}/season/{n}, so id 1399 and season 2 end in
        // /tv/1399/season/2 before any query. Season 0 passes the check above.
        Uri.Builder uriBuilder = Uri.parse(urlBuilder.append(seasonNumber).toString()).buildUpon(); if (isKeyInUrl) {
            uriBuilder.appendQueryParameter("api_key", key); } String searchLanguage = language;
        if (!TextUtils.isEmpty(searchLanguage)) uriBuilder.appendQueryParameter("language", searchLanguage);
        String finalUrl = uriBuilder.build().toString(); Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(finalUrl); requestBuilder.method("GET", null); requestBuilder.header("Accept", "application/json");
        // The "Bearer " prefix is checked over its seven characters without regard to case, so
        // "abc" becomes "Bearer abc" while "bearer abc" is kept as it is.
        if (!isProxy && !isKeyInUrl) { if (!key.regionMatches(true, 0, "Bearer ", 0, 7)) key = "Bearer ".concat(key);
            requestBuilder.header("Authorization", key);
        } Request request = requestBuilder.build();
        // The inner handler closes the response on any throwable and rethrows it. The outer catch
        // turns only IOException and JSONException into the empty result, so other exceptions
        // reach the caller.
        try { Response httpResponse = TmdbApi.client.newCall(request).execute(); try {
                if (!httpResponse.isSuccessful()) {
                    int code = httpResponse.code(); Log.w("TmdbApi", "TMDB tv season HTTP " + code + " for seriesId=" + seriesId + " season=" + seasonNumber);
                    ApiResponse fallback = new ApiResponse(seasonNumber, null, null, new HashMap<>()); httpResponse.close(); return fallback;
                } ResponseBody body = httpResponse.body(); if (body == null) {
                    ApiResponse fallback = new ApiResponse(seasonNumber, null, null, new HashMap<>()); httpResponse.close(); return fallback;
                } JSONObject jsonRoot = new JSONObject(body.string()); String seasonName = TmdbApi.cleanText(jsonRoot.optString("name", null));
                String seasonPoster = TmdbApi.imageUrl("w500", jsonRoot.optString("poster_path", null)); HashMap<Integer, EpisodeEnrichment> episodeMap = new HashMap<>();
                JSONArray episodesArray = jsonRoot.optJSONArray("episodes"); if (episodesArray != null) {
                    for (int i = 0; i < episodesArray.length(); i++) { JSONObject epJson = episodesArray.optJSONObject(i);
                        if (epJson != null) {
                            // Entries without a positive episode_number are skipped, and a
                            // repeated number keeps the last entry because put overwrites it.
                            int epNum = epJson.optInt("episode_number", 0); if (epNum > 0) {
                                String epTitle = TmdbApi.cleanText(epJson.optString("name", null)); String epStill = TmdbApi.imageUrl("w500", epJson.optString("still_path", null));
                                episodeMap.put(epNum, new EpisodeEnrichment(epTitle, epStill));
                            }
                        }
                    }
                } ApiResponse result = new ApiResponse(seasonNumber, seasonName, seasonPoster, episodeMap); httpResponse.close(); return result;
            } catch (Throwable th) { try { httpResponse.close(); } catch (Throwable th2) { th.addSuppressed(th2); } throw th; } } catch (IOException | JSONException e) {
                Log.w("TmdbApi", "TMDB tv season fetch failed for seriesId=" + seriesId + " season=" + seasonNumber, e);
                return new ApiResponse(seasonNumber, null, null, new HashMap<>());
            }
    } }
