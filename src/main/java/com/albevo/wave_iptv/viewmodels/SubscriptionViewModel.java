/*
 * Keeps the BillingManager that getInstance returns for the screen; the ViewModel adds no state or
 * logic of its own.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.billing.BillingManager;

/** The subscription screen's hold on the premium state. */
public class SubscriptionViewModel extends AndroidViewModel {
    public final BillingManager billingManager;

    public SubscriptionViewModel(Application application) {
        super(application);
        billingManager = BillingManager.getInstance(application);
    }
}
