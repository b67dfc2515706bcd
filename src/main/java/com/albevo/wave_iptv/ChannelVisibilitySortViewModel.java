/*
 * Keeps one sort-state LiveData per group id. Each is created on first request with
 * FilterState.NONE, so every caller asking for the same group observes and updates the same
 * instance for as long as the ViewModel lives.
 */
package com.albevo.wave_iptv;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ui.FilterState;

import java.util.HashMap;

public class ChannelVisibilitySortViewModel extends ViewModel {

    public final HashMap<Long, MutableLiveData<FilterState>> sortStates = new HashMap<>();

    public final MutableLiveData<FilterState> getSortState(long groupId) {
        MutableLiveData<FilterState> state = sortStates.get(groupId);
        if (state == null) {
            state = new MutableLiveData<>(FilterState.NONE);
            sortStates.put(groupId, state);
        }
        return state;
    }
}
