package app.ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Keeps the groups the user has not hidden (a group without a visibility row is shown), and the
 * virtual "all" group only while that option is on.
 */
public final class GroupVisibilityFilter implements Predicate<GroupEntity> {
    public final Map visibility;
    public final boolean allGroupEnabled;

    public GroupVisibilityFilter(Map visibility, boolean allGroupEnabled) {
        this.visibility = visibility;
        this.allGroupEnabled = allGroupEnabled;
    }

    @Override
    public boolean test(GroupEntity group) {
        if (group == null) return false;
        if (FilmsActivity.isAllGroup(group.getId())) return allGroupEnabled;
        Object shown = visibility != null ? visibility.get(group.getId()) : null;
        return !Boolean.FALSE.equals(shown);
    }
}
