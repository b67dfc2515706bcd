package app.ui;

import android.view.View;

/**
 * A click on a row of the live player's channel history (kind 0): the listener set on the adapter
 * is told, or else the player hides the history and switches to the channel.
 */
public final class ChannelDeleteClickListener implements View.OnClickListener {
    public final ChannelHistoryAdapter adapter;
    public final ChannelHistoryItem item;
    public final int kind;

    public ChannelDeleteClickListener(ChannelHistoryAdapter adapter, ChannelHistoryItem item, int kind) {
        this.adapter = adapter;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (item == null || item.channel == null) return;
        if (adapter.itemClickListener != null) {
            adapter.itemClickListener.onChannelHistoryItemClick(item);
        } else if (adapter.player != null) {
            adapter.player.hideHistoryPanel();
            adapter.player.switchToChannel(item.channel);
        }
    }
}
