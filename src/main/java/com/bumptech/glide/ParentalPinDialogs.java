package com.bumptech.glide;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.oscar.flix.R;

import app.data.GroupCacheStore;
import app.feedback.ViewTaskExecutor;
import app.ui.PinDialogState;
import app.ui.ProfileTask;

/**
 * Static helpers of the app's parental PIN dialogs (the minifier put them in this package; they
 * are not Glide's).
 */
public final class ParentalPinDialogs {
    private ParentalPinDialogs() {
    }

    /** Clears a PIN field, so a typed PIN does not stay in a closed dialog. */
    public static void clearPin(EditText field) {
        if (field != null) {
            field.setText("");
        }
    }

    /**
     * Asks for the user's parental PIN. The right PIN closes the dialog and runs onSuccess; a wrong
     * one is refused (the field shows the error and the failed attempt is counted); cancelling runs
     * onCancel (a Runnable, or a dialog click listener handed the cancelled dialog). holder is the
     * GroupVisibilityHolder the dialog was opened from, or null.
     */
    public static void askForPin(Activity activity, long userId, String title, String message, String buttonText,
                                 Runnable onSuccess, Object onCancel, Object holder) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(R.string.dialog_pin_hint);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(buttonText, null)
                .setNegativeButton(R.string.text_annuler, (d, which) -> d.cancel())
                .create();
        dialog.setOnCancelListener(d -> {
            clearPin(input);
            if (onCancel instanceof DialogInterface.OnClickListener) {
                ((DialogInterface.OnClickListener) onCancel).onClick(d, DialogInterface.BUTTON_NEGATIVE);
            } else if (onCancel != null) {
                ((Runnable) onCancel).run();
            }
        });
        GroupCacheStore store = GroupCacheStore.getInstance(activity);
        RemoteFocus.prepareDialog(dialog, shown -> {
            Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            PinDialogState state = new PinDialogState(0);
            state.activity = activity;
            state.pinInput = input;
            state.dialog = dialog;
            state.confirmButton = confirm;
            state.executor = new ViewTaskExecutor(onSuccess);
            state.holder = holder;
            confirm.setOnClickListener(v -> {
                String pin = input.getText().toString().trim();
                if (pin.isEmpty()) {
                    input.setError(activity.getString(R.string.error_pin_incorrect));
                    return;
                }
                // ProfileTask kind 2 checks it and answers on the main thread (DeferredTaskRunnable 14).
                confirm.setEnabled(false);
                store.executor.execute(new ProfileTask(store, userId, pin, state, 2));
            });
        });
        dialog.show();
        input.requestFocus();
    }
}
