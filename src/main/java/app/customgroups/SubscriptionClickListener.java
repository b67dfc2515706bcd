package app.customgroups;

import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;
import com.albevo.wave_iptv.viewmodels.SubscriptionViewModel;

import dialogs.AlertDialogBuilder;
import dialogs.AlertParams;
import dialogs.AppDialog;

/**
 * Kind 0 redeems the entered code, kind 1 asks to confirm revoking the current device, and any
 * other kind toggles and then dismisses the redeem input.
 */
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
                // Without a view model or a current device, the click does nothing.
                if (subscriptionViewModel != null && subscriptionActivity.currentDevice != null) {
                    // Only a value equal to TRUE blocks a second confirmation; null or false lets
                    // it open.
                    if (!Boolean.TRUE.equals(((androidx.lifecycle.e0_2) subscriptionViewModel.repository.revokeInProgress).d())) {
                        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(subscriptionActivity, R.style.AlertDialogTheme);
                        alertDialogBuilder.setTitleRes(R.string.fire_revoke_device_confirm_title);
                        AlertParams alertParams = alertDialogBuilder.params;
                        alertParams.message = alertParams.context.getText(R.string.fire_revoke_device_confirm_message);
                        // The positive button runs the revoke; the negative one has no listener
                        // and only closes.
                        AppDialog appDialogK = alertDialogBuilder.setPositiveButton(R.string.fire_revoke_device_confirm_positive, new DelayedRunnableHolder(subscriptionActivity, 1)).setNegativeButton(R.string.fire_revoke_device_confirm_negative, null).create();
                        // Set before show() so it runs for this showing.
                        appDialogK.setOnShowListener(new RevokeDialogShowListener(subscriptionActivity, appDialogK));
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
