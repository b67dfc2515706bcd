/*
 * Reacts to live data changes for the trial screen, and its kind decides how the value is read.
 * Kind 0 treats the value as the activation flag: true shows a success toast and closes the
 * activity, false is ignored. Any other kind treats the value as an error message and toasts it
 * when it is non-empty.
 */
package app.customgroups;

import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

public final class TrialResultObserver implements androidx.lifecycle.Observer<Object> {
    // 0 observes the activation result, anything else the error message.
    public final int kind;
    public final PremiumTrialPresentationActivity activity;

    public TrialResultObserver(PremiumTrialPresentationActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                // The value must be a Boolean here; a value of any other type fails the cast.
                Boolean bool = (Boolean) obj;
                PremiumTrialPresentationActivity premiumTrialPresentationActivity = this.activity;
                int i = PremiumTrialPresentationActivity.defaultFlags;
                premiumTrialPresentationActivity.getClass();
                if (bool.booleanValue()) {
                    Toast.makeText(premiumTrialPresentationActivity, premiumTrialPresentationActivity.getString(R.string.trial_activation_success), 1).show();
                    premiumTrialPresentationActivity.finish();
                    break;
                }
                break;
            default:
                String str = (String) obj;
                PremiumTrialPresentationActivity premiumTrialPresentationActivity2 = this.activity;
                int i2 = PremiumTrialPresentationActivity.defaultFlags;
                premiumTrialPresentationActivity2.getClass();
                // Null and empty strings are skipped, so clearing the error value shows nothing.
                if (str != null && !str.isEmpty()) {
                    Toast.makeText(premiumTrialPresentationActivity2, str, 1).show();
                    break;
                }
                break;
        }
    }
}
