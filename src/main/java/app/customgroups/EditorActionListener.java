/*
 * Editor-action listener for text fields in three activities, chosen by kind. Kind 0 submits a
 * redeem code on SubscriptionActivity, kind 1 closes input on AddEditProfileActivity, and any
 * other value hides the keyboard on EditPlaylistActivity. The stored BaseActivity is cast to the
 * class for its kind, so a mismatched pair throws ClassCastException on the first action. Every
 * branch returns false, so the platform's own handling of the action still runs.
 */
package app.customgroups;

import android.view.KeyEvent;
import android.widget.TextView;

import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.EditPlaylistActivity;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final BaseActivity activity;

    public EditorActionListener(BaseActivity baseActivity, int i) {
        this.kind = i;
        this.activity = baseActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        BaseActivity baseActivity = this.activity;
        switch (kind) {
            case 0:
                int i2 = SubscriptionActivity.INITIAL_STATE;
                SubscriptionActivity subscriptionActivity = (SubscriptionActivity) baseActivity;
                subscriptionActivity.getClass();
                // Action IDs 6 and 2 are IME_ACTION_DONE and IME_ACTION_GO. A hardware Enter
                // key-down (code 66) also submits; keyEvent is null-checked because plain keyboard
                // actions arrive without an event.
                if (i == 6 || i == 2) {
                    subscriptionActivity.redeemCode();
                } else if (keyEvent != null && keyEvent.getAction() == 0 && keyEvent.getKeyCode() == 66) {
                    subscriptionActivity.redeemCode();
                }
                return false;
            case 1:
                int i3 = AddEditProfileActivity.DEFAULT_MODE;
                AddEditProfileActivity addEditProfileActivity = (AddEditProfileActivity) baseActivity;
                addEditProfileActivity.getClass();
                // 5 is IME_ACTION_NEXT, accepted here along with Done and Go.
                if (i == 6 || i == 2 || i == 5) {
                    addEditProfileActivity.dismissInput();
                }
                return false;
            default:
                int i4 = EditPlaylistActivity.NO_PLAYLIST;
                EditPlaylistActivity editPlaylistActivity = (EditPlaylistActivity) baseActivity;
                editPlaylistActivity.getClass();
                if (i == 6 || i == 2 || i == 5) {
                    editPlaylistActivity.hideKeyboard(textView, true);
                }
                return false;
        }
    }
}
