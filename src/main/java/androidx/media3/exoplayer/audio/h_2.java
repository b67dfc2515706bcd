/*
 * Runs one of two background jobs for a screen and hands the result to that screen's UI thread.
 * For a films screen, it reads the playlist, builds an Intent for the film details screen and
 * dispatches it with the film. For a video player, it loads the films of a category, scoped to the
 * session when the ids are valid, sorts them and posts them. Any kind other than 2, including the
 * kind 3 constructor, takes the related-films path.
 */
package androidx.media3.exoplayer.audio;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.ui.ActivityAction;
import app.ui.DeferredTaskRunnable;
import app.ui.DispatchTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Runnable carrying one of several tasks chosen by kind. payload is a FilmEntity for kind 2 and a
 * String for any other kind.
 */
public final class h_2 implements Runnable {
    // Selects which of the merged tasks this runnable performs.
    public final int kind;
    /**
     * Cast to FilmsActivity for kind 2 and to VideoPlayerActivity otherwise.
     */
    public final Object target;
    public final Object payload;
    /**
     * For the related-films path, -1 in either id marks the session as invalid.
     */
    public final long playlistId;
    public final long userId;

    public h_2(FilmsActivity filmsActivity, long playlistId, FilmEntity filmEntity, long userId) {
        this.kind = 2;
        this.target = filmsActivity;
        this.playlistId = playlistId;
        this.payload = filmEntity;
        this.userId = userId;
    }

    /**
     * Kind 3 has no case of its own, so str is used as the category id in the default branch.
     */
    public h_2(VideoPlayerActivity videoPlayerActivity, long playlistId, long userId, String str) {
        this.kind = 3;
        this.target = videoPlayerActivity;
        this.playlistId = playlistId;
        this.userId = userId;
        this.payload = str;
    }

    /**
     * The caller supplies kind here. Any value other than 2 runs the related-films load in the
     * default branch.
     */
    public h_2(Object obj, String str, long playlistId, long userId, int i) {
        this.kind = i;
        this.target = obj;
        this.payload = str;
        this.playlistId = playlistId;
        this.userId = userId;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        Object target = this.target;
        switch (this.kind) {
            case 2:
                FilmsActivity filmsActivity = (FilmsActivity) target;
                long playlistId = this.playlistId;
                // The playlist may be null, in which case no credential extras are added.
                PlaylistEntity playlistEntity = filmsActivity.database.playlistDao().getPlaylistById(playlistId);
                FilmEntity filmEntity = (FilmEntity) payload;
                Intent intent = new Intent(filmsActivity, (Class<?>) FilmDetailsActivity.class);
                intent.putExtra("selected_film", (Parcelable) filmEntity);
                intent.putExtra("filmId", filmEntity.id);
                intent.putExtra("userId", this.userId);
                intent.putExtra("playlistId", playlistId);
                // Server URL, username and password travel with the intent only when the
                // playlist's type equals "id".
                if (playlistEntity != null && "id".equals(playlistEntity.getType())) {
                    intent.putExtra("serverUrl", playlistEntity.getServerUrl());
                    intent.putExtra("username", playlistEntity.getUsername());
                    intent.putExtra("password", playlistEntity.getPassword());
                }
                // The intent is not started here; DispatchTask kind 3 receives the film and the
                // intent on the UI thread.
                filmsActivity.runOnUiThread(new DispatchTask(filmsActivity, filmEntity, intent, 3));
                return;
            default:
                String[] subtitleKeywords = VideoPlayerActivity.forcedSubtitleKeywords;
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) target;
                videoPlayerActivity.getClass();
                try {
                    AppDatabase appDatabase = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext());
                    java.util.List films;
                    // Both ids must differ from -1 for the playlist-scoped query. Otherwise only
                    // the category filter applies, which the warning notes may mix playlists.
                    if (this.playlistId != -1 && this.userId != -1) {
                        films = appDatabase.filmDao().getFilmsByCategoryIdForPlaylist(this.playlistId, this.userId, (String) payload);
                    } else {
                        Log.w("VideoPlayerActivity", "[RelatedContent] Session IDs invalides, fallback getFilmsByCategoryId(categoryId) (risque mélange playlists)");
                        films = appDatabase.filmDao().getFilmsByCategoryId((String) payload);
                    }
                    // The list is sorted in place with comparator a_2 kind 19 before it reaches
                    // the UI.
                    Collections.sort(films, new androidx.media3.datasource.cache.a_2(19));
                    videoPlayerActivity.runOnUiThread(new DeferredTaskRunnable(videoPlayerActivity, films, 0));
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "[RelatedContent] Erreur lors du chargement des films connexes", e);
                    videoPlayerActivity.runOnUiThread(new ActivityAction(videoPlayerActivity, 16));
                    return;
                }
        }
    }
}
