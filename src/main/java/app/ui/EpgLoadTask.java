/*
 * Loads the programme guide on an AsyncTask thread and hands it to EPGGuideActivity.
 * doInBackground reads every channel from the database, runs and joins one task per channel, and
 * returns channelMap. onPostExecute publishes that map to EpgCache, copies it into the guide
 * adapter, and sets the timeline from earliestStart to latestEnd.
 */
package app.ui;

import android.os.AsyncTask;

import app.ui.adapter.EpgDisplayHelper;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGGuideActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class EpgLoadTask extends AsyncTask {
    public final EPGGuideActivity activity;
    public final HashMap channelMap = new HashMap();
    /**
     * These start at the extreme long values, so any real start or end time that is compared
     * against them replaces them.
     */
    public long earliestStart = Long.MAX_VALUE;
    public long latestEnd = Long.MIN_VALUE;

    public EpgLoadTask(EPGGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object doInBackground(Object[] voids) {
        Void[] voidArr = (Void[]) voids;
        AppDatabase database = AppDatabase.getInstance(this.activity.getApplicationContext());
        ArrayList<ChaineTVEntity> channels = (ArrayList) database.channelDao().getAllChannels();
        for (ChaineTVEntity chaine : channels) {
            // One task per channel, waited for, so that its programmes reach the UI thread before onPostExecute.
            CompletableFuture.runAsync(new androidx.emoji2.text.l_2(this, database, chaine, 22)).join();
        }
        return this.channelMap;
    }

    @Override
    public final void onPostExecute(Object result) {
        Map map = (Map) result;
        EpgCache.cache = map;
        EPGGuideActivity activity = this.activity;
        EpgDisplayHelper adapter = activity.epgAdapter;
        HashMap data = (HashMap) adapter.data;
        // The adapter's map is cleared before the new entries are copied in, so channels missing
        // from this load do not linger. Because putAll copies, adapter.data stays a separate map
        // from the cached one.
        data.clear();
        data.putAll(map);
        adapter.notifyDataSetChanged();
        // The timeline starts at the earliest start, rounded down to the hour.
        long startTimeRoundedToHour = this.earliestStart - (this.earliestStart % TimeUnit.HOURS.toMillis(1L));
        EPGGuideActivity.updateTimeline(activity, startTimeRoundedToHour, this.latestEnd);
    }
}
