package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.billing.BillingManager;

/** The trial pitch: whether the trial was granted, the refusal to show, and the busy flag. */
public class PremiumTrialViewModel extends AndroidViewModel {
    public final BillingManager billingManager;
    public final MutableLiveData<Boolean> trialActivated = new MutableLiveData<>();
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    public PremiumTrialViewModel(Application application) {
        super(application);
        billingManager = BillingManager.getInstance(application);
    }
}
