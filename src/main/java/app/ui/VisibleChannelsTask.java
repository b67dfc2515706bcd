/*
 * Gathers the channels shown in the visible rows of a channel history list and hands them to a
 * background executor. Kind 0 only posts a collecting instance onto the RecyclerView, and only
 * when the adapter has both a RecyclerView and a player. The collecting kind reads the visible
 * range from the layout manager and keeps channel rows whose channel has a tvgId, together with
 * their positions. It then starts one background task, only when the adapter's updating flag was
 * false.
 */
package app.ui;

/**
 * Collecte les chaînes visibles de la liste et lance leur traitement en arrière-plan.
 * Paramètre 'kind' : 0 = reposter la collecte sur la RecyclerView, autre = collecter
 */
public final class VisibleChannelsTask implements Runnable {

    public final int kind;
    public final ChannelHistoryAdapter adapter;

    public VisibleChannelsTask(ChannelHistoryAdapter adapter, int kind) {
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (adapter.recyclerView != null && adapter.player != null) {
                    adapter.recyclerView.post(new VisibleChannelsTask(adapter, 1));
                }
                break;
            default:
                ChannelHistoryAdapter historyAdapter = adapter;

                if (historyAdapter.recyclerView == null) return;
                androidx.recyclerview.widget.LinearLayoutManager layoutManager =
                        (androidx.recyclerview.widget.LinearLayoutManager) historyAdapter.recyclerView.getLayoutManager();
                if (layoutManager == null) return;
                androidx.recyclerview.widget.LinearLayoutManager linearLayoutManager = layoutManager;
                int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                // NO_POSITION means nothing is laid out yet, so there is nothing to collect.
                if (firstVisible == androidx.recyclerview.widget.RecyclerView.NO_POSITION
                        || lastVisible == androidx.recyclerview.widget.RecyclerView.NO_POSITION
                        || firstVisible > lastVisible) return;

                java.util.ArrayList<com.albevo.wave_iptv.ChaineTVEntity> channelsToLoad = new java.util.ArrayList<>();
                java.util.ArrayList<Integer> positions = new java.util.ArrayList<>();

                // Example: rows 3 to 7 visible, with only rows 4 and 6 being channel rows with a
                // tvgId, gives two channels and positions [4, 6], aligned index by index.
                for (int pos = firstVisible; pos <= lastVisible; pos++) {
                    // The bounds check skips any position that no longer exists in the current
                    // list.
                    if (pos >= 0 && pos < historyAdapter.getCurrentList().size()) {
                        ListItem item = (ListItem) historyAdapter.getCurrentList().get(pos);
                        if (item instanceof ChannelRow) {
                            ChannelRow channelRow = (ChannelRow) item;
                            ChannelHistoryItem historyItem = channelRow.historyItem;
                            if (historyItem != null) {
                                com.albevo.wave_iptv.ChaineTVEntity channel = historyItem.channel;
                                if (channel != null && channel.tvgId != null) {
                                    channelsToLoad.add(channel);
                                    positions.add(pos);
                                }
                            }
                        }
                    }
                }

                // compareAndSet atomically sets the flag, so while it stays true later collections
                // drop their results instead of starting a second task; an empty collection never
                // touches the flag.
                if (!channelsToLoad.isEmpty() && historyAdapter.updating.compareAndSet(false, true)) {
                    androidx.emoji2.text.l_2 task =
                            new androidx.emoji2.text.l_2(adapter, channelsToLoad, positions, 19);
                    historyAdapter.executor.execute(task);
                }
                break;
        }
    }
}
