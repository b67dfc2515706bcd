package com.albevo.wave_iptv.opensubtitles.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.billing.BillingManager
import app.ui.AppComponent
import com.oscar.flix.R
import kotlinx.coroutines.launch
import opensubtitles.loadSettingsLambda
import opensubtitles.logoutLambda
import opensubtitles.setEnabledLambda
import ra.RepositoryRef
import sd.ServiceLocator

/**
 * State of the OpenSubtitles settings screen: the account (logged in, label, user info), the
 * switch, the subtitle language and the language list, plus a loading flag and one-shot messages
 * (string ids). The work itself is in the opensubtitles.*Lambda functions; LiveData is set on the
 * main thread.
 */
class OpenSubtitlesSettingsViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField val repository = (ServiceLocator.fromContext(application) as AppComponent).subtitleRepositoryProvider.get() as RepositoryRef

    @JvmField val loading = MutableLiveData(false)
    val isLoading: MutableLiveData<Boolean> get() = loading
    @JvmField val message = MutableLiveData<Int?>()
    @JvmField val enabled = MutableLiveData(false)
    @JvmField val loggedIn = MutableLiveData(false)
    @JvmField val label = MutableLiveData<String?>()
    @JvmField val language = MutableLiveData<String?>()
    @JvmField val userInfo = MutableLiveData<RepositoryRef.UserInfo?>()
    @JvmField val languages = MutableLiveData<List<RepositoryRef.Language>>()
    @JvmField val apiKeyConfigured = MutableLiveData(repository.isApiKeyConfigured())

    fun load() {
        apiKeyConfigured.value = repository.isApiKeyConfigured()
        viewModelScope.launch { loadSettingsLambda(this) }
    }

    fun logout() {
        loading.value = true
        viewModelScope.launch { logoutLambda(this) }
    }

    fun setEnabled(value: Boolean) {
        viewModelScope.launch { setEnabledLambda(value, this) }
    }

    fun setLanguage(code: String) {
        repository.settings.prefs.edit().putString("open_subtitles_pref_lang", code).apply()
        language.value = code
    }

    /** OpenSubtitles is a premium feature: the app's own subscription state decides. */
    fun hasPremium(): Boolean = BillingManager.getInstance(getApplication()).isPremium()

    /** Account details from the service; without forceRefresh a loaded account is kept. */
    suspend fun fetchAccount(forceRefresh: Boolean) {
        if (!forceRefresh && userInfo.value != null) return
        try {
            val info = repository.fetchUserInfo()
            userInfo.value = info
            if (info.username.isNotEmpty()) label.value = info.username
        } catch (e: Exception) {
            Log.w("OpenSubtitlesSettingsVM", "OpenSubtitles account fetch failed", e)
            if (forceRefresh) message.value = R.string.opensubtitles_error_generic
        }
    }

    suspend fun fetchLanguages(force: Boolean) {
        if (!force && !languages.value.isNullOrEmpty()) return
        try {
            languages.value = repository.fetchLanguages()
        } catch (e: Exception) {
            Log.w("OpenSubtitlesSettingsVM", "OpenSubtitles languages fetch failed", e)
        }
    }

    fun clearSession() {
        repository.clearSession()
        loggedIn.value = false
        enabled.value = false
        label.value = null
        userInfo.value = null
    }
}
