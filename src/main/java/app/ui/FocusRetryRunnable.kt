/*
 * Hands focus to a guide view only while the fragment still waits on this position, and clears
 * that pending value once focus is taken. Kind 0 retries once after 140 ms with kind 1, which
 * makes no further attempts.
 */
package app.ui

import android.view.View
import com.albevo.wave_iptv.EpgFragment

class FocusRetryRunnable(
    val fragment: EpgFragment,
    val position: Int,
    val view: View,
    val kind: Int
) : Runnable {
    override fun run() {
        // 1 en cas d'échec en double
        // 0 par défaut
        when (kind) {
            0 -> {
                // A changed or cleared offsetMinutes cancels the attempt, so stale retries do
                // nothing.
                if (fragment.offsetMinutes == position) {
                    if (view.requestFocus()) {
                        fragment.offsetMinutes = null
                    } else {
                        val retryRunnable = FocusRetryRunnable(fragment, position, view, 1)
                        view.postDelayed(retryRunnable, 140L)
                    }
                }
            }
            else -> {
                if (fragment.offsetMinutes == position) {
                    // Un demande pour le donner le focus et reset le offsetMinute
                    if (view.requestFocus()) {
                        fragment.offsetMinutes = null
                    }
                }
            }
        }
    }
}
