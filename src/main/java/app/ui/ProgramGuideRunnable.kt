/*
 * Carries one of four guide actions, chosen by kind: 0 starts a looping pulse on the loading
 * overlay, 1 refreshes the date label, 2 shows the content if it is ready, and any other value
 * reapplies the system time zone.
 */
package app.ui

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import c4.PulseUpdateListener
import com.albevo.wave_iptv.ProgramGuideFragment
import app.util.ZoneGuard

internal class ProgramGuideRunnable(
    private val guide: ProgramGuideFragment<*>,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val guide = this.guide
                // With no overlay nothing happens, and any running animator is left alone.
                guide.loadingOverlay?.let { overlay ->
                    guide.loadingAnimator?.cancel()
                    // Runs from 0.75 to 0.85 in 1200 ms, reverses each cycle and repeats until
                    // cancelled.
                    ValueAnimator.ofFloat(0.75f, 0.85f).apply {
                        duration = 1_200
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE
                        interpolator = LinearInterpolator()
                        addUpdateListener(PulseUpdateListener(overlay, 2))
                    }.also {
                        it.start()
                        guide.loadingAnimator = it
                    }
                }
                return
            }

            1 -> {
                this.guide.updateDateLabel()
                return
            }

            2 -> {
                guide.showContentIfReady()
                return
            }

            else -> {
                val zone = ZoneGuard.systemZone(this.guide.context)
                this.guide.applyZone(zone, true)
                return
            }
        }
    }
}
