package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/** BACK closes the dialog (on key up, so the press does not reach the screen behind). */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final Dialog dialog;
    public final int kind;

    public DialogKeyListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
        return true;
    }
}
