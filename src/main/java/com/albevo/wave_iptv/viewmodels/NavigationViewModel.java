package com.albevo.wave_iptv.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.navigation.NavigationTarget;

/**
 * Where the guide is asked to go (a channel of a playlist); the guide consumes the target by
 * setting it back to null.
 */
public class NavigationViewModel extends ViewModel {
    public final MutableLiveData<NavigationTarget> epgTarget = new MutableLiveData<>();
}
