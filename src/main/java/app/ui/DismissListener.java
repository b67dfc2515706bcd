/*
 * Handles dialog dismissal for several screens, with kind choosing the behaviour. The constructor
 * stores the owner, the view and the kind unchanged. onDismiss casts owner and view to the types
 * that kind expects, so a caller must pair them correctly or the cast fails at dismiss time.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;
import com.albevo.wave_iptv.GroupListFragment;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import androidx.appcompat.app.AlertDialog;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final KeyEvent.Callback view;

    public DismissListener(Object obj, KeyEvent.Callback view, int i) {
        this.kind = i;
        this.owner = obj;
        this.view = view;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Kinds 0 and 1 hide the keyboard for the given text field, and kind 0 also resets the
        // fragment's help text.
        switch (this.kind) {
            case 0:
                ChannelVisibilityListFragment channelVisibilityListFragment = (ChannelVisibilityListFragment) this.owner;
                TextInputEditText textInputEditText = (TextInputEditText) this.view;
                channelVisibilityListFragment.hideKeyboard(textInputEditText);
                channelVisibilityListFragment.resetHelpText();
                return;
            case 1:
                GroupListFragment groupListFragment = (GroupListFragment) this.owner;
                TextInputEditText textInputEditText2 = (TextInputEditText) this.view;
                groupListFragment.hideKeyboard(textInputEditText2);
                return;
            case 2:
                VideoPlayerActivity_TV videoPlayerActivity_TV = (VideoPlayerActivity_TV) this.owner;
                AlertDialog appDialog = (AlertDialog) this.view;
                // Clears the activity's reference only if it still points at this dialog, so a
                // newer dialog stored in the meantime is kept.
                if (videoPlayerActivity_TV.advancedOptionsDialog == appDialog) {
                    videoPlayerActivity_TV.advancedOptionsDialog = null;
                }
                // The changed flag is reset before diagnostics are shown, so a later dismissal
                // does not show them again.
                if (videoPlayerActivity_TV.advancedOptionsChanged) {
                    videoPlayerActivity_TV.advancedOptionsChanged = false;
                    videoPlayerActivity_TV.showDiagnostics(videoPlayerActivity_TV.restartRequired);
                    return;
                }
                return;
            default:
                // Any kind other than 0, 1 or 2 treats both stored objects as EditText fields and
                // clears each one.
                com.bumptech.glide.ParentalPinDialogs.clearPin((EditText) this.owner);
                com.bumptech.glide.ParentalPinDialogs.clearPin((EditText) this.view);
                return;
        }
    }
}
