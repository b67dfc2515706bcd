package app.ui;

import android.content.DialogInterface;
import android.view.View;

/** When a dialog shows, the remote's focus goes to the given view (kind 4: the Retry button). */
public final class FocusShowListener implements DialogInterface.OnShowListener {
    public final View view;
    public final int kind;

    public FocusShowListener(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        view.requestFocus();
    }
}
