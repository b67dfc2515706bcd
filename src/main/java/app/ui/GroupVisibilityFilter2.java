/*
 * Decides whether a group is shown: a null group never is, an entry for its id in the override map
 * wins, and otherwise the group's own flag applies.
 */
package app.ui;

import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.Map;
import java.util.function.Predicate;

public final class GroupVisibilityFilter2 implements Predicate {
    public final Map visibilityOverrides;

    public GroupVisibilityFilter2(Map map) {
        this.visibilityOverrides = map;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        GroupEntity groupEntity = (GroupEntity) obj;
        boolean visible = false;
        if (groupEntity != null) {
            Map map = this.visibilityOverrides;
            Long id = groupEntity.getId();
            // For example, a map {5: false} hides group 5 even when its own flag is true.
            Boolean bool = (Boolean) map.get(id);
            if (bool != null) {
                visible = bool.booleanValue();
            } else {
                visible = groupEntity.isVisible();
            }
        }
        return visible;
    }
}
