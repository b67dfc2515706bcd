package ui;

import android.view.View;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

/**
 * Focus changes in the group visibility list. Kind 0: the list itself took focus, so it is handed
 * to the first row; kind 1: the parental access button; kind 2: the "show/hide all" button.
 */
public final class FocusListener implements View.OnFocusChangeListener {
    public final GroupVisibilityListFragment fragment;
    public final int kind;

    public FocusListener(GroupVisibilityListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        switch (kind) {
            case 0:
                fragment.focusFirstItem();
                break;
            case 1:
                fragment.notifyFocusState(2);
                break;
            default:
                fragment.notifyFocusState(3);
                break;
        }
    }
}
