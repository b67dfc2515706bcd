/*
 * Dialog show listener that moves focus into the dialog once it is on screen. The mode says what
 * the target is: 0 is a TextInputEditText, 1 is the AlertDialog itself, and any other mode is a
 * Switch. A target of another type makes the cast throw.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Switch;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

public final class ShowFocusListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public ShowFocusListener(KeyEvent.Callback callback, int mode) {
        this.target = callback;
        this.mode = mode;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        KeyEvent.Callback callback = this.target;
        switch (this.mode) {
            case 0:
                ((TextInputEditText) callback).requestFocus();
                break;
            case 1:
                ListView listView = ((AlertDialog) callback).getListView();
                // getListView is null for a dialog built without a list, and then focus is left
                // unchanged.
                if (listView != null) {
                    // Let D-pad navigation reach the dialog's list items
                    listView.setItemsCanFocus(true);
                    listView.setFocusable(true);
                    listView.setFocusableInTouchMode(true);
                    listView.requestFocus();
                }
                break;
            default:
                ((Switch) callback).requestFocus();
                break;
        }
    }
}
