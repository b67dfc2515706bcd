package com.albevo.wave_iptv.update.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.update.coroutines.EnsureServiceConnectionLambda
import app.update.coroutines.ObserveProgressLambda
import app.update.coroutines.ObserveUpdatesLambda
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import model.UpdateState
import repository.UpdateRepository

/**
 * State of the update for the screens (settings, films): connects to UpdateService, follows its
 * progress, and passes the screens' start and stop requests on.
 */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField
    val repository = UpdateRepository(application)

    /** Events for the screens: progress states and failures. */
    @JvmField
    val messages = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    @JvmField
    val stateChannel = MutableLiveData<UpdateState>()

    @JvmField
    val eventChannel = MutableLiveData<Any>()

    @JvmField
    val progressState: StateFlow<UpdateState> = repository.progress

    init {
        viewModelScope.launch { EnsureServiceConnectionLambda(this@UpdateViewModel)(this) }
        viewModelScope.launch { ObserveProgressLambda(this@UpdateViewModel)(this) }
        viewModelScope.launch { ObserveUpdatesLambda(this@UpdateViewModel)(this) }
    }

    override fun onCleared() {
        repository.disconnectService()
        super.onCleared()
    }
}
