/*
 * Runs one deferred step for a SettingsActivity, chosen by the action code: 0 starts the update
 * check, 1 restores the menu selection, 2 refreshes billing state, and any other value logs a line
 * and then restores the menu selection like 1.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.ViewModelKt;

import com.oscar.flix.R;
import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;

import app.billing.BillingManager;
import app.update.coroutines.LaunchStartUpdateLambda;

/**
 * Actions différées de {@link SettingsActivity}.
 */
public final class SettingsActionRunnable implements Runnable {

    public final int action;
    public final SettingsActivity activity;

    public SettingsActionRunnable(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        SettingsActivity activity = this.activity;
        switch (action) {
            case 0: {
                // Lance la vérification de mise à jour si le système est disponible.
                UpdateViewModel viewModel = activity.updateViewModel;
                if (viewModel != null) {
                    // The update lambda is invoked with the view model's own coroutine scope, so
                    // its work is tied to that view model's lifetime rather than to the activity.
                    new LaunchStartUpdateLambda(viewModel).invoke(ViewModelKt.getViewModelScope(viewModel));
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_update_system_unavailable),
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1:
                activity.restoreMenuSelection();
                return;
            case 2: {
                BillingManager billingManager = activity.settingsViewModel;
                // Skipped when the billing manager has not been set.
                if (billingManager != null) {
                    billingManager.refresh();
                }
                return;
            }
            default:
                Log.d("FadeMove", "Focus initial demandé après création");
                activity.restoreMenuSelection();
                return;
        }
    }
}
