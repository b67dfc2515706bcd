package ui;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

import app.session.SessionManager2;

/**
 * Observers of the group visibility list. Kind 0: the premium state (the list is reloaded when it
 * changes); kind 1: the active profile (the list is reloaded for the new user and playlist, and the
 * parental unlock is dropped).
 */
public final class ObserverCallback implements Observer<Object> {
    public final GroupVisibilityListFragment fragment;
    public final int kind;

    public ObserverCallback(GroupVisibilityListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        GroupVisibilityListFragment f = fragment;
        if (!f.isAdded()) {
            return;
        }
        if (kind == 0) {
            f.refreshGroups();
            return;
        }
        Long userId = (Long) value;
        long id = userId != null ? userId : -1L;
        SessionManager2 session = SessionManager2.getInstance(f.requireContext());
        f.lastRequestTime = id;
        f.userId = id;
        f.playlistId = session.getPlaylistId();
        f.parentalUnlocked = false;
        f.updateParentalButton();
        f.refreshGroups();
    }
}
