/*
 * Loads a film record for the player, builds its stream URL and posts playback start to the
 * activity's main handler, then requests extra details. The record is looked up within the
 * playlist and session when both ids are known, and by film id alone otherwise. With server,
 * username and password extras present, the URL is built from them; otherwise the entity's URL or
 * the intent's videoUrl is used. Failures post ActivityAction or PlayerActionRunnable codes back
 * to the activity.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;

import app.net.ApiCredentials;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class FilmLoadTask implements Runnable {
    public final VideoPlayerActivity activity;
    /**
     * -1 here or in sessionId marks the id as unknown and switches the lookup to findFilmById.
     */
    public final long playlistSessionId;
    public final long sessionId;
    public final int filmId;
    public final boolean fromResume;
    public final long startPosition;
    public final long durationMs;

    public FilmLoadTask(VideoPlayerActivity activity, long playlistSessionId, long sessionId, int filmId,
                                boolean fromResume, long startPosition, long durationMs) {
        this.activity = activity;
        this.playlistSessionId = playlistSessionId;
        this.sessionId = sessionId;
        this.filmId = filmId;
        this.fromResume = fromResume;
        this.startPosition = startPosition;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        try {
            AppDatabase database = AppDatabase.getInstance(activity.getApplicationContext());
            FilmEntity film;
            if (playlistSessionId != -1L && sessionId != -1L) {
                film = database.filmDao().getFilmInSession(filmId, playlistSessionId, sessionId);
            } else {
                Log.w("VideoPlayerActivity",
                        "[PLAYER] Session IDs invalides, fallback getFilmById(filmId) (risque mélange playlists)");
                film = database.filmDao().findFilmById(filmId);
            }
            Handler handler = activity.mainHandler;
            if (film == null) {
                // When no film matches, action 0 is posted and nothing further runs.
                handler.post(new ActivityAction(activity, 0));
                return;
            }
            // Assigned before any early return below, so it stays set even when no stream URL is
            // found.
            activity.currentFilm = film;
            Log.d("VideoPlayerActivity",
                    "FilmEntity chargé pour panneau latéral : ID=" + film.id + ", Nom="
                    + film.title + ", Catégorie ID=" + film.categoryId + ", Genres=" + film.genre
                    + ", Date Sortie=" + film.releaseDate);
            String serverUrl = activity.getIntent().getStringExtra("serverUrl");
            String username = activity.getIntent().getStringExtra("username");
            String password = activity.getIntent().getStringExtra("password");

            String streamUrl;
            // One missing extra is enough to skip URL building; empty but non-null values still
            // take the credential branch.
            if (serverUrl == null || username == null || password == null) {
                // Sans identifiants Xtream : URL de l'entité, sinon celle passée à l'activité
                streamUrl = film.streamUrl;
                // Blank means empty after trimming, so a value of "  " falls through to the
                // intent's videoUrl.
                if (streamUrl == null || streamUrl.trim().isEmpty()) {
                    streamUrl = activity.getIntent().getStringExtra("videoUrl");
                }
                if (streamUrl == null || streamUrl.trim().isEmpty()) {
                    Log.e("VideoPlayerActivity", "Aucune URL de stream disponible");
                    // With neither source usable, action 9 is posted and playback never starts.
                    handler.post(new PlayerActionRunnable(activity, 9));
                    return;
                }
            } else {
                String extension = film.containerExtension;
                if (extension == null || extension.isEmpty()) {
                    // For example, film id 42 with no extension, server S, user U and password P
                    // gives "S/movie/U/P/42.mp4".
                    extension = "mp4";
                }
                streamUrl = serverUrl + "/movie/" + username + "/" + password + "/" + film.id + "." + extension;
            }

            activity.getSharedPreferences("PlayerPreferences", 0).getLong("position_" + filmId, 0L);

            // Playback is posted before the details request, so a slow or failing API call does
            // not delay it.
            handler.post(new PlaybackStartTask(activity, fromResume, startPosition, streamUrl, durationMs));

            String apiServerUrl = activity.getIntent().getStringExtra("serverUrl");
            String apiUsername = activity.getIntent().getStringExtra("username");
            String apiPassword = activity.getIntent().getStringExtra("password");
            // Unlike the URL branch, this check trims and ignores the server URL. Whitespace-only
            // credentials therefore get a stream URL but no API call.
            if (apiUsername != null && !apiUsername.trim().isEmpty()
                    && apiPassword != null && !apiPassword.trim().isEmpty()) {
                // Runs asynchronously. Success goes to FilmInfoConsumer and failures go to
                // FilmInfoErrorHandler, never to the catch below.
                new ApiCredentials(apiServerUrl, apiUsername, apiPassword).getVodInfo(film.id)
                        .thenAccept(new FilmInfoConsumer(activity, film, filmId, 1))
                        .exceptionally(new FilmInfoErrorHandler(filmId));
                String categoryId = film.categoryId;
                // A non-empty category ID queues a task on the activity's executor; otherwise
                // ActivityAction 9 runs on the UI thread.
                if (categoryId != null && !categoryId.isEmpty()) {
                    activity.executor.execute(new androidx.media3.exoplayer.audio.h_2(activity,
                            activity.playlistId, activity.sessionId, categoryId));
                    return;
                }
                Log.w("VideoPlayerActivity", "[RelatedContent] ID de catégorie invalide (null ou vide)");
                activity.runOnUiThread(new ActivityAction(activity, 9));
                return;
            }
            Log.d("VideoPlayerActivity", "Film M3U - utilisation des métadonnées existantes sans appel API");
        } catch (Exception e) {
            // Any exception raised up to this point, from the database or URL building, ends in
            // ActivityAction 1 on the UI thread.
            Log.e("VideoPlayerActivity", "Erreur lors du chargement du film", e);
            activity.runOnUiThread(new ActivityAction(activity, 1));
        }
    }
}
