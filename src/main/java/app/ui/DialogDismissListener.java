package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog dismiss callback. Kind 0 releases the latch of an {@link M3UAuthTask},
 * kind 1 runs the captured task, kind 2 does nothing, any other kind passes the
 * captured {@link EditText} to a helper.
 */
public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {

    public final int kind;

    public final Object owner;

    public DialogDismissListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Its runtime type depends on kind.
        final Object owner = this.owner;
    switch (kind) {
        case 0:
            ((M3UAuthTask) owner).latch.countDown();
            break;
        case 1:
            ((androidx.media3.exoplayer.audio.i_2) owner).run();
            break;
        case 2:
            // Nothing to do on dismiss.
            break;
        default:
            EditText prevDialogEdit = (EditText) owner;
            com.bumptech.glide.ParentalPinDialogs.clearPin(prevDialogEdit);
            break;
    }
}
}
