/*
 * Gives a dialog button focus when the dialog appears, with type choosing how. Types 0 to 2 call
 * requestFocus directly and need a non-null button. Type 3 first makes the button focusable, also
 * in touch mode, so the request can take effect. Types 4 to 7 skip a null button. Any other type
 * posts a DelayedFocusRunnable to the button, so focus is requested later from its message queue.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import app.util.DelayedFocusRunnable;

public final class DialogFocusListener implements DialogInterface.OnShowListener {
	public final int type;
	public final Button button;

	public DialogFocusListener(Button button, int type) {
		this.type = type;
		this.button = button;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		Button button = this.button;
		switch (this.type) {
			case 0:
				button.requestFocus();
				break;
			case 1:
				button.requestFocus();
				break;
			case 2:
				button.requestFocus();
				break;
			case 3:
				if (button != null) {
					button.setFocusable(true);
					button.setFocusableInTouchMode(true);
					button.requestFocus();
					break;
				}
				break;
			case 4:
				if (button != null) {
					button.requestFocus();
				}
				break;
			case 5:
				if (button != null) {
					button.requestFocus();
				}
				break;
			case 6:
				if (button != null) {
					button.requestFocus();
				}
				break;
			case 7:
				if (button != null) {
					button.requestFocus();
				}
				break;
			default:
				if (button != null) {
					button.post(new DelayedFocusRunnable(button, 6));
				}
				break;
        }
    }
}
