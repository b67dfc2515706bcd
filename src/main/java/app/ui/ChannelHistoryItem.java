/*
 * Holds one channel with the title and start/end timestamps of a program on it, and turns those
 * timestamps into a 0 to 100 progress value measured against the wall clock. Both timestamps go
 * through AppUtils.applyCatchupOffset before they are compared, so progress is measured in the
 * same shifted time that the player screen displays.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.MyApplication;

import app.util.AppUtils;

public final class ChannelHistoryItem {

    /**
     * Only the channel is fixed at construction; title and the three numbers start as null or zero
     * and are filled in by callers.
     */
    public final ChaineTVEntity channel;
    public String title;
    public long startTime;
    public long endTime;
    public int progress;

    public ChannelHistoryItem(ChaineTVEntity channel) {
        this.channel = channel;
        this.title = null;
        this.startTime = 0;
        this.endTime = 0;
        this.progress = 0;
    }

    /**
     * A null context is swapped for the application context and the call repeated. Example: after
     * the offset, start 10:00, end 11:00, now 10:15 gives elapsed 15 min and total 60 min, so
     * 15*100/60 = 25; integer division truncates, so 59.9% reports as 59.
     */
    public final int computeProgress(Context context) {
        if (context == null) {
            return computeProgress(MyApplication.appContext());
        }

        long current = System.currentTimeMillis();
        long localStartTime = this.startTime;
        long localEndTime = this.endTime;

        // Zero in either timestamp means the times were never set, so 0 is returned instead of
        // measuring from the epoch.
        if (localStartTime == 0 || localEndTime == 0) {
            Log.d("ChannelHistoryItem", "Calcul de progression impossible: temps non définis");
            return 0;
        }

        // Appliquer l'offset de rattrapage
        long startDisplay = AppUtils.applyCatchupOffset(context, localStartTime);
        long endDisplay = AppUtils.applyCatchupOffset(context, localEndTime);

        // Past the end clamps to 100 and before the start to 0, so the percentage below is only
        // computed when now lies between start and end.
        if (current > endDisplay) {
            Log.d("ChannelHistoryItem", String.format("Programme terminé: current=%d > endDisplay=%d, delta=%d min",
                    current, endDisplay, (current - endDisplay) / 60000));
            return 100;
        }

        if (current < startDisplay) {
            Log.d("ChannelHistoryItem", String.format("Programme pas encore commencé: current=%d < startDisplay=%d, delta=%d min",
                    current, startDisplay, (startDisplay - current) / 60000));
            return 0;
        }

        long total = endDisplay - startDisplay;
        long elapsed = current - startDisplay;
        int percent = (int) ((elapsed * 100) / total);

        Log.d("ChannelHistoryItem", String.format("Progression en cours: %d%% (elapsed=%d min, total=%d min)",
                percent, elapsed / 60000, total / 60000));
        return percent;
    }
}
