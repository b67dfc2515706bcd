/*
 * Click handling for the positive button of the "create parental PIN" dialog, fitted when the
 * dialog is shown. The PIN is checked on the main thread; the save then runs on GroupCacheStore's
 * executor through ProfileTask, for the user of the current session.
 */
package ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.oscar.flix.R;

import app.data.GroupCacheStore;
import app.session.SessionManager2;
import app.ui.ProfileTask;

/**
 * Confirm button of the "create parental PIN" dialog (mode 1). The PIN must be 4 to 8 digits and
 * typed twice alike; it is then saved (hashed) for the active profile through ProfileTask kind 3,
 * the dialog closes and onCreated runs.
 */
public final class PinCreationListener implements DialogInterface.OnShowListener {
    public final EditText pin;
    public final EditText confirmPin;
    public final FragmentActivity activity;
    public final Runnable onCreated;
    public final int mode;

    public PinCreationListener(EditText pin, EditText confirmPin, FragmentActivity activity, Runnable onCreated, int mode) {
        this.pin = pin;
        this.confirmPin = confirmPin;
        this.activity = activity;
        this.onCreated = onCreated;
        this.mode = mode;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button's listener is replaced here so that a bad input does not close the dialog;
        // the dialog is passed on to the save task instead.
        confirm.setOnClickListener(v -> {
            String first = pin.getText().toString().trim();
            String second = confirmPin.getText().toString().trim();
            // Trimmed input must be 4 to 8 ASCII digits: "1234" and "12345678" pass, while "123",
            // "123456789" and "12a4" fail.
            if (!first.matches("\\d{4,8}")) {
                pin.setError(activity.getString(R.string.error_pin_format));
                pin.requestFocus();
                return;
            }
            // The format is checked before the match, so a mismatch error appears only once the
            // first PIN is valid.
            if (!first.equals(second)) {
                confirmPin.setError(activity.getString(R.string.error_pin_mismatch));
                confirmPin.requestFocus();
                return;
            }
            // The user id is read when the button is clicked, not when the dialog opens.
            long userId = SessionManager2.getInstance(activity).getUserId();
            GroupCacheStore store = GroupCacheStore.getInstance(activity);
            // The save runs off the main thread on the store's executor.
            store.executor.execute(new ProfileTask(store, first,
                    new androidx.fragment.app.g_2(0, activity, dialog, onCreated, null), userId));
        });
    }
}
