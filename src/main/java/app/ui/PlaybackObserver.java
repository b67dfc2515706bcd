package app.ui;

import fa.ChannelCache;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.session.SessionManager2;

/**
 * Observer d'identifiant : selon le mode, la valeur observée est transmise
 * à ChannelCache en premier (mode 0) ou en second argument, avec la valeur
 * complémentaire lue sur le ViewModel.
 */
public final class PlaybackObserver implements Observer<Long> {
    public final VideoPlayerActivity_TV tvActivity;
    public final int mode;
    public final SessionManager2 viewModel;

    public PlaybackObserver(VideoPlayerActivity_TV tvActivity, SessionManager2 viewModel, int mode) {
        this.tvActivity = tvActivity;
        this.mode = mode;
        this.viewModel = viewModel;
    }

    @Override
    public void onChanged(Long playbackId) {
        // Null and -1 both mean no id yet, so nothing is cached.
        if (playbackId != null && playbackId != -1L) {
            // Mode 0 caches (observed id, epg id). Other modes cache (stored playback id, observed
            // id). A -1 from the view model skips caching.
            long epgId = (mode == 0) ? viewModel.getPlaylistId() : viewModel.getUserId();
            if (epgId != -1L) {
                if(mode == 0){
                    ChannelCache.setActiveSession(playbackId, epgId);
                }else {
                    ChannelCache.setActiveSession(epgId, playbackId);
                }
                // The navigator is redrawn only while it is shown.
                if (tvActivity.navigatorVisible) tvActivity.refreshNavigator();
            }
        }
    }
}
