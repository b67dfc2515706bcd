/*
 * Animation callbacks for the film player's details and controls panels, with the action code
 * picking the panel and direction. Start callbacks make a panel visible so a show animation can be
 * seen. End callbacks hide it with GONE and update the activity's visibility flags, which keep
 * them in step with what is on screen.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlayerAnimationListener implements Animation.AnimationListener {
    public final int action;
    public final VideoPlayerActivity activity;


    public PlayerAnimationListener(VideoPlayerActivity videoPlayerActivity, int action) {
        this.action = action;
        this.activity = videoPlayerActivity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // 0 ends showing details, 1 and 2 end hiding details, 3 ends showing controls, and any
        // other code ends hiding controls.
        switch (this.action) {
            case 0:
                this.activity.filmInfoVisible = true;
                break;
            case 1:
                VideoPlayerActivity videoPlayerActivity = this.activity;
                // Unlike case 2, this branch does not check detailsView for null.
                videoPlayerActivity.detailsView.setVisibility(View.GONE);
                videoPlayerActivity.filmInfoVisible = false;
                break;
            case 2:
                VideoPlayerActivity videoPlayerActivity2 = this.activity;
                View view = videoPlayerActivity2.detailsView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                videoPlayerActivity2.filmInfoVisible = false;
                break;
            case 3:
                VideoPlayerActivity videoPlayerActivity3 = this.activity;
                videoPlayerActivity3.hasPendingRestore = true;
                // Runs DispatchRunnable with code 14 on the activity's handler 150 ms after the
                // show animation ends.
                videoPlayerActivity3.handler.postDelayed(new DispatchRunnable(this, 14), 150L);
                break;
            default:
                VideoPlayerActivity videoPlayerActivity4 = this.activity;
                View view2 = videoPlayerActivity4.controlsView;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                // Clears the flag that case 3 set, so a hide that ends later undoes a pending
                // restore.
                videoPlayerActivity4.hasPendingRestore = false;
                break;
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        int action = this.action;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // Only the show actions, 0 and 3, act here; the panel must be visible when the animation
        // starts or nothing would be drawn.
        switch (this.action) {
            case 0:
                View view = this.activity.detailsView;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                View view2 = this.activity.controlsView;
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private final void noOpA(Animation animation) {
    }

    private final void noOpB(Animation animation) {
    }

    private final void noOpC(Animation animation) {
    }

    private final void noOpD(Animation animation) {
    }

    private final void noOpE(Animation animation) {
    }

    private final void noOpF(Animation animation) {
    }

    private final void noOpG(Animation animation) {
    }

    private final void noOpH(Animation animation) {
    }
}
