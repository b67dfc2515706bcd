package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.SettingsActivity;

/**
 * Keys on the global search field (kind 5): down leaves the field for the selected filter.
 * Kind 13, on the settings window: left from the first column of the page goes back to the menu.
 */
public final class KeyListener implements View.OnKeyListener {
    public final GlobalSearchActivity activity;
    public final EditText editText;
    public final int kind;
    public final SettingsActivity settingsActivity;
    public final View container;
    public final app.ui.adapter.MixedItemAdapter groupAdapter;
    public final GroupCardHolder groupHolder;

    public KeyListener(GlobalSearchActivity activity, EditText editText, int kind) {
        this.activity = activity;
        this.editText = editText;
        this.kind = kind;
        this.settingsActivity = null;
        this.container = null;
        this.groupAdapter = null;
        this.groupHolder = null;
    }

    public KeyListener(SettingsActivity settingsActivity, View container, int kind) {
        this.activity = null;
        this.editText = null;
        this.kind = kind;
        this.settingsActivity = settingsActivity;
        this.container = container;
        this.groupAdapter = null;
        this.groupHolder = null;
    }

    /** The live player whose three-column navigator a row belongs to (kinds 0 and 7), else null. */
    public com.albevo.wave_iptv.VideoPlayerActivity_TV player;

    /**
     * Kind 0: a channel row of the live player's navigator; left goes back to the groups column,
     * right to the programmes. Kind 7: a group row; right goes to the channels column.
     */
    public KeyListener(androidx.recyclerview.widget.RecyclerView.Adapter adapter, androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int kind) {
        this.activity = null;
        this.editText = null;
        this.kind = kind;
        this.settingsActivity = null;
        this.container = null;
        this.groupAdapter = null;
        this.groupHolder = null;
        this.player = adapter instanceof ChannelNavigatorAdapter ? ((ChannelNavigatorAdapter) adapter).activity
                : adapter instanceof GroupNavigatorAdapter ? ((GroupNavigatorAdapter) adapter).playerActivity : null;
    }

    /** Kind 8: a group card of the group visibility list. */
    public KeyListener(app.ui.adapter.MixedItemAdapter adapter, GroupCardHolder holder, int kind) {
        this.activity = null;
        this.editText = null;
        this.kind = kind;
        this.settingsActivity = null;
        this.container = null;
        this.groupAdapter = adapter;
        this.groupHolder = holder;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (player != null) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (kind == 7 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                player.setNavColumnFocus(1, true);
                return true;
            }
            if (kind == 0 && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                player.setNavColumnFocus(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 0 : 2, true);
                return true;
            }
            return false;
        }
        if (kind == 8) {
            // Up from the first card goes back to the list's buttons.
            com.albevo.wave_iptv.GroupVisibilityListFragment fragment = groupAdapter.fragment;
            if (fragment == null || event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_UP
                    || groupHolder.getBindingAdapterPosition() != 0) {
                return false;
            }
            View button = fragment.toggleVisibilityButton != null && fragment.toggleVisibilityButton.isEnabled()
                    ? fragment.toggleVisibilityButton : fragment.parentalAccessButton;
            return button != null && button.requestFocus();
        }
        if (kind == 13) {
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            View focused = settingsActivity.getCurrentFocus();
            // Only a focused view inside the page with nothing further left hands focus back.
            if (focused == null || container == null || !isInside(focused, container)
                    || focused.focusSearch(View.FOCUS_LEFT) != null && isInside(focused.focusSearch(View.FOCUS_LEFT), container)) {
                return false;
            }
            settingsActivity.navigationView.requestFocus();
            settingsActivity.restoreMenuSelection();
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && activity.selectedFilterButton != null) {
            activity.hideKeyboard2();
            activity.selectedFilterButton.requestFocus();
            return true;
        }
        return false;
    }

    private static boolean isInside(View view, View parent) {
        for (android.view.ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == parent) return true;
        }
        return false;
    }
}
