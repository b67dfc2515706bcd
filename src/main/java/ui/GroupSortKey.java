package ui;

import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.function.ToIntFunction;

/** Sort key of a group: its display order. */
public final class GroupSortKey implements ToIntFunction<GroupEntity> {
    public final int kind;

    public GroupSortKey(int kind) {
        this.kind = kind;
    }

    @Override
    public int applyAsInt(GroupEntity group) {
        return group.getOrder();
    }
}
