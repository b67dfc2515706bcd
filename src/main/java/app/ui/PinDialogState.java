package app.ui;

import android.app.Activity;

/**
 * State shared by a dialog and the work it hands off, one class for two dialogs (as the code uses
 * it):
 * <ul>
 * <li>a parental PIN entry: the activity, the PIN field, the dialog, its confirm button, the
 * executor and the group row it was opened from; ProfileTask kind 2 answers it with a
 * PinCheckResult;</li>
 * <li>a subtitle style list: mode says which of four style slots it edits (valueHolder), the
 * three other slots (value2Holder to value4Holder) and the preview text (targetView).</li>
 * </ul>
 */
public final class PinDialogState {
    public final int mode;
    public Activity activity;
    public Object pinInput;
    public Object dialog;
    public Object confirmButton;
    public Object executor;
    public Object holder;
    public Object valueHolder;
    public Object value2Holder;
    public Object value3Holder;
    public Object value4Holder;
    public Object targetView;

    public PinDialogState(int mode) {
        this.mode = mode;
    }
}
