/*
 * Click handler for the subscription screen's buttons, chosen by kind. Kind 0 submits the redeem
 * code, kind 1 asks for confirmation before revoking the linked device, and any other value
 * toggles and then dismisses the redeem input. The confirmation's positive button gets a
 * MultiActionClickListener and its show listener a DialogShowListener3, both bound to the same
 * activity. The negative button has a null listener, so it only closes the dialog.
 */
package app.customgroups;

import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;
import com.albevo.wave_iptv.viewmodels.SubscriptionViewModel;

import androidx.appcompat.app.AlertDialog;

public final class SubscriptionClickListener implements View.OnClickListener {
    public final int kind;
    public final SubscriptionActivity activity;

    public SubscriptionClickListener(SubscriptionActivity subscriptionActivity, int i) {
        this.kind = i;
        this.activity = subscriptionActivity;
    }

    @Override
    public final void onClick(View view) {
        SubscriptionActivity subscriptionActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = SubscriptionActivity.INITIAL_STATE;
                subscriptionActivity.redeemCode();
                return;
            case 1:
                SubscriptionViewModel subscriptionViewModel = subscriptionActivity.viewModel;
                // No dialog appears while the view model is missing, the device is not linked, or
                // a revoke is already running. Boolean.TRUE.equals treats a null LiveData value as
                // not running.
                if (subscriptionViewModel != null && subscriptionActivity.deviceLinked) {
                    if (!Boolean.TRUE.equals(subscriptionViewModel.billingManager.revokeInProgress.getValue())) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(subscriptionActivity, R.style.AlertDialogTheme);
                        alertDialogBuilder.setTitle(R.string.fire_revoke_device_confirm_title);
                        alertDialogBuilder.setMessage(R.string.fire_revoke_device_confirm_message);
                        AlertDialog appDialogK = alertDialogBuilder.setPositiveButton(R.string.fire_revoke_device_confirm_positive, new MultiActionClickListener(subscriptionActivity, 1)).setNegativeButton(R.string.fire_revoke_device_confirm_negative, null).create();
                        appDialogK.setOnShowListener(new DialogShowListener3(subscriptionActivity, appDialogK));
                        appDialogK.show();
                        break;
                    } else {
                        return;
                    }
                }
                break;
            default:
                int i2 = SubscriptionActivity.INITIAL_STATE;
                subscriptionActivity.toggleRedeemInput();
                subscriptionActivity.dismissRedeemInput();
                return;
        }
    }
}
