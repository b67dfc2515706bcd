package androidx.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.albevo.wave_iptv.DirectUrlFragment;
import com.albevo.wave_iptv.EditPlaylistActivity;

/**
 * App runnable the minifier put in this package (not part of androidx.activity): one class for
 * several screens, kind choosing the job. Kind 20: the channel visibility screen loads its group
 * tabs. Kind 21: DirectUrlFragment's URL field takes focus and
 * the keyboard. Kind 23: EditPlaylistActivity's name field takes focus, cursor at the end.
 */
public final class m_2 implements Runnable {
    public final Object target;
    public final int kind;

    public m_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 20: {
                // Channel visibility: loads the playlist's channel groups (favourites first) as
                // tabs, then shows the first one.
                com.albevo.wave_iptv.ChannelVisibilityManagementFragment fragment =
                        (com.albevo.wave_iptv.ChannelVisibilityManagementFragment) target;
                java.util.ArrayList<com.albevo.wave_iptv.entity.GroupEntity> loaded = new java.util.ArrayList<>();
                com.albevo.wave_iptv.entity.GroupEntity favorites = new com.albevo.wave_iptv.entity.GroupEntity();
                favorites.id = -999L;
                favorites.originalName = fragment.getString(com.oscar.flix.R.string.group_type_favorites);
                loaded.add(favorites);
                loaded.addAll(fragment.groupDao.listByPlaylistType(fragment.playlistId, "LIVE"));
                if (!fragment.isAdded() || fragment.getActivity() == null) {
                    break;
                }
                fragment.getActivity().runOnUiThread(() -> {
                    fragment.groups.clear();
                    fragment.groups.addAll(loaded);
                    fragment.tabsAdapter.notifyDataSetChanged();
                    fragment.selectTab(0, true);
                });
                break;
            }
            case 21: {
                DirectUrlFragment fragment = (DirectUrlFragment) target;
                EditText field = fragment.urlEditText;
                if (field != null && fragment.isAdded() && field.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                break;
            }
            case 23: {
                EditPlaylistActivity activity = (EditPlaylistActivity) target;
                if (activity.nameInput != null && activity.nameInput.requestFocus()) {
                    activity.nameInput.setSelection(activity.nameInput.length());
                }
                break;
            }
            default:
                break;
        }
    }
}
