/*
 * A guide state that carries an optional error message, shown by toString.
 */
package app.ui

import android.support.v4.media.session.GuideState

data class ErrorState(val errorMessage: String?) : GuideState() {
    override fun toString(): String = "Error(errorMessage=$errorMessage)"
}
