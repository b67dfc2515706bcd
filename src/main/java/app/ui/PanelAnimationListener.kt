package app.ui

import android.view.View
import android.view.animation.Animation

/**
 * The favourites panel's slide animations. Kind 0 (show): the panel is shown and marked visible
 * when the slide-in starts, and its list takes the focus when it ends. Kind 1 (hide): the panel is
 * hidden and marked not visible when the slide-out ends.
 */
class PanelAnimationListener(private val manager: FavoritesPanelManager, private val kind: Int) :
    Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        if (kind == 0) {
            manager.panelView.visibility = View.VISIBLE
            manager.isVisible = true
        }
    }

    override fun onAnimationEnd(animation: Animation?) {
        if (kind == 0) {
            manager.recyclerView.requestFocus()
        } else {
            manager.panelView.visibility = View.GONE
            manager.isVisible = false
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
