package androidx.leanback.widget;

import androidx.recyclerview.widget.DiffUtil;

import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.List;

/** Differences between two group lists of the films drawer: same id, then same name and order. */
public final class d0 extends DiffUtil.Callback {
    public final List oldGroups;
    public final List newGroups;

    /** 0: group lists of the films drawer; 1: rows of the custom-group content grid. */
    public final int kind;

    public d0(List oldGroups, List newGroups) {
        this.oldGroups = oldGroups;
        this.newGroups = newGroups;
        this.kind = 0;
    }

    /** Kind 1: the content grid's current rows against the new ones (same type and id, then same row). */
    public d0(app.ui.adapter.MixedItemAdapter adapter, List newRows, int kind) {
        this.oldGroups = adapter.getItems();
        this.newGroups = newRows;
        this.kind = kind;
    }

    @Override
    public int getOldListSize() {
        return oldGroups != null ? oldGroups.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newGroups != null ? newGroups.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        if (kind == 1) {
            app.ui.adapter.ChannelRow a = (app.ui.adapter.ChannelRow) oldGroups.get(oldPosition);
            app.ui.adapter.ChannelRow b = (app.ui.adapter.ChannelRow) newGroups.get(newPosition);
            return a.getId() == b.getId() && a.getType().equals(b.getType());
        }
        return ((GroupEntity) oldGroups.get(oldPosition)).getId() == ((GroupEntity) newGroups.get(newPosition)).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        if (kind == 1) return oldGroups.get(oldPosition).equals(newGroups.get(newPosition));
        GroupEntity a = (GroupEntity) oldGroups.get(oldPosition);
        GroupEntity b = (GroupEntity) newGroups.get(newPosition);
        String nameA = a.getCustomName() != null ? a.getCustomName() : a.getOriginalName();
        String nameB = b.getCustomName() != null ? b.getCustomName() : b.getOriginalName();
        return java.util.Objects.equals(nameA, nameB) && a.getOrder() == b.getOrder();
    }
}
