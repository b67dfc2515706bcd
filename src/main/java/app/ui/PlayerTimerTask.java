/*
 * Runs timer and player jobs for VideoPlayerActivity_TV, picked by action. Actions 0 and 1 refresh
 * the date and time views and repost themselves on overlayHandler at the next minute boundary.
 * Action 3 reloads the EPG for the focused or selected channel and reposts itself on
 * timeoutHandler every 60 seconds. Those three keep running until removed from their handler.
 * Action 2 hides the info overlay, action 4 fades the overlay, and action 5 restarts playback. Any
 * other action clears the pending audio offset and applies it.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Tâches du lecteur (mise à jour de l'heure, rafraîchissement de l'EPG,
 * reprise de la lecture), sélectionnées par action dans run().
 */
public final class PlayerTimerTask implements Runnable {
    public final int action;
    public final VideoPlayerActivity_TV activity;

    public PlayerTimerTask(VideoPlayerActivity_TV activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity_TV activity2 = activity;
        switch (action) {
            case 0: {
                activity2.updateDateTimeViews();
                // Delay to the next minute: at 42,500 ms into a minute, 60000 - 42500 = 17,500 ms.
                long delayToNextMinute = 60000 - (System.currentTimeMillis() % 60000);
                activity2.overlayHandler.postDelayed(this, delayToNextMinute);
                break;
            }
            case 1: {
                activity2.updateDateTimeViews();
                long currentTime = System.currentTimeMillis();
                // Same delay computed another way: at t = 125,000, (2 + 1) * 60000 - 125000 =
                // 55,000 ms. Exactly on a boundary, both formulas give a full 60,000 ms.
                long delayToNextMinute3 = ((currentTime / 60000) + 1) * 60000 - currentTime;
                activity2.overlayHandler.postDelayed(this, delayToNextMinute3);
                break;
            }
            case 2: {
                activity2.setInfoOverlayVisible(false);
                break;
            }
            case 3: {
                // Without a visible navigator or an adapter, no EPG is loaded, but the task still
                // reschedules itself below.
                if (activity2.navigatorVisible && activity2.channelAdapter2 != null) {
                    ChaineTVEntity channel = null;
                    // The focused row is used while the list has focus; otherwise the adapter's
                    // selectedPosition is used.
                    if (activity2.channelListView.hasFocus()) {
                        View focusedChild = activity2.channelListView.getFocusedChild();
                        if (focusedChild != null) {
                            int position = activity2.channelListView.getChildAdapterPosition(focusedChild);
                            channel = activity2.channelAdapter2.getChannelAt(position);
                        }
                    } else {
                        channel = activity2.channelAdapter2.getChannelAt(activity2.channelAdapter2.selectedPosition);
                    }
                    if (channel != null) {
                        // Before loadAndFillEpg, the progress bar is shown, the other views are
                        // hidden and the adapter is emptied. If the EPG list or its adapter is
                        // null, the empty message is shown instead.
                        if (activity2.navigatorVisible && activity2.epgRecyclerView != null && activity2.epgAdapter != null) {
                            View view = activity2.epgProgressBar;
                            if (view != null) view.setVisibility(View.VISIBLE);
                            View view2 = activity2.emptyMessageView;
                            if (view2 != null) view2.setVisibility(View.GONE);
                            View view3 = activity2.epgRecyclerView;
                            if (view3 != null) view3.setVisibility(View.GONE);
                            activity2.epgAdapter.submitList(null);
                            activity2.loadAndFillEpg(channel, false);
                        } else {
                            Log.w("VideoPlayerActivity_TV", "loadEpgForChannel: Chargement annulé (panneau non visible ou vues/adapter/channel null).");
                            View view4 = activity2.epgProgressBar;
                            if (view4 != null) view4.setVisibility(View.GONE);
                            View view5 = activity2.emptyMessageView;
                            if (view5 != null) view5.setVisibility(View.VISIBLE);
                            View view6 = activity2.epgRecyclerView;
                            if (view6 != null) view6.setVisibility(View.GONE);
                            ProgramListAdapter epgAdapter = activity2.epgAdapter;
                            if (epgAdapter != null) epgAdapter.submitList(null);
                        }
                    }
                }
                // Reposts every 60 seconds whichever branch ran.
                activity2.timeoutHandler.postDelayed(this, 60000);
                break;
            }
            case 4: {
                activity2.fadeOutOverlay();
                break;
            }
            case 5: {
                // Restarts only while the activity is not finishing and a player exists: prepare,
                // then play, then reset the timeshift state and the hide countdown.
                if (!activity2.isFinishing()) {
                    if (activity2.player != null) {
                        activity2.showLoading();
                        activity2.player.prepare();
                        activity2.player.play();
                        activity2.resetTimeshiftState();
                        activity2.resetHideCountdown();
                    }
                }
                break;
            }
            default:
                // The pending flag is cleared before the offset is applied, using lastActivityTime
                // as the argument.
                activity2.hasPendingAudioOffset = false;
                activity2.applyAudioOffset(activity2.lastActivityTime);
                break;
        }
    }
}
