/*
 * Animation callbacks for the live TV player's panels: channel info, controls, history, audio
 * offset, and an overlay container, with the action code picking the panel and direction. Start
 * callbacks make a panel visible before it slides or fades in. End callbacks hide panels with GONE
 * and set the activity's visibility flags to match. Some end callbacks also schedule a
 * DispatchRunnable to run after a short delay.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class TvPlayerAnimationListener implements Animation.AnimationListener {
    public final int action;
    public final VideoPlayerActivity_TV activity;


    public TvPlayerAnimationListener(VideoPlayerActivity_TV videoPlayerActivity_TV, int action) {
        this.action = action;
        this.activity = videoPlayerActivity_TV;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // 0 ends showing channel info, 1 and 4 end hiding it, 2 ends showing controls, 3 ends
        // hiding them, 5 and 6 end showing and hiding history, 7 ends hiding the audio offset
        // panel, and any other code hides the overlay.
        switch (this.action) {
            case 0:
                this.activity.hasDetectorRun = true;
                break;
            case 1:
                VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
                videoPlayerActivity_TV.channelInfoView.setVisibility(View.GONE);
                videoPlayerActivity_TV.hasDetectorRun = false;
                break;
            case 2:
                VideoPlayerActivity_TV videoPlayerActivity_TV2 = this.activity;
                videoPlayerActivity_TV2.isChannelListVisible2 = true;
                // Switches the controls panel to its open state only after the animation ends, so
                // it is not updated in the middle of the motion.
                videoPlayerActivity_TV2.updateControlsPanelState(true);
                View view = videoPlayerActivity_TV2.dateScrollView;
                if (view != null) {
                    // DispatchRunnable with code 16 is posted on the date scroll view 50 ms later;
                    // without that view it is skipped.
                    view.postDelayed(new DispatchRunnable(this, 16), 50L);
                    break;
                }
                break;
            case 3:
                VideoPlayerActivity_TV videoPlayerActivity_TV3 = this.activity;
                videoPlayerActivity_TV3.controlsView.setVisibility(View.GONE);
                videoPlayerActivity_TV3.isChannelListVisible2 = false;
                break;
            case 4:
                VideoPlayerActivity_TV videoPlayerActivity_TV4 = this.activity;
                videoPlayerActivity_TV4.channelInfoView.setVisibility(View.GONE);
                videoPlayerActivity_TV4.hasDetectorRun = false;
                TextView textView = (TextView) videoPlayerActivity_TV4.channelInfoView.findViewById(R.id.programTitle);
                if (textView != null) {
                    // Clearing selection on the title stops its text from staying selected while
                    // the panel is hidden.
                    textView.setSelected(false);
                    break;
                }
                break;
            case 5:
                VideoPlayerActivity_TV videoPlayerActivity_TV5 = this.activity;
                videoPlayerActivity_TV5.historyVisible = true;
                // DispatchRunnable with code 17 is only scheduled when the history list has at
                // least one item; an empty or unset adapter skips it.
                if (videoPlayerActivity_TV5.historyRecyclerView.getAdapter() != null && videoPlayerActivity_TV5.historyRecyclerView.getAdapter().getItemCount() > 0) {
                    // Creating a Handler with no arguments binds it to the current thread's
                    // Looper, which here is the thread the animation callback runs on.
                    new Handler().postDelayed(new DispatchRunnable(this, 17), 100L);
                    break;
                }
                break;
            case 6:
                VideoPlayerActivity_TV videoPlayerActivity_TV6 = this.activity;
                videoPlayerActivity_TV6.historyPanel.setVisibility(View.GONE);
                videoPlayerActivity_TV6.historyVisible = false;
                break;
            case 7:
                VideoPlayerActivity_TV videoPlayerActivity_TV7 = this.activity;
                View view2 = videoPlayerActivity_TV7.audioOffsetPanel;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                View view3 = videoPlayerActivity_TV7.playerView;
                if (view3 != null) {
                    // Focus goes back to the player view so the remote's keys keep working after
                    // the panel closes.
                    view3.requestFocus();
                }
                videoPlayerActivity_TV7.navigatorVisible = false;
                break;
            default:
                VideoPlayerActivity_TV videoPlayerActivity_TV8 = this.activity;
                View view4 = videoPlayerActivity_TV8.overlayContainer;
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                    break;
                }
                break;
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        int action = this.action;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // Only show actions (0, 2 and 5) change visibility here; the panel must be visible for the
        // incoming animation to be drawn.
        switch (this.action) {
            case 0:
                this.activity.channelInfoView.setVisibility(View.VISIBLE);
                break;
            case 1:
                break;
            case 2:
                this.activity.controlsView.setVisibility(View.VISIBLE);
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                this.activity.historyPanel.setVisibility(View.VISIBLE);
                break;
            case 6:
                break;
            case 7:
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

    private final void noOpI(Animation animation) {
    }

    private final void noOpJ(Animation animation) {
    }

    private final void noOpK(Animation animation) {
    }

    private final void noOpL(Animation animation) {
    }

    private final void noOpM(Animation animation) {
    }

    private final void noOpN(Animation animation) {
    }

    private final void noOpO(Animation animation) {
    }
}
