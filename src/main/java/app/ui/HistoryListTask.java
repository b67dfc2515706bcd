package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;

/**
 * Hands the channel history read in the background to the live player's history list (UI thread).
 * Kind 0 only fills the list (preload at start); kind 1 also shows the history panel and gives its
 * first row the focus.
 */
public final class HistoryListTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final ArrayList items;
    public final int kind;

    public HistoryListTask(VideoPlayerActivity_TV activity, ArrayList items, int kind) {
        this.activity = activity;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed() || activity.historyRecyclerView == null) return;
        ChannelHistoryAdapter adapter;
        if (activity.historyRecyclerView.getAdapter() instanceof ChannelHistoryAdapter) {
            adapter = (ChannelHistoryAdapter) activity.historyRecyclerView.getAdapter();
        } else {
            adapter = new ChannelHistoryAdapter(activity);
            activity.historyRecyclerView.setAdapter(adapter);
        }
        adapter.setChannels(items != null ? items : new ArrayList());
        if (kind == 1) {
            activity.showHistoryPanel();
            activity.historyRecyclerView.post(() -> {
                if (activity.historyRecyclerView.getChildCount() > 0) {
                    activity.historyRecyclerView.getChildAt(0).requestFocus();
                }
            });
        }
    }
}
