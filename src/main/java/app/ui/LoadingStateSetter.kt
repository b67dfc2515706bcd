package app.ui

import com.albevo.wave_iptv.EpgFragment

/**
 * Applies [LoadState.LOADING] when [showLoading] is set, otherwise sets the fragment's
 * `sessionState` to [LoadingState].
 */
class LoadingStateSetter(val showLoading: Boolean, val fragment: EpgFragment) {
    operator fun invoke() {
        // When showLoading is false, no load state is applied and only sessionState is reset.
        if (showLoading) {
            EpgFragment.applyLoadState(fragment, LoadState.LOADING)
        } else {
            fragment.sessionState = LoadingState.INSTANCE
        }
    }
}
