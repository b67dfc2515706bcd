/*
 * Supplies DiffUtil comparisons for several list types, with kind, fixed at construction, choosing
 * which one. Kind 0 handles ListItem rows, 1 ChaineTVEntity, 2 LocalDate, 3 CountProvider items, 4
 * GroupEntity, 5 EPGEntity, and any other value ItemKey. DiffUtil calls areItemsTheSame to pair
 * old and new entries by identity. For matched pairs it then calls areContentsTheSame to decide
 * whether a rebind is needed, and calls getChangePayload when contents differ. Each method casts
 * both arguments to the type for its kind, so a list holding other types fails with
 * ClassCastException.
 */
package app.ui;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.time.LocalDate;
import java.util.Objects;

public final class ItemDiffCallback extends androidx.recyclerview.widget.DiffUtil.ItemCallback<Object> {
    public final int kind;

    public ItemDiffCallback(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final boolean areContentsTheSame(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                ListItem listItem = (ListItem) obj;
                ListItem listItem2 = (ListItem) obj2;
                // A header matches any other header, since headers carry nothing compared here.
                if (listItem instanceof HeaderItem) {
                    return listItem2 instanceof HeaderItem;
                }
                if (listItem instanceof ChannelRow && listItem2 instanceof ChannelRow) {
                    ChannelRow channelRow = (ChannelRow) listItem;
                    ChannelRow channelRow2 = (ChannelRow) listItem2;
                    ChannelHistoryItem channelHistoryItem = channelRow.historyItem;
                    // Channel rows compare only by history title, start and end, so progress is
                    // not part of this check. A row with no history item never counts as
                    // unchanged.
                    if (channelHistoryItem != null) {
                        ChannelHistoryItem channelHistoryItem2 = channelRow2.historyItem;
                        return channelHistoryItem2 != null && Objects.equals(channelHistoryItem.title, channelHistoryItem2.title) && channelHistoryItem.startTime == channelHistoryItem2.startTime && channelHistoryItem.endTime == channelHistoryItem2.endTime;
                    }
                }
                return false;
            case 1:
                ChaineTVEntity chaineTVEntity = (ChaineTVEntity) obj;
                ChaineTVEntity chaineTVEntity2 = (ChaineTVEntity) obj2;
                String displayName = chaineTVEntity.getDisplayName();
                String displayName2 = chaineTVEntity2.getDisplayName();
                // Null-safe equality on display name and stream URL, where two null values count
                // as equal.
                return (displayName != null ? displayName.equals(displayName2) : displayName2 == null) && (chaineTVEntity.streamUrl != null ? chaineTVEntity.streamUrl.equals(chaineTVEntity2.streamUrl) : chaineTVEntity2.streamUrl == null);
            case 2:
                // A date is both its own identity and its own content, so both checks use equals.
                return ((LocalDate) obj).equals((LocalDate) obj2);
            case 3:
                CountProvider countProvider = (CountProvider) obj;
                CountProvider countProvider2 = (CountProvider) obj2;
                if (countProvider instanceof EmptyItem) {
                    return countProvider2 instanceof EmptyItem;
                }
                if (countProvider instanceof ChannelItem && countProvider2 instanceof ChannelItem) {
                    ChannelItem channelItem = (ChannelItem) countProvider;
                    ChannelItem channelItem2 = (ChannelItem) countProvider2;
                    // ChannelItem contents defer to the entry's own equals.
                    return channelItem.entry.equals(channelItem2.entry);
                }
                return false;
            case 4:
                GroupEntity groupEntity = (GroupEntity) obj;
                GroupEntity groupEntity2 = (GroupEntity) obj2;
                // A group's label is its custom name when set and its original name otherwise.
                // Order and visibility must also match.
                String customName = groupEntity.getCustomName() != null ? groupEntity.getCustomName() : groupEntity.getOriginalName();
                String customName2 = groupEntity2.getCustomName() != null ? groupEntity2.getCustomName() : groupEntity2.getOriginalName();
                return customName.equals(customName2) && groupEntity.getOrder() == groupEntity2.getOrder() && groupEntity.isVisible() == groupEntity2.isVisible();
            case 5:
                EPGEntity ePGEntity = (EPGEntity) obj;
                EPGEntity ePGEntity2 = (EPGEntity) obj2;
                // Title, start and stop must each be equal, or null on both sides.
                boolean z = ePGEntity.title != null ? ePGEntity.title.equals(ePGEntity2.title) : ePGEntity2.title == null;
                boolean z2 = ePGEntity.startTime != null ? ePGEntity.startTime.equals(ePGEntity2.startTime) : ePGEntity2.startTime == null;
                boolean z3 = ePGEntity.stopTime != null ? ePGEntity.stopTime.equals(ePGEntity2.stopTime) : ePGEntity2.stopTime == null;
                return z && z2 && z3;
            default:
                // Other kinds compare whole ItemKey objects for contents, but only their key for
                // identity.
                return ((ItemKey) obj).equals((ItemKey) obj2);
        }
    }

