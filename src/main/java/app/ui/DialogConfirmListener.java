package app.ui;

import android.app.Dialog;
import android.view.View;

/** The OK button of a choice dialog: marks the choice confirmed, then closes the dialog. */
public final class DialogConfirmListener implements View.OnClickListener {
    public final boolean[] confirmed;
    public final Dialog dialog;
    public final int kind;

    public DialogConfirmListener(boolean[] confirmed, Dialog dialog, int kind) {
        this.confirmed = confirmed;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        confirmed[0] = true;
        dialog.dismiss();
    }
}
