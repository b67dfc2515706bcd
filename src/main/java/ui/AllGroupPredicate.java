/*
 * A null group never matches; any other group is judged only by FilmsActivity.isAllGroup applied
 * to its id.
 */
package ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.function.Predicate;

/** True for the virtual "all" group. */
public final class AllGroupPredicate implements Predicate<GroupEntity> {
    public final int kind;

    public AllGroupPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(GroupEntity group) {
        return group != null && FilmsActivity.isAllGroup(group.getId());
    }
}
