/*
 * Finds the episode to play in the video player, first in the series' cached season map and then
 * in the database. It then picks the stream URL to hand to playback and fills the side panel with
 * the other episodes of that season. All the work happens in run, which copes with being called on
 * the main thread or on a background one. Playback, the panel and the failure actions are posted
 * with runOnUiThread. The activity's episodesBySeason and episode fields are written directly from
 * the calling thread. Each failure path ends the run by posting a PlayerActionRunnable with its
 * own numeric code.
 */
package app.ui;

import android.os.Looper;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import app.session.SessionManager2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Each instance holds the arguments for one load, set in the constructor and only read in run.
 */
public final class RelatedEpisodesLoader implements Runnable {
    public final VideoPlayerActivity activity;
    public final int seriesId;
    public final int playlistId;
    public final String episodeId;
    public final long startPosition;
    public final boolean autoPlay;

    public RelatedEpisodesLoader(VideoPlayerActivity activity, int seriesId, int playlistId, String episodeId, long startPosition, boolean autoPlay) {
        this.activity = activity;
        this.seriesId = seriesId;
        this.playlistId = playlistId;
        this.episodeId = episodeId;
        this.startPosition = startPosition;
        this.autoPlay = autoPlay;
    }
    @Override
    public final void run() {
        // The fields are copied to locals so the lambda posted at the end captures plain values.
        VideoPlayerActivity videoPlayerActivity = this.activity;
        int seriesId = this.seriesId;
        int playlistId = this.playlistId;
        String episodeId = this.episodeId;
        long startPosition = this.startPosition;
        boolean autoPlay = this.autoPlay;
        try {
            Log.d("VideoPlayerActivity", "[RelatedContent] Début chargement épisodes pour série ID: " + seriesId);
            DataHolder dataHolder = DataHolder.getInstance(videoPlayerActivity);
            // Sur le thread principal, le chargement passe par un thread de fond ; en cas d'échec, map vide
            Map episodesMap;
            // On the main thread the map is built through CompletableFuture.supplyAsync, and get()
            // makes the caller wait for it. Any failure, including interruption, yields an empty
            // map; the scan below then finds nothing and falls through to the database lookup.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    episodesMap = (Map) CompletableFuture.supplyAsync(new FilmDetailsLoader(dataHolder, seriesId, 1)).get();
                } catch (Exception e) {
                    episodesMap = new HashMap();
                }
            } else {
                episodesMap = dataHolder.getEpisodesMap(seriesId);
            }
            // The full map is published to the activity before the search, so the panel keeps it
            // unless the database fallback below replaces it.
            videoPlayerActivity.episodesBySeason = episodesMap;
            EpisodeEntity fetchEpisodeFromDatabase = null;
            // Every season list is scanned and the first entry whose id equals episodeId
            // wins. The inner break only leaves the for loop, so the null check is what stops the
            // outer scan.
            Iterator it = episodesMap.values().iterator();
            while (true) {
                if (it.hasNext()) {
                    for (EpisodeEntity episodeEntity : (List<EpisodeEntity>) it.next()) {
                        if (episodeEntity.id.equals(episodeId)) {
                            fetchEpisodeFromDatabase = episodeEntity;
                            break;
                        }
                    }
                    if (fetchEpisodeFromDatabase != null) {
                        break;
                    }
                } else {
                    break;
                }
            }
            if (fetchEpisodeFromDatabase != null) {
                Log.d("VideoPlayerActivity", "EpisodeEntity chargé pour panneau latéral : ID=" + fetchEpisodeFromDatabase.seriesId + ", Saison=" + fetchEpisodeFromDatabase.episodeNumber + ", Num=" + fetchEpisodeFromDatabase.seasonNumber + ", Titre=" + fetchEpisodeFromDatabase.getPosterUrl());
            }
            if (fetchEpisodeFromDatabase == null) {
                Log.w("VideoPlayerActivity", "Épisode non trouvé dans le cache, tentative de récupération directe depuis la BDD");
                try {
                    // The activity's shared database field is created on first use and reused
                    // afterwards.
                    if (videoPlayerActivity.appDatabase == null) {
                        videoPlayerActivity.appDatabase = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext());
                    }
                    SessionManager2 sessionManager = SessionManager2.getInstance(videoPlayerActivity.getApplicationContext());
                    long userId = sessionManager.getUserId();
                    // The lookup is keyed by the session's user and playlist ids together with
                    // episodeId. An exception here is logged and leaves the entity null, which
                    // leads to the abort just below.
                    long sessionPlaylistId = sessionManager.getPlaylistId();
                    Log.d("VideoPlayerActivity", "Recherche épisode en BDD: userId=" + userId + ", playlistId=" + sessionPlaylistId + ", episodeId=" + episodeId);
                    fetchEpisodeFromDatabase = videoPlayerActivity.appDatabase.episodeDao().findEpisode(userId, sessionPlaylistId, episodeId);
                    if (fetchEpisodeFromDatabase != null) {
                        Log.d("VideoPlayerActivity", "SUCCESS: Épisode récupéré depuis la BDD: " + fetchEpisodeFromDatabase.getPosterUrl());
                        Log.d("VideoPlayerActivity", "Épisode DirectSource: " + fetchEpisodeFromDatabase.getStreamUrl());
                        // The panel map is replaced by a single-entry map keyed by the entity's
                        // season. The local episodesMap keeps its old content, so the
                        // related list built below comes from it, not from this map.
                        videoPlayerActivity.episodesBySeason = new HashMap();
                        ArrayList episodes = new ArrayList();
                        episodes.add(fetchEpisodeFromDatabase);
                        videoPlayerActivity.episodesBySeason.put(fetchEpisodeFromDatabase.seasonNumber, episodes);
                    } else {
                        Log.e("VideoPlayerActivity", "FAILURE: Épisode non trouvé en BDD avec userId=" + userId + ", playlistId=" + sessionPlaylistId + ", episodeId=" + episodeId);
                    }
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "Erreur lors de la récupération de l'épisode depuis la BDD", e);
                }
                // Whether the episode is absent from the database or the lookup threw, codes 5 and
                // 6 are posted in that order and nothing is played or listed.
                if (fetchEpisodeFromDatabase == null) {
                    videoPlayerActivity.runOnUiThread(new PlayerActionRunnable(videoPlayerActivity, 5));
                    videoPlayerActivity.runOnUiThread(new PlayerActionRunnable(videoPlayerActivity, 6));
                    return;
                }
            }
            // The episode is stored on the activity before the URL is resolved, so it stays set
            // even if the no-URL path below returns early.
            videoPlayerActivity.episode = fetchEpisodeFromDatabase;
            String stringExtra = videoPlayerActivity.getIntent().getStringExtra("videoUrl");
            // A videoUrl extra from the intent takes precedence over anything stored on the
            // entity. A null, empty or whitespace-only extra counts as absent.
            if (stringExtra != null && !stringExtra.trim().isEmpty()) {
                Log.i("VideoPlayerActivity", "[URL-TRACK] Source: INTENT directVideoUrl");
                // Math.min keeps substring in range for short URLs: a 30-character URL is logged
                // whole, a longer one is cut to its first 50 characters.
                Log.i("VideoPlayerActivity", "[URL-TRACK] URL complète validée: " + stringExtra.substring(0, Math.min(50, stringExtra.length())) + "...");
                // startsWith is case-sensitive, so any URL not starting with lower-case "https" is
                // logged as HTTP.
                Log.i("VideoPlayerActivity", "[URL-TRACK] Protocole: " + (!stringExtra.startsWith("https") ? "HTTP" : "HTTPS"));
                Log.i("VideoPlayerActivity", "[URL-TRACK] Domaine: " + VideoPlayerActivity.extractHost(stringExtra));
                Log.d("VideoPlayerActivity", "Utilisation URL directe M3U pour épisode: " + stringExtra.substring(0, Math.min(50, stringExtra.length())) + "...");
            } else {
                // The Xtream-style URL is built only when the entity has no usable stream URL of
                // its own.
                if (fetchEpisodeFromDatabase.getStreamUrl().trim().isEmpty()) {
                    String serverUrl = videoPlayerActivity.getIntent().getStringExtra("serverUrl");
                    String username = videoPlayerActivity.getIntent().getStringExtra("username");
                    String password = videoPlayerActivity.getIntent().getStringExtra("password");
                    String coverUrl = fetchEpisodeFromDatabase.getContainerExtension();
                    // getContainerExtension supplies the file extension here, and an empty value defaults to
                    // "mp4". Whitespace is not trimmed.
                    if (coverUrl.isEmpty()) {
                        coverUrl = "mp4";
                    }
                    // All three intent extras must be non-null, but empty strings still pass and
                    // end up in the URL as empty path segments.
                    if (serverUrl != null && username != null && password != null) {
                        // With serverUrl S, username U, password P, episode id "123" and an empty
                        // extension, this gives S + "/series/U/P/123.mp4".
                        stringExtra = serverUrl + "/series/" + username + "/" + password + "/" + fetchEpisodeFromDatabase.id + "." + coverUrl;
                        // Identifiants masqués dans les logs
                        String maskedUrl = serverUrl + "/series/***/***/" + fetchEpisodeFromDatabase.seriesId + "." + coverUrl;
                        Log.i("VideoPlayerActivity", "[URL-TRACK] Source: Construction Xtream Codes");
                        Log.i("VideoPlayerActivity", "[URL-TRACK] Serveur: " + VideoPlayerActivity.extractHost(serverUrl));
                        Log.i("VideoPlayerActivity", "[URL-TRACK] Type: Série/Épisode");
                        Log.i("VideoPlayerActivity", "[URL-TRACK] EpisodeID: " + fetchEpisodeFromDatabase.seriesId);
                        Log.i("VideoPlayerActivity", "[URL-TRACK] Extension: " + coverUrl);
                        Log.i("VideoPlayerActivity", "[URL-TRACK] URL complète construite: " + maskedUrl.substring(0, Math.min(50, maskedUrl.length())) + "...");
                        Log.d("VideoPlayerActivity", "Utilisation URL Xtream construite pour épisode: " + maskedUrl.substring(0, Math.min(50, maskedUrl.length())) + "...");
                    } else {
                        stringExtra = fetchEpisodeFromDatabase.getStreamUrl();
                        if (!stringExtra.trim().isEmpty()) {
                            Log.w("VideoPlayerActivity", "[URL-TRACK] Source: FALLBACK - EpisodeEntity.getDirectSource()");
                            Log.w("VideoPlayerActivity", "[URL-TRACK] ATTENTION: Utilisation d'URL de fallback");
                            Log.w("VideoPlayerActivity", "[URL-TRACK] URL fallback: " + stringExtra.substring(0, Math.min(50, stringExtra.length())) + "...");
                            Log.d("VideoPlayerActivity", "Utilisation URL de fallback pour épisode: " + stringExtra.substring(0, Math.min(50, stringExtra.length())) + "...");
                        } else {
                            // With no intent URL and no stream URL or credentials, code 7 is
                            // posted. The run stops before playback and before the related list is
                            // built.
                            Log.e("VideoPlayerActivity", "Aucune URL disponible pour l'épisode: " + fetchEpisodeFromDatabase.seriesId);
                            videoPlayerActivity.runOnUiThread(new PlayerActionRunnable(videoPlayerActivity, 7));
                            return;
                        }
                    }
                } else {
                    // A stored stream URL is used as is, apart from the archive.org rewrite below.
                    stringExtra = fetchEpisodeFromDatabase.getStreamUrl();
                    // Correction SSL préventive pour archive.org (épisodes)
                    if (stringExtra.startsWith("https://archive.org/")) {
                        stringExtra = stringExtra.replace("https://", "http://");
                        Log.d("VideoPlayerActivity", "Fallback SSL préventif épisode: HTTPS -> HTTP pour archive.org");
                    }
                    Log.i("VideoPlayerActivity", "[URL-TRACK] Source: EpisodeEntity.getDirectSource()");
                    Log.i("VideoPlayerActivity", "[URL-TRACK] URL complète validée: " + stringExtra.substring(0, Math.min(50, stringExtra.length())) + "...");
                    Log.i("VideoPlayerActivity", "[URL-TRACK] Protocole: " + (!stringExtra.startsWith("https") ? "HTTP" : "HTTPS"));
                    Log.i("VideoPlayerActivity", "[URL-TRACK] Domaine: " + VideoPlayerActivity.extractHost(stringExtra));
                    Log.d("VideoPlayerActivity", "Utilisation URL directSource M3U pour épisode: " + stringExtra.substring(0, Math.min(50, stringExtra.length())) + "...");
                }
            }
            // Playback is posted before the poster lookup and the sort, so neither delays the
            // start of the episode. startPosition and autoPlay pass through unchanged.
            videoPlayerActivity.runOnUiThread(new EpisodePlayRunnable(videoPlayerActivity, fetchEpisodeFromDatabase, startPosition, autoPlay, stringExtra));
            ArrayList relatedEpisodes = new ArrayList();
            // Despite its name, this variable holds the entity's seasonNumber, the key used for
            // the season buckets in episodesMap.
            int episodeNumber = fetchEpisodeFromDatabase.seasonNumber;
            String posterUrl = null;
            try {
                // The poster lookup opens its own database instance rather than using the activity
                // field. Any failure only leaves posterUrl null, and the panel is still shown.
                AppDatabase instance = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext());
                SerieEntity findSeriesById = instance.serieDao().findSeriesById(seriesId);
                if (findSeriesById != null) {
                    posterUrl = findSeriesById.cover;
                }
            } catch (Exception e) {
                Log.e("VideoPlayerActivity", "[RelatedContent] Erreur récupération poster série", e);
            }
            // Only the bucket under the current episode's season key is shown. The entries
            // are copied first, so the sort reorders the copy and never the list held in the map.
            if (episodesMap.containsKey(Integer.valueOf(episodeNumber))) {
                relatedEpisodes.addAll((Collection) episodesMap.get(Integer.valueOf(episodeNumber)));
                // The sort is ascending by episodeNumber and stable, so 3, 1, 2 becomes 1, 2, 3
                // and equal numbers keep their map order.
                relatedEpisodes.sort(java.util.Comparator.comparingInt(e -> ((EpisodeEntity) e).episodeNumber));
            }
            // These effectively final copies let the lambda capture the poster and the current
            // episode.
            final String seriesPoster = posterUrl;
            final EpisodeEntity current = fetchEpisodeFromDatabase;
            // The list is empty when the season key is missing. That happens, for example, when
            // the map came back empty and the episode was found in the database; the panel is
            // still shown with just the current episode and poster.
            videoPlayerActivity.runOnUiThread(() -> videoPlayerActivity.showRelatedEpisodes(relatedEpisodes, current, seriesPoster));
        } catch (Exception e) {
            // Any unexpected exception in the run is printed and reported by posting code 8.
            e.printStackTrace();
            videoPlayerActivity.runOnUiThread(new PlayerActionRunnable(videoPlayerActivity, 8));
        }
    }
}
