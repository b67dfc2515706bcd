/*
 * Runnable that performs deferred UI steps on the subscription screen, chosen by kind. Kind 0
 * opens the redeem code input for typing, and kind 1 dismisses it. Any other value shows an
 * informational dialog built from two string resources, a hard-coded French list of suggestions
 * and a single button with no listener, which just closes it.
 */
package app.customgroups;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

import androidx.appcompat.app.AlertDialog;

public final class SubscriptionRunnable implements Runnable {
    public final int kind;
    public final SubscriptionActivity activity;

    public SubscriptionRunnable(SubscriptionActivity subscriptionActivity, int i) {
        this.kind = i;
        this.activity = subscriptionActivity;
    }

    @Override
    public final void run() {
        SubscriptionActivity subscriptionActivity = this.activity;
        switch (kind) {
            case 0:
                // Focus, a visible cursor and a full selection come first, so typing replaces any
                // code already in the field.
                subscriptionActivity.redeemCodeInput.requestFocus();
                subscriptionActivity.redeemCodeInput.setCursorVisible(true);
                subscriptionActivity.redeemCodeInput.selectAll();
                InputMethodManager inputMethodManager = (InputMethodManager) subscriptionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // showSoftInput returns false when it does not show the keyboard, and
                // toggleSoftInput is then used as a fallback. inputActive is set afterwards
                // whether or not a keyboard appeared.
                if (inputMethodManager != null && !inputMethodManager.showSoftInput(subscriptionActivity.redeemCodeInput, 0)) {
                    inputMethodManager.toggleSoftInput(0, 0);
                }
                subscriptionActivity.inputActive = true;
                return;
            case 1:
                int i = SubscriptionActivity.INITIAL_STATE;
                subscriptionActivity.dismissRedeemInput();
                return;
            default:
                int i2 = SubscriptionActivity.INITIAL_STATE;
                try {
                    // Any exception while building or showing the dialog is swallowed, so no
                    // dialog appears and the activity carries on.
                    new AlertDialog.Builder(subscriptionActivity).setTitle(subscriptionActivity.getString(R.string.dialog_mode_developpement)).setMessage(subscriptionActivity.getString(R.string.dialog_le_service_google_play_billing_nest_pas_disponible) + "Solutions :\n• Tester sur un appareil réel avec Google Play Store\n• Utiliser un émulateur avec Google Play (pas Google APIs)\n• Le système de paiement fonctionnera sur les appareils de production").setPositiveButton("Compris", null).setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception unused) {
                }
        }
    }
}
