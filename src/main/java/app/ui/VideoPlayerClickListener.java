/*
 * Handles clicks on the TV player's controls, one control per action code, by calling into
 * VideoPlayerActivity_TV. Most codes forward to a single activity method or dialog. 3 and 5 hand
 * work to task and callback classes with fixed codes, while 7 and the default open premium gates
 * with a PremiumGateListener. Code 6 rebuilds the current stream as a live source and repeats the
 * player setup steps in a fixed order.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.ui.PlayerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.audio.AudioOutputConfig;
import app.buffer.BufferConfig;
import app.util.AppUtils;

/**
 * Gestionnaire des clics des contrôles de {@link VideoPlayerActivity_TV}.
 */
public final class VideoPlayerClickListener implements android.view.View.OnClickListener {

    public final VideoPlayerActivity_TV activity;
    public final int action;

    public VideoPlayerClickListener(VideoPlayerActivity_TV activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        VideoPlayerActivity_TV activity = this.activity;
        switch (action) {
            case 0: {
                // Both flags are already set when dismiss is called; without a dialog, diagnostics
                // are shown directly and only advancedOptionsChanged is cleared, so
                // restartRequired stays true.
                activity.advancedOptionsChanged = true;
                activity.restartRequired = true;
                if (activity.advancedOptionsDialog != null) {
                    activity.advancedOptionsDialog.dismiss();
                } else {
                    activity.showDiagnostics(true);
                    activity.advancedOptionsChanged = false;
                }
                return;
            }
            case 1: {
                activity.showControls();
                activity.showAudioOffsetDialog();
                return;
            }
            case 2: {
                activity.showPremiumNavigator();
                return;
            }
            case 3: {
                ChaineTVEntity ch = activity.currentChannel;
                // Only a non-null live channel starts the background task; a null or non-live
                // channel shows the replay-unavailable toast.
                if (ch != null && ch.isLive()) {
                    activity.backgroundExecutor.execute(new TvPlayerTask(activity, 27));
                } else {
                    android.widget.Toast.makeText(activity, R.string.replay_not_available, android.widget.Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 4: {
                activity.showSettingsDialog();
                return;
            }
            case 5: {
                if (activity.currentChannel != null) {
                    activity.runChannelAction(new TvPlayerCallback(activity, 14));
                }
                return;
            }
            case 6: {
                // Retour au direct.
                try {
                    if (activity.player == null) {
                        Log.w("VideoPlayerActivity_TV", "Player is null, cannot go to live");
                        return;
                    }
                    String currentUrl = activity.resolveStreamUrl();
                    // A null URL or one that isLiveStream rejects ends here with a log line only;
                    // the player is not paused.
                    if (currentUrl == null || !VideoPlayerActivity_TV.isLiveStream(currentUrl)) {
                        Log.w("VideoPlayerActivity_TV", "Current stream is not live or URL is null");
                        return;
                    }

                    Log.d("VideoPlayerActivity_TV", "Going back to live stream");
                    activity.player.pause();

                    // The catch-up flag comes from the same URL and is both stored on the activity
                    // and passed to buildMediaSource, along with a fresh buffer config that is
                    // applied to the activity first.
                    boolean catchup = AudioOutputConfig.isCatchupUrl(currentUrl);
                    BufferConfig liveConfig = activity.createBufferConfig();
                    activity.applyBufferConfig(liveConfig);
                    activity.catchupActive = catchup;
                    BaseMediaSource liveSource = activity.buildMediaSource(currentUrl, true, catchup, liveConfig);
                    // With no source built, the player stays paused on its old source.
                    if (liveSource == null) {
                        Log.e("VideoPlayerActivity_TV", "Impossible de reconstruire la MediaSource pour le direct");
                        return;
                    }
                    activity.resetFramerateState();
                    // setMediaSource with true resets the position, and prepare must follow for
                    // the player to load the new source; the frame-rate controller is attached and
                    // given the URL only afterwards.
                    activity.player.setMediaSource(liveSource, true);
                    activity.showLoading();
                    activity.player.prepare();
                    activity.getFrameRateController().attachPlayer(activity.player, activity);
                    activity.resetTimeshiftState();
                    activity.resetHideCountdown();
                    activity.updateTimeText(activity.player.getCurrentPosition());
                    activity.setInfoVisible(false);
                    // Stored only after the new source is prepared, so a failure earlier leaves
                    // currentUrl unchanged; any exception in these steps shows the return-to-live
                    // error toast.
                    activity.currentUrl = currentUrl;
                    activity.getFrameRateController().setStreamUrl(currentUrl);
                    activity.updateLiveButtonVisibility();
                    if (activity.currentChannel != null) activity.bindChannelInfo(activity.currentChannel);
                    if (activity.currentChannel != null) activity.runChannelAction(new TvPlayerCallback(activity, 14));
                    Log.i("VideoPlayerActivity_TV", "Successfully returned to live stream");
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Error returning to live stream", e);
                    androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.toast_error_return_to_live, activity, 0);
                }
                return;
            }
            case 7: {
                // The controller is hidden and then disabled with setUseController(false) before
                // the premium gate opens.
                activity.playerView.hideController();
                PlayerView ctrl = activity.playerView;
                if (ctrl != null) ctrl.setUseController(false);
                String message = activity.getString(R.string.premium_channel_history);
                final VideoPlayerActivity_TV self = activity;
                AppUtils.showPremiumGate(self, message, new PremiumGateListener(activity, 1));
                return;
            }
            default: {
                // Any code not listed above opens the favorites premium section dialog.
                AppUtils.showPremiumSectionDialog(activity, activity.getString(R.string.favoris), new PremiumGateListener(activity, 0));
                return;
            }
        }
    }
}
