package com.bumptech.glide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Static helpers that make the app's buttons and dialogs usable with the remote (the minifier put
 * them in this package; they are not Glide's).
 */
public final class RemoteFocus {
    private RemoteFocus() {
    }

    /** Makes a button reachable with the remote: focusable, also in touch mode. */
    public static void makeFocusable(View button) {
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
    }

    /**
     * Prepares the dialog's buttons for the remote once it is shown, then runs the caller's own
     * show listener (which may replace a button's click handling).
     */
    public static void prepareDialog(Dialog dialog, DialogInterface.OnShowListener listener) {
        dialog.setOnShowListener(shown -> {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = null;
                if (shown instanceof androidx.appcompat.app.AlertDialog) {
                    button = ((androidx.appcompat.app.AlertDialog) shown).getButton(which);
                } else if (shown instanceof android.app.AlertDialog) {
                    button = ((android.app.AlertDialog) shown).getButton(which);
                }
                if (button != null) {
                    makeFocusable(button);
                }
            }
            if (listener != null) {
                listener.onShow(shown);
            }
        });
    }
}
