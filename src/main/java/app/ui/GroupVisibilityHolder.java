package app.ui;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

/**
 * The group visibility list a parental PIN dialog was opened from: when no PIN exists yet, the
 * dialog hands over to the list's PIN creation.
 */
public final class GroupVisibilityHolder {
    public final GroupVisibilityListFragment fragment;

    public GroupVisibilityHolder(GroupVisibilityListFragment fragment) {
        this.fragment = fragment;
    }
}
