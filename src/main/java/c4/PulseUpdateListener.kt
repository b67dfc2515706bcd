package c4

import android.animation.ValueAnimator
import android.view.View

/** Applies a running animator's value to a view; kind 2 pulses its alpha (the guide's loading overlay). */
class PulseUpdateListener(private val view: View, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            2 -> view.alpha = animation.animatedValue as Float
        }
    }
}
