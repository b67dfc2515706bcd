/*
 * Loads the favorite channels between two bounds from the database and finds where the current
 * channel sits in that list. It then posts the outcome back to the activity's UI thread. The only
 * constructor sets kind to 1, and run has only a default branch, so every instance runs this
 * favorites load. An empty list, a found or fallback index, and an exception each hand the
 * activity a different UI-thread task.
 */
package androidx.media3.exoplayer.audio;

import android.util.Log;

import androidx.activity.o_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.ui.TvPlayerTask;

import java.util.ArrayList;

public final class d_2 implements Runnable {
    // Selects which of the two tasks this runnable performs.
    public final int kind;
    public final Object target;
    /**
     * rangeStart and rangeEnd are passed unchanged as the two bounds of getFavoriteChannels.
     */
    public final long rangeStart;
    public final long rangeEnd;
    /**
     * A value of -1 skips the search, so the index falls back to 0.
     */
    public final int channelId;

    public d_2(VideoPlayerActivity_TV tvPlayerActivity, long rangeStart, long rangeEnd, int channelId) {
        this.kind = 1;
        this.target = tvPlayerActivity;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.channelId = channelId;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (this.kind) {
            default:
                long start = this.rangeStart;
                long end = this.rangeEnd;
                int i = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                ((VideoPlayerActivity_TV) target).getClass();
                try {
                    ArrayList chaines = new ArrayList(AppDatabase.getInstance((VideoPlayerActivity_TV) target).channelDao().getFavoriteChannels(start, end));
                    // With no favorites, TvPlayerTask kind 2 is posted and no index is computed.
                    if (chaines.isEmpty()) {
                        ((VideoPlayerActivity_TV) target).runOnUiThread(new TvPlayerTask((VideoPlayerActivity_TV) target, 2));
                        return;
                    }
                    // For example, with favorites holding channel ids [5, 9, 12], a channelId of 9
                    // gives index 1. A channelId of 7 or -1 leaves it at -1, which becomes 0 with
                    // a warning.
                    int targetIndex = -1;
                    int currentChannelId = this.channelId;
                    if (currentChannelId != -1) {
                        for (int index = 0; index < chaines.size(); index++) {
                            if (((ChaineTVEntity) chaines.get(index)).channelId == currentChannelId) {
                                targetIndex = index;
                                break;
                            }
                        }
                    }
                    if (targetIndex == -1) {
                        targetIndex = 0;
                        Log.w("VideoPlayerActivity_TV", "initializeFavoritesCache (BG): Chaîne " + currentChannelId + " non trouvée dans les favoris, fallback sur index 0");
                    } else {
                        Log.d("VideoPlayerActivity_TV", "initializeFavoritesCache (BG): Chaîne actuelle trouvée à l'index " + targetIndex + " dans les favoris: " + VideoPlayerActivity_TV.channelNameOf((ChaineTVEntity) chaines.get(targetIndex)));
                    }
                    ((VideoPlayerActivity_TV) target).runOnUiThread(new o_2((VideoPlayerActivity_TV) target, new ArrayList(chaines), targetIndex, 19));
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "initializeFavoritesCache (BG): Erreur lors du chargement des favoris", e);
                    ((VideoPlayerActivity_TV) target).runOnUiThread(new TvPlayerTask((VideoPlayerActivity_TV) target, 3));
                    return;
                }
        }
    }
}
