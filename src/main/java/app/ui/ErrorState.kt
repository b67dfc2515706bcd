package app.ui

import android.support.v4.media.session.h_2

/**
 * toString prints "Error(...)" rather than the data class default "ErrorState(...)".
 */
data class ErrorState(val errorMessage: String?) : h_2() {
    override fun toString(): String = "Error(errorMessage=$errorMessage)"
}
