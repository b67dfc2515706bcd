package app.ui;

import android.content.DialogInterface;

/** A dialog cancelled by Back just closes. */
public final class EmptyCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
