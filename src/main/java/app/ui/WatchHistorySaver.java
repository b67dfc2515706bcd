/*
 * Runnable that inserts one prepared WatchHistoryEntity through the activity's database DAO and
 * logs the outcome. Both modes do the same insert; mode 0 logs under an early-save tag and any
 * other mode under a pause-save tag. An Exception from the insert is caught and logged, so it does
 * not leave run.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

public final class WatchHistorySaver implements Runnable {

    public final int mode;

    public final VideoPlayerActivity activity;
    public final WatchHistoryEntity entity;
    public final String title;
    public final String channelId;

    public WatchHistorySaver(VideoPlayerActivity activity, WatchHistoryEntity entity, String title, String channelId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entity = entity;
        this.title = title;
        this.channelId = channelId;
    }

    @Override
    public final void run() {
        VideoPlayerActivity activity = this.activity;
        // title and channelId are used only in log messages; the stored data comes entirely from
        // the entity.
        String channelId = this.channelId;
        String title = this.title;
        WatchHistoryEntity entity = this.entity;

        switch (this.mode) {
            case 0:
                try {
                    // A failed insert is logged at error level and not retried.
                    activity.appDatabase.watchHistoryDao().insert(entity);
                    Log.i("VideoPlayerActivity", "[HISTOIRE ANTICIPEE] Entrée historique sauvegardée pour " + title + " ID: " + channelId);
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "[HISTOIRE ANTICIPEE] Erreur lors de l'insertion BDD", e);
                }
                break;
            default:
                try {
                    activity.appDatabase.watchHistoryDao().insert(entity);
                    Log.d("VideoPlayerActivity", "[HISTOIRE onPause] Insert BDD OK pour " + title + " ID: " + channelId);
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "[HISTOIRE onPause] Erreur Insert BDD", e);
                }
                break;
        }
    }
}
