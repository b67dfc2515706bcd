/*
 * DialogInterface click listener that simply closes the dialog it is attached to. The which-button
 * index is ignored, and all kind values, 0 to 4 and any other, end in the same dismiss() call. It
 * therefore fits positive, negative or neutral buttons alike.
 */
package app.customgroups;

import android.content.DialogInterface;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0 -> {
                int i2 = SubscriptionActivity.INITIAL_STATE;
                dialogInterface.dismiss();
            }
            case 1 -> dialogInterface.dismiss();
            case 2 -> {
                String[] strArr = AppIntroActivity.PERMISSIONS;
                dialogInterface.dismiss();
            }
            case 3 -> dialogInterface.dismiss();
            case 4 -> dialogInterface.dismiss();
            default -> dialogInterface.dismiss();
        }
    }
}
