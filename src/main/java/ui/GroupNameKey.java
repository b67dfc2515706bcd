package ui;

import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.function.Function;

/** Name a group is shown and sorted under: its custom name, else its original name. */
public final class GroupNameKey implements Function<GroupEntity, String> {
    public final int kind;

    public GroupNameKey(int kind) {
        this.kind = kind;
    }

    @Override
    public String apply(GroupEntity group) {
        String name = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
        return name != null ? name : "";
    }
}
