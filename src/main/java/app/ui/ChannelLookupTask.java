/*
 * Resolves the channel to play and hands the result to the UI thread. run() tries up to three
 * database lookups in turn and stops at the first non-null result: by channelId, then by tvgId,
 * then by a numeric id taken from the activity intent's "videoUrl" extra. Each lookup is bounded
 * by startMillis and endMillis. It then asks the activity for the current program and posts a
 * mode-0 PlaybackLoadTask with the channel, group and fallback texts through runOnUiThread. If an
 * error escapes that path, a DispatchTask carrying the title and group is posted instead.
 */
package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class ChannelLookupTask implements Runnable {

    public final VideoPlayerActivity_TV activity;
    public final int channelId;
    public final long startMillis;
    public final long endMillis;
    public final String tvgId;
    public final String groupName;
    public final String displayTitle;
    public final String displayDescription;

    public ChannelLookupTask(VideoPlayerActivity_TV activity, int channelId, long startMillis, long endMillis, String tvgId, String groupName,
                             String displayTitle, String displayDescription) {
        this.activity = activity;
        this.channelId = channelId;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.tvgId = tvgId;
        this.groupName = groupName;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    @Override
    public final void run() {
        String group = groupName;
        String title = displayTitle;
        String description = displayDescription;
        try {
            AppDatabase db = AppDatabase.getInstance(activity);
            ChaineTVEntity chaineTVEntity = null;
            // A failed lookup still loads the player with whatever was found so far
            try {
                // -1 marks a missing id, so the first query is skipped and the tvgId path is tried
                // next.
                if (channelId != -1) {
                    chaineTVEntity = db.channelDao().findById(channelId, startMillis, endMillis);
                }
                if (chaineTVEntity == null && tvgId != null) {
                    chaineTVEntity = db.channelDao().getChannelByTvgId(startMillis, endMillis, tvgId);
                }
                if (chaineTVEntity == null) {
                    // Last resort: the id is parsed from the "videoUrl" intent extra, and a null
                    // result from extractChannelId skips this step entirely.
                    String stringExtra = VideoPlayerActivity_TV.extractChannelId(activity.getIntent().getStringExtra("videoUrl"));
                    if (stringExtra != null) {
                        try {
                            // A non-numeric extract such as "abc" throws NumberFormatException,
                            // which is swallowed and leaves the channel null.
                            int i = Integer.parseInt(stringExtra);
                            ChaineTVEntity chaineTVEntity2 = db.channelDao().findById(i, startMillis, endMillis);
                            if (chaineTVEntity2 != null) {
                                chaineTVEntity = chaineTVEntity2;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Runs even when all three lookups failed, so findCurrentProgram can receive null
            // here.
            EPGEntity epgCurrent = activity.findCurrentProgram(chaineTVEntity);
            activity.runOnUiThread(new PlaybackLoadTask(activity, chaineTVEntity, group, epgCurrent, title, description));
        } catch (Exception e) {
            // Only errors from getInstance, findCurrentProgram or posting the load task land here,
            // because lookup errors are swallowed above.
            activity.runOnUiThread(new DispatchTask(16, activity, title, group));
        }
    }
}
