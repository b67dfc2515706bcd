/*
 * Dialog show listener that sets up focus once a dialog is on screen. Kind 0 makes the target view
 * focusable and posts a TrialFocusRunnable with the two buttons. Any other kind stretches the
 * AlertDialog window and gives it a transparent background, makes the RecyclerView focusable, and
 * posts a DeferredTaskRunnable carrying the FocusFirstItemState.
 */
package app.customgroups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.DeferredTaskRunnable;
import app.ui.FocusFirstItemState;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final KeyEvent.Callback target;
    public final View anchor;
    public final Object data;

    public DialogShowListener(KeyEvent.Callback target, View anchor, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.anchor = anchor;
        this.data = data;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        Object focusFirstItemState = this.data;
        View adapter = this.anchor;
        KeyEvent.Callback dialog2 = this.target;
        switch (kind) {
            case 0 -> {
                int iFocusFirstItem = PremiumTrialPresentationActivity.defaultFlags;
                View view = (View) dialog2;
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                // Posting runs the runnable from the view's message queue after this callback
                // returns, once the dialog's views are attached.
                view.post(new TrialFocusRunnable((Button) adapter, (Button) focusFirstItemState, 0));
            }
            default -> {
                Dialog dialog3 = (AlertDialog) dialog2;
                RecyclerView recyclerView = (RecyclerView) adapter;
                FocusFirstItemState focusFirstItemState2 = (FocusFirstItemState) focusFirstItemState;
                try {
                    if (dialog3.getWindow() != null) {
                        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the dialog
                        // spans the screen width and only as tall as its content.
                        dialog3.getWindow().setLayout(-1, -2);
                        dialog3.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    // 262144 is FOCUS_AFTER_DESCENDANTS, so the list takes focus itself only when
                    // none of its children wants it.
                    recyclerView.setDescendantFocusability(262144);
                    recyclerView.setFocusable(true);
                    recyclerView.setFocusableInTouchMode(true);
                    // Any exception during this setup is swallowed, and the dialog stays shown
                    // without the remaining steps.
                    recyclerView.post(new DeferredTaskRunnable(focusFirstItemState2, recyclerView, 28));
                } catch (Exception unused) {
                }
            }
        }
    }
}
