/*
 * Loads TV channels in two steps on a VideoPlayerActivity_TV reached through a
 * PremiumGateListener. Action 0 shows and animates the loading indicator, then queues action 1
 * through runInBackground. Action 1, or any other non-zero code, reads the channel source and
 * keeps only entries with a non-empty tvgId. It hands them to the UI thread as
 * DeferredTaskRunnable code 10.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;

public final class TvChannelListTask implements Runnable {
    public final int action;
    public final PremiumGateListener owner;

    public TvChannelListTask(PremiumGateListener owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        final PremiumGateListener videoPlaylistUpdater = owner;
        switch (action) {
            case 0:
                final VideoPlayerActivity_TV activity = videoPlaylistUpdater.activity;
                activity.loadingIndicator.setVisibility(View.VISIBLE);
                activity.loadingIndicator.startAnimation(activity.loadingAnimation);
                // The indicator is shown before the background step is queued, and this class
                // never hides it.
                activity.runInBackground(new TvChannelListTask(videoPlaylistUpdater, 1)); return;

            default:
                final VideoPlayerActivity_TV activity1 = videoPlaylistUpdater.activity;
                ArrayList<ChaineTVEntity> rawChannels = activity1.channelSource.getChannels();
                final ArrayList<ChaineTVEntity> validChannels = new ArrayList<>();

                // 1. On filtre les "invalides" (tvgId nul ou vide)
                for (ChaineTVEntity channel : rawChannels) {
                    // Null entries and entries with a null or empty tvgId are dropped with a
                    // warning and never passed on.
                    if (channel != null && channel.tvgId != null && !channel.tvgId.isEmpty()) {
                        validChannels.add(channel);
                    } else {
                        Log.w("VideoPlayerActivity_TV", "Chaîne trouvée par ID mais sans tvgId valide: " +
                                (channel != null ? channel.name + " (missing tvgId)" : "null entity"));
                    }
                }

                activity1.runOnUiThread(new DeferredTaskRunnable(videoPlaylistUpdater, validChannels, 10));
        }
    }
}
