package app.ui;

/**
 * One channel row of the channel visibility list: its display name, hidden flag and position, the
 * position it had when loaded, and the custom group entry that holds it in a custom-ordered group.
 */
public final class ChannelVisibilityItem {
    /** Row id of the channel (stable id of the list). */
    public long id;
    /** Provider stream id, the key of the order and custom-name writes. */
    public int channelId;
    /** Same stream id, as the custom-name delete reads it. */
    public int visibility;
    public String name;
    public boolean hidden;
    public boolean hasCustomName;
    public int position;
    public int originalPosition;
    public Long customEntryId;

    public ChannelVisibilityItem(long id, int channelId, String name, boolean hidden, boolean hasCustomName,
                                 int position, Long customEntryId) {
        this.id = id;
        this.channelId = channelId;
        this.visibility = channelId;
        this.name = name;
        this.hidden = hidden;
        this.hasCustomName = hasCustomName;
        this.position = position;
        this.originalPosition = position;
        this.customEntryId = customEntryId;
    }

    /** A copy, kept while a move is pending so it can be undone. */
    public ChannelVisibilityItem copy() {
        ChannelVisibilityItem item = new ChannelVisibilityItem(id, channelId, name, hidden, hasCustomName, position, customEntryId);
        item.originalPosition = originalPosition;
        return item;
    }
}