    @Override
    public final boolean areItemsTheSame(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                ListItem listItem = (ListItem) obj;
                ListItem listItem2 = (ListItem) obj2;
                // Differing itemId values rule out a match before any type check.
                if (listItem.itemId() != listItem2.itemId()) {
                    return false;
                }
                if (listItem instanceof HeaderItem) {
                    return listItem2 instanceof HeaderItem;
                }
                if (listItem instanceof ChannelRow && listItem2 instanceof ChannelRow) {
                    ChannelRow channelRow = (ChannelRow) listItem;
                    ChannelRow channelRow2 = (ChannelRow) listItem2;
                    ChannelHistoryItem channelHistoryItem = channelRow.historyItem;
                    if (channelHistoryItem != null) {
                        ChannelHistoryItem channelHistoryItem2 = channelRow2.historyItem;
                        if (channelHistoryItem2 != null) {
                            ChaineTVEntity chaineTVEntity = channelHistoryItem.channel;
                            // Rows are the same item when both history items point at channels
                            // with equal channelId. For example, ids 12 and 12 match even if the
                            // titles differ, and areContentsTheSame then decides whether to
                            // rebind.
                            if (chaineTVEntity != null && channelHistoryItem2.channel != null) {
                                return chaineTVEntity.channelId == channelHistoryItem2.channel.channelId;
                            }
                        }
                    }
                }
                return false;
            case 1:
                return ((ChaineTVEntity) obj).channelId == ((ChaineTVEntity) obj2).channelId;
            case 2:
                return ((LocalDate) obj).equals((LocalDate) obj2);
            case 3:
                CountProvider countProvider = (CountProvider) obj;
                CountProvider countProvider2 = (CountProvider) obj2;
                // count() plays the role itemId plays in kind 0: unequal values end the check at
                // once.
                if (countProvider.count() != countProvider2.count()) {
                    return false;
                }
                if (countProvider instanceof EmptyItem) {
                    return countProvider2 instanceof EmptyItem;
                }
                if (countProvider instanceof ChannelItem && countProvider2 instanceof ChannelItem) {
                    ChannelItem channelItem = (ChannelItem) countProvider;
                    ChannelItem channelItem2 = (ChannelItem) countProvider2;
                    ChannelEntry2 channelEntry2 = channelItem.entry;
                    ChannelEntry2 channelEntry22 = channelItem2.entry;
                    ChaineTVEntity chaineTVEntity = channelEntry2.channel;
                    // A null channel on either entry makes the pair distinct.
                    if (chaineTVEntity != null && channelEntry22.channel != null) {
                        return chaineTVEntity.channelId == channelEntry22.channel.channelId;
                    }
                }
                return false;
            case 4:
                // Groups and EPG entries are matched on their numeric ids alone.
                return ((GroupEntity) obj).getId() == ((GroupEntity) obj2).getId();
            case 5:
                return ((EPGEntity) obj).id == ((EPGEntity) obj2).id;
            default:
                ItemKey itemKey = (ItemKey) obj;
                ItemKey itemKey2 = (ItemKey) obj2;
                return itemKey.key.equals(itemKey2.key);
        }
    }

    @Override
    public Object getChangePayload(Object obj, Object obj2) {
        switch (this.kind) {
            // Returns the progress payload when two ChannelItem entries share channelId, title,
            // start and end but differ in progress, for example the same programme at progress 40
            // and then 55.
            case 3:
                CountProvider countProvider = (CountProvider) obj;
                CountProvider countProvider2 = (CountProvider) obj2;
                if (countProvider instanceof ChannelItem && countProvider2 instanceof ChannelItem) {
                    ChannelItem channelItem = (ChannelItem) countProvider;
                    ChannelItem channelItem2 = (ChannelItem) countProvider2;
                    ChannelEntry2 channelEntry2 = channelItem.entry;
                    ChannelEntry2 channelEntry22 = channelItem2.entry;
                    if (channelEntry2.channel.channelId == channelEntry22.channel.channelId && Objects.equals(channelEntry2.title, channelEntry22.title) && channelEntry2.startTime == channelEntry22.startTime && channelEntry2.endTime == channelEntry22.endTime && channelEntry2.progress != channelEntry22.progress) {
                        return "PAYLOAD_PROGRESS_UPDATE";
                    }
                }
                return null;
            // Applies the same rule to ChannelRow history items, but without comparing channel
            // ids.
            case 0:
                ListItem listItem = (ListItem) obj;
                ListItem listItem2 = (ListItem) obj2;
                if (listItem instanceof ChannelRow && listItem2 instanceof ChannelRow) {
                    ChannelRow channelRow = (ChannelRow) listItem;
                    ChannelRow channelRow2 = (ChannelRow) listItem2;
                    ChannelHistoryItem channelHistoryItem = channelRow.historyItem;
                    if (channelHistoryItem != null) {
                        ChannelHistoryItem channelHistoryItem2 = channelRow2.historyItem;
                        if (channelHistoryItem2 != null && Objects.equals(channelHistoryItem.title, channelHistoryItem2.title) && channelHistoryItem.startTime == channelHistoryItem2.startTime && channelHistoryItem.endTime == channelHistoryItem2.endTime && channelHistoryItem.progress != channelHistoryItem2.progress) {
                            return "PAYLOAD_PROGRESS_UPDATE";
                        }
                    }
                }
                return null;
            default:
                // Other kinds fall back to the base class payload.
                return super.getChangePayload(obj, obj2);
        }
    }
}
