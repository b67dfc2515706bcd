package androidx.leanback.widget;

import androidx.recyclerview.widget.DiffUtil;

import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.List;

/** Differences between two group lists of the films drawer: same id, then same name and order. */
public final class d0 extends DiffUtil.Callback {
    public final List oldGroups;
    public final List newGroups;

    public d0(List oldGroups, List newGroups) {
        this.oldGroups = oldGroups;
        this.newGroups = newGroups;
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
        return ((GroupEntity) oldGroups.get(oldPosition)).getId() == ((GroupEntity) newGroups.get(newPosition)).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        GroupEntity a = (GroupEntity) oldGroups.get(oldPosition);
        GroupEntity b = (GroupEntity) newGroups.get(newPosition);
        String nameA = a.getCustomName() != null ? a.getCustomName() : a.getOriginalName();
        String nameB = b.getCustomName() != null ? b.getCustomName() : b.getOriginalName();
        return java.util.Objects.equals(nameA, nameB) && a.getOrder() == b.getOrder();
    }
}
