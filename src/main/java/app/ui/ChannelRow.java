package app.ui;

/** A channel of the channel history list, with the programme airing on it. */
public final class ChannelRow extends ListItem {
    public final ChannelHistoryItem item;
    /** The diff callback's name for {@link #item}. */
    public final ChannelHistoryItem historyItem;

    public ChannelRow(ChannelHistoryItem item) {
        this.item = item;
        this.historyItem = item;
    }

    @Override
    public long itemId() {
        return item != null && item.channel != null ? item.channel.channelId : -1L;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
