/*
 * LiveData observer that keeps the subscription screen in step with billing and redeem state, with
 * kind choosing what it watches. Kind 0 watches a premium Boolean, kind 1 a status message String,
 * kind 2 a RedeemState, and any other value a processing Boolean. Each branch writes directly into
 * fields and views of the shared SubscriptionActivity. The premium and message branches also end a
 * pending load: they clear loading, re-enable the restore button and hide the loading bar. Redeem
 * and processing updates finish with updateButtonStates() so the buttons follow the flags just
 * set.
 */
package app.customgroups;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;


import app.billing.BillingManager;
import billing.RedeemState;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;


import errors.RedeemError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SubscriptionObserver implements Observer {
    public final int kind;
    public final SubscriptionActivity activity;

    public SubscriptionObserver(SubscriptionActivity subscriptionActivity, int i) {
        this.kind = i;
        this.activity = subscriptionActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        SubscriptionActivity subscriptionActivity = this.activity;
        int i = 0;
        switch (kind) {
            case 0:
                Boolean bool = (Boolean) obj;
                // A null value is rendered exactly like false: free badge, secondary text colour
                // and renewal date hidden.
                if (bool != null) {
                    int i2 = SubscriptionActivity.INITIAL_STATE;
                    if (bool.booleanValue()) {
                        subscriptionActivity.statusHeader.setText(subscriptionActivity.getString(R.string.ui_formule_premium));
                        subscriptionActivity.statusHeader.setTextColor(subscriptionActivity.getResources().getColor(R.color.accent_color));
                        subscriptionActivity.statusHeader.setBackgroundResource(R.drawable.badge_premium_background);
                        // The expiry comes from the billing manager's stored preferences. Lifetime
                        // buyers skip the lookup and keep j at -1, and a missing key also yields
                        // -1.
                        SharedPreferences preferences = subscriptionActivity.viewModel.billingManager.preferences;
                        boolean z = preferences.getBoolean("isLifetimePremium", false);
                        long j = -1;
                        if (!z) {
                            j = preferences.getLong("subscriptionExpiryDateMillis", -1L);
                        }
                        String expiryDate = null;
                        // Only a positive millisecond timestamp is formatted, as day/month/year in
                        // the device locale. A formatting failure is logged and leaves expiryDate
                        // null, which falls through to the lifetime check below.
                        if (j > 0) {
                            try {
                                expiryDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(j));
                            } catch (Exception e) {
                                Log.e("SubscriptionManager", "Erreur lors du formatage de la date d'expiration", e);
                            }
                        }
                        // With no date, the renewal line shows the lifetime text only when the
                        // active product ID equals the lifetime product string. Otherwise it is
                        // hidden; visibility 8 is GONE and 0 is VISIBLE.
                        if (expiryDate != null) {
                            subscriptionActivity.renewalDate.setText(subscriptionActivity.getString(R.string.ui_renouvellement_le) + " " + expiryDate);
                            subscriptionActivity.renewalDate.setVisibility(0);
                        } else {
                            if ("wave_iptv_lifetime_premium".equals(subscriptionActivity.viewModel.billingManager.activeProductId.getValue())) {
                                subscriptionActivity.renewalDate.setText(subscriptionActivity.getString(R.string.ui_abonnement_a_vie));
                                subscriptionActivity.renewalDate.setVisibility(0);
                            } else {
                                subscriptionActivity.renewalDate.setVisibility(8);
                            }
                        }
                    } else {
                        subscriptionActivity.statusHeader.setText(subscriptionActivity.getString(R.string.ui_formule_gratuite));
                        subscriptionActivity.statusHeader.setTextColor(subscriptionActivity.getResources().getColor(R.color.text_secondary));
                        subscriptionActivity.statusHeader.setBackgroundResource(R.drawable.badge_premium_background);
                        subscriptionActivity.renewalDate.setVisibility(8);
                    }
                } else {
                    subscriptionActivity.statusHeader.setText(subscriptionActivity.getString(R.string.ui_formule_gratuite));
                    subscriptionActivity.statusHeader.setTextColor(subscriptionActivity.getResources().getColor(R.color.text_secondary));
                    subscriptionActivity.statusHeader.setBackgroundResource(R.drawable.badge_premium_background);
                    subscriptionActivity.renewalDate.setVisibility(8);
                }
                // No code is passed here, only the premium value, so the last-code display follows
                // the premium state.
                subscriptionActivity.showLastRedeemCode(null, bool);
                // i stays 0 unless the value is a non-null true, so updateRedeemUi receives false
                // for both null and false.
                if (bool != null && bool.booleanValue()) {
                    i = 1;
                }
                subscriptionActivity.updateRedeemUi(i != 0);
                // Only a pending load is ended here. The flag is cleared, the restore button
                // re-enabled and the loading bar hidden, with each view null-checked first.
                if (subscriptionActivity.loading) {
                    subscriptionActivity.loading = false;
                    View view = subscriptionActivity.restoreButton;
                    if (view != null) {
                        view.setEnabled(true);
                    }
                    View view2 = subscriptionActivity.loadingBar;
                    if (view2 != null) {
                        view2.setVisibility(8);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                String str = (String) obj;
                int i3 = SubscriptionActivity.INITIAL_STATE;
                // Null or empty messages are ignored entirely: no toast is shown and loading is
                // not changed.
                if (str == null || str.isEmpty()) {
                    return;
                }
                // The "connecting to billing" status keeps the purchase state pending
                if (subscriptionActivity.loading
                        && !str.equals(subscriptionActivity.getString(R.string.status_connexion_service_facturation))) {
                    // Any other message that arrives while loading ends the pending state, as the
                    // premium branch does.
                    subscriptionActivity.loading = false;
                    View view3 = subscriptionActivity.restoreButton;
                    if (view3 != null) {
                        view3.setEnabled(true);
                    }
                    View view4 = subscriptionActivity.loadingBar;
                    if (view4 != null) {
                        view4.setVisibility(8);
                    }
                }
                // Every non-empty message is shown as a short toast (length 0 is LENGTH_SHORT),
                // even while loading continues.
                Toast.makeText(subscriptionActivity, str, 0).show();
                // When the text contains the str09d3 string, SubscriptionRunnable kind 2 runs on
                // the UI thread and opens its informational dialog.
                if (str.contains(subscriptionActivity.getString(R.string.str09d3))) {
                    subscriptionActivity.runOnUiThread(new SubscriptionRunnable(subscriptionActivity, 2));
                    return;
                }
                return;
            case 2:
                RedeemState redeemState = (RedeemState) obj;
                String strConcat = null;
                // Redeem updates are dropped until the activity has its redeem layout, and a null
                // state is ignored; in both cases updateButtonStates is skipped too.
                if (subscriptionActivity.fireRedeemLayout != null && redeemState != null) {
                    // The status is shifted down by one before the switch. Status 1 hides the
                    // status text, 2 shows the loading message, 3 the success message and 4 an
                    // error; any other value only clears loading.
                    switch (redeemState.status - 1) {
                        case 0:
                            subscriptionActivity.loading = false;
                            View view5 = subscriptionActivity.redeemStatusText;
                            if (view5 != null) {
                                view5.setVisibility(8);
                            }
                            break;
                        case 1:
                            subscriptionActivity.loading = true;
                            subscriptionActivity.showRedeemStatus(R.color.text_secondary, subscriptionActivity.getString(R.string.fire_redeem_loading));
                            break;
                        case 2:
                            subscriptionActivity.loading = false;
                            TextView textView = subscriptionActivity.redeemCodeInput;
                            if (textView != null) {
                                textView.setText("");
                            }
                            subscriptionActivity.hideKeyboard();
                            // The code the user just entered is preferred. If it is empty, the
                            // billing manager's linked code is used, and when neither is available
                            // the success message omits the code.
                            if (!subscriptionActivity.lastRedeemCode.isEmpty()) {
                                strConcat = subscriptionActivity.lastRedeemCode;
                            } else {
                                BillingManager billingManager = subscriptionActivity.billingManager;
                                if (billingManager != null) {
                                    strConcat = billingManager.getLinkedCode();
                                }
                            }
                            if (strConcat != null && !strConcat.isEmpty()) {
                                subscriptionActivity.showRedeemStatus(R.color.accent_color, subscriptionActivity.getString(R.string.fire_redeem_status_success_with_code, strConcat));
                            } else {
                                subscriptionActivity.showRedeemStatus(R.color.accent_color, subscriptionActivity.getString(R.string.fire_redeem_status_success));
                            }
                            // TRUE is passed as the premium value together with the code found
                            // above, which may be null.
                            subscriptionActivity.showLastRedeemCode(strConcat, Boolean.TRUE);
                            break;
                        case 3:
                            subscriptionActivity.loading = false;
                            subscriptionActivity.hideKeyboard();
                            RedeemError imageCacheLoader = redeemState.error;
                            // A missing error gives the generic text. Otherwise the error kind's
                            // ordinal picks a specific message, so reordering that enum's
                            // constants changes which text appears. Ordinals past 5 use the
                            // error's own message, falling back to the generic text when it is
                            // null or empty.
                            if (imageCacheLoader == null) {
                                strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_generic);
                            } else {
                                switch (imageCacheLoader.kind.ordinal()) {
                                    case 0:
                                        strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_invalid);
                                        break;
                                    case 1:
                                        strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_not_found);
                                        break;
                                    case 2:
                                        strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_revoked);
                                        break;
                                    case 3:
                                        strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_quota);
                                        break;
                                    case 4:
                                        strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_expired);
                                        break;
                                    case 5:
                                        strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_cooldown);
                                        break;
                                    default:
                                        strConcat = imageCacheLoader.message;
                                        if (strConcat == null || strConcat.isEmpty()) {
                                            strConcat = subscriptionActivity.getString(R.string.fire_redeem_status_error_generic);
                                        }
                                        break;
                                }
                            }
                            subscriptionActivity.showRedeemStatus(R.color.error_color, strConcat);
                            break;
                        default:
                            subscriptionActivity.loading = false;
                            break;
                    }
                    // This runs after every non-null redeem update, so the buttons track the
                    // loading flag just set above.
                    subscriptionActivity.updateButtonStates();
                    return;
                }
                return;
            default:
                Boolean bool2 = (Boolean) obj;
                int i4 = SubscriptionActivity.INITIAL_STATE;
                subscriptionActivity.getClass();
                // Boolean.TRUE.equals maps null to false, so a missing value counts as not
                // processing.
                subscriptionActivity.processing = Boolean.TRUE.equals(bool2);
                subscriptionActivity.updateButtonStates();
                return;
        }
    }
}
