/*
 * Click listener that closes the AlertDialog it was built with. The action code is stored and
 * switched on, but every branch, the default included, calls dismiss on that same dialog and
 * returns. Which value was passed therefore never changes what a click does.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

/**
 * Ferme le dialogue associé au clic.
 */
public final class DialogDismissListener4 implements View.OnClickListener {

    public final AlertDialog dialog;
    /** Contexte d'appel ; toutes les valeurs ferment le dialogue. */
    public final int action;

    public DialogDismissListener4(AlertDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Dialog d = this.dialog;
        switch (action) {
            case 0: d.dismiss();
                return;
            case 1: {
                d.dismiss();
            }
            return;
            case 2: {
                d.dismiss();
            }
            return;
            case 3: {
                d.dismiss();
            }
            return;
            case 4: {
                d.dismiss();
            }
            return;
            default: {
                d.dismiss();
            }
            return;
        }
    }
}
