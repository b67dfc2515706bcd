/*
 * Handles clicks on the trial presentation screen in one of two modes, chosen by kind. Mode 0
 * steps the activity's view pager forward. On the last page it either starts the trial through the
 * activity's view model or, when no trial is left, shows a toast and closes the screen. Any other
 * mode builds a non-cancelable exit-confirmation dialog whose Stay and Exit buttons can be reached
 * by keyboard or remote. Activation outcomes are not shown here; they are published through the
 * view model's error, loading and trialActivated live data fields.
 */
package app.customgroups;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;
import com.albevo.wave_iptv.viewmodels.PremiumTrialViewModel;

import app.billing.BillingManager;

public final class TrialClickListener implements View.OnClickListener {
    // 0 advances or activates the trial, anything else asks for exit confirmation.
    public final int kind;
    public final PremiumTrialPresentationActivity activity;

    public TrialClickListener(PremiumTrialPresentationActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PremiumTrialPresentationActivity premiumTrialPresentationActivity = this.activity;
                // currentPage is read from the activity, not from the pager, so the two must stay
                // in step. On pages 0 and 1 a click advances, e.g. from page 1 to page 2, and a
                // click on page 2 or later starts activation.
                int currentPage = premiumTrialPresentationActivity.currentPage;
                if (currentPage < 2) {
                    premiumTrialPresentationActivity.viewPager.setCurrentItem(currentPage + 1);
                    break;
                } else {
                    // The shared BillingManager is asked first. When it reports no trial left, the
                    // screen only toasts and closes, and the view model is never touched.
                    BillingManager billingManager = BillingManager.getInstance(premiumTrialPresentationActivity);
                    if (billingManager.isTrialAvailable()) {
                        PremiumTrialViewModel viewModel = premiumTrialPresentationActivity.viewModel;
                        BillingManager billingManager2 = viewModel.billingManager;
                        androidx.lifecycle.MutableLiveData<String> errorLiveData = viewModel.errorMessage;
                        androidx.lifecycle.MutableLiveData<Boolean> loadingData = viewModel.loading;
                        // Loading is raised before the checks, and every branch below, the catch
                        // included, lowers it again.
                        loadingData.setValue(Boolean.TRUE);
                        try {
                            // This is a second check on the view model's own billing manager. A
                            // used trial gives the localized already-used message and an active
                            // premium gives a fixed message. Only when neither applies is the
                            // trial activated.
                            if (!billingManager2.isTrialAvailable()) {
                                errorLiveData.setValue(viewModel.getApplication().getString(R.string.trial_already_used_message));
                                loadingData.setValue(Boolean.FALSE);
                            } else if (billingManager2.isPremium()) {
                                errorLiveData.setValue("Vous avez déjà un accès Premium actif.");
                                loadingData.setValue(Boolean.FALSE);
                            } else {
                                billingManager2.activateTrial();
                                // Setting trialActivated to true is the success signal, and it is
                                // set only after activateTrial() returns without throwing.
                                viewModel.trialActivated.setValue(Boolean.TRUE);
                                loadingData.setValue(Boolean.FALSE);
                            }
                        } catch (Exception e) {
                            errorLiveData.setValue("Erreur lors de l'activation du test : " + e.getMessage());
                            loadingData.setValue(Boolean.FALSE);
                        }
                        break;
                    } else {
                        // Toast duration 1 is LENGTH_LONG.
                        Toast.makeText(premiumTrialPresentationActivity, premiumTrialPresentationActivity.getString(R.string.trial_already_used_message), 1).show();
                        premiumTrialPresentationActivity.finish();
                        break;
                    }
                }
            default:
                PremiumTrialPresentationActivity premiumTrialPresentationActivity2 = this.activity;
                int flags = PremiumTrialPresentationActivity.defaultFlags;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(premiumTrialPresentationActivity2);
                View dialogView = premiumTrialPresentationActivity2.getLayoutInflater().inflate(R.layout.dialog_trial_exit_confirmation, null);
                builder.setView(dialogView);
                // Not cancelable, so the back key and outside taps do not dismiss it; only the two
                // buttons close it.
                builder.setCancelable(false);
                androidx.appcompat.app.AlertDialog appDialog = builder.create();
                if (appDialog.getWindow() != null) {
                    appDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // 128 is FLAG_KEEP_SCREEN_ON, which keeps the display awake while the dialog
                    // waits for a choice.
                    appDialog.getWindow().addFlags(128);
                }
                Button btnStay = (Button) dialogView.findViewById(R.id.btnStay);
                Button btnExit = (Button) dialogView.findViewById(R.id.btnExit);
                // Stay only dismisses the dialog and leaves the trial screen open. Exit dismisses
                // it and then finishes the activity.
                View.OnClickListener dismissListener = (v) -> appDialog.dismiss();
                btnStay.setOnClickListener(dismissListener);
                View.OnClickListener exitListener = (v) -> {
                    appDialog.dismiss();
                    premiumTrialPresentationActivity2.finish();
                };
                btnExit.setOnClickListener(exitListener);
                // Only key-down events (action 0) are handled. 21 and 22 are D-pad left and right,
                // which move focus from Exit to Stay and from Stay to Exit. 23 and 66 are D-pad
                // center and Enter, which click whichever button has focus.
                View.OnKeyListener keyListener = (v, keyCode, keyEvent) -> {
                    if (keyEvent.getAction() == 0) {
                        switch (keyCode) {
                            case 21:
                                if (btnExit.hasFocus()) {
                                    btnStay.requestFocus();
                                }
                                // Left is consumed even when Stay already has focus, so focus
                                // cannot leave the pair in that direction.
                                return true;
                            case 22:
                                if (btnStay.hasFocus()) {
                                    btnExit.requestFocus();
                                    break;
                                }
                                // Right returns false, so the event still reaches default handling
                                // after focus moves.
                                break;
                            case 23:
                            case 66:
                                if (btnStay.hasFocus()) {
                                    btnStay.performClick();
                                    return true;
                                }
                                if (btnExit.hasFocus()) {
                                    btnExit.performClick();
                                    return true;
                                }
                                break;
                        }
                    }
                    // Key-up events and all other keys are left unhandled.
                    return false;
                };
                dialogView.setOnKeyListener(keyListener);
                // Once the dialog is shown, the root takes focus. After 150 ms, TrialFocusRunnable
                // mode 0 moves focus onto Stay and later checks that it held.
                appDialog.setOnShowListener((dialogInterface) -> {
                    dialogView.requestFocus();
                    dialogView.postDelayed(new TrialFocusRunnable(btnStay, btnExit, 0), 150);
                });
                appDialog.show();
                break;
        }
    }
}
