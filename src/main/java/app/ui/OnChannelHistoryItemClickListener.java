package app.ui;

/** Told when a channel of the channel history list is chosen. */
public interface OnChannelHistoryItemClickListener {
    void onChannelHistoryItemClick(ChannelHistoryItem item);
}
