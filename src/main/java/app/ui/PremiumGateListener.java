/*
 * Handles the outcome of a premium check for two player buttons chosen by kind: on success kind 0
 * toggles the favorites panel and other kinds open the channel history, while a denial only logs.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.PremiumActionListener;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

// Actions réservées aux utilisateurs premium : favoris (0) et historique des chaînes (autres)
public final class PremiumGateListener implements PremiumActionListener {
    public final int kind;
    public final VideoPlayerActivity_TV activity;

    public PremiumGateListener(VideoPlayerActivity_TV videoPlayerActivity_TV, int i) {
        this.kind = i;
        this.activity = videoPlayerActivity_TV;
    }

    @Override // app.util.PremiumActionListener
    public final void onActionClick() {
        switch (kind) {
            case 0:
                // The favorites manager is read from the activity's audioOffsetController field
                // and cast; a null value is logged as an error and the click does nothing.
                FavoritesPanelManager channelFavManager = (FavoritesPanelManager) this.activity.audioOffsetController;
                if (channelFavManager != null) {
                    if (channelFavManager.isVisible()) {
                        channelFavManager.hidePanel();
                        break;
                    } else {
                        channelFavManager.showPanel();
                        break;
                    }
                } else {
                    Log.e("VideoPlayerActivity_TV", "btnFavorites cliqué, mais channelFavoritesManager est null !");
                    break;
                }
            default:
                VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
                // History opens only when its panel exists and is not already visible, so repeated
                // clicks do not reopen it.
                if (videoPlayerActivity_TV.historyPanel != null && !videoPlayerActivity_TV.historyVisible) {
                    if (videoPlayerActivity_TV.dialogHelper == null) {
                        // The history helper is created on first use and kept on the activity for
                        // later clicks.
                        videoPlayerActivity_TV.dialogHelper = ChannelHistoryManager.getOrCreate(videoPlayerActivity_TV);
                    }
                    videoPlayerActivity_TV.playerView.hideController();
                    // The player controller is hidden and disabled so it cannot show over the
                    // history panel.
                    videoPlayerActivity_TV.playerView.setUseController(false);
                    // TvChannelListTask runs 100 ms later on the main thread, after the controller
                    // has been hidden.
                    new Handler(Looper.getMainLooper()).postDelayed(new TvChannelListTask(this, 0), 100L);
                    break;
                }
                break;
        }
    }

    @Override // app.util.PremiumActionListener
    public final void onPremiumDenied() {
        switch (kind) {
            case 0:
                Log.d("VideoPlayerActivity_TV", "Accès aux favoris refusé depuis le bouton - utilisateur non premium");
                break;
            default:
                Log.d("VideoPlayerActivity_TV", "Accès à l'historique des chaînes refusé - utilisateur non premium");
                break;
        }
    }
}
