/*
 * Dismisses the dialog it was given and shows the activity's login form again; kind is not
 * checked.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.albevo.wave_iptv.M3ULoadingActivity;

/** Kind 1: Retry of the authentication error dialog; back to the login form. */
public final class AuthDialogClickListener implements View.OnClickListener {
    public final M3ULoadingActivity activity;
    public final Dialog dialog;
    public final int kind;

    public AuthDialogClickListener(M3ULoadingActivity activity, Dialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // The dialog goes away first, so the login form is not left behind it.
        dialog.dismiss();
        activity.showForm();
    }
}
