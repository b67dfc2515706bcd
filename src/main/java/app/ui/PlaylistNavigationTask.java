/*
 * Runs one of two follow-up steps once a playlist's channel, VOD and series counts are known. With
 * kind 0 it picks the next screen for the loading activity and finishes it. Any other kind hands
 * the counts to a playlist fragment to display.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.MainActivity2;
import com.albevo.wave_iptv.PlaylistGeneralFragment;

public final class PlaylistNavigationTask implements Runnable {
    /**
     * 0 means the target is an M3ULoadingActivity; any other value means it is a
     * PlaylistGeneralFragment, and the cast in run() depends on this.
     */
    public final int kind;
    public final Object target;
    public final int channelCount;
    public final int vodCount;
    public final int seriesCount;


    public PlaylistNavigationTask(Object target, int channelCount, int vodCount, int seriesCount, int kind) {
        this.kind = kind;
        this.target = target;
        this.channelCount = channelCount;
        this.vodCount = vodCount;
        this.seriesCount = seriesCount;
    }

    @Override
    public final void run() {
        int seriesCount = this.seriesCount;
        int vodCount = this.vodCount;
        int channelCount = this.channelCount;
        Object target = this.target;
        switch (kind) {
            case 0:
                int loadingStatus = M3ULoadingActivity.loadingStatus;
                M3ULoadingActivity m3ULoadingActivity = (M3ULoadingActivity) target;
                m3ULoadingActivity.getClass();
                // Channels only, for example (10, 0, 0), opens the EPG screen; counts such as (10,
                // 3, 0) go to the films screen, and (0, 0, 0) shows the no-content error.
                if (channelCount > 0 && vodCount == 0 && seriesCount == 0) {
                    Log.d("M3ULoadingActivity", "Playlist contient uniquement des chaînes TV, navigation vers MainActivity2 (EPG).");
                    Intent intent = new Intent(m3ULoadingActivity, MainActivity2.class);
                    intent.putExtra("navigateTo", "epg");
                    m3ULoadingActivity.startActivity(intent);
                    // Finishing the loading screen takes it off the back stack, so Back does not
                    // return to it.
                    m3ULoadingActivity.finish();
                    break;
                } else {
                    if (vodCount > 0 || seriesCount > 0) {
                        Log.d("M3ULoadingActivity", "Playlist contient du contenu VOD, navigation vers FilmsActivity.");
                        m3ULoadingActivity.startActivity(new Intent(m3ULoadingActivity, FilmsActivity.class));
                        m3ULoadingActivity.finish();
                        break;
                    }
                    Log.w("M3ULoadingActivity", "Aucun contenu détecté dans la playlist.");
                    // The loading activity stays open here so the error can be shown.
                    m3ULoadingActivity.showError(m3ULoadingActivity.getString(R.string.text_aucun_contenu_disponible));
                    break;
                }
            default:
                int countMode = PlaylistGeneralFragment.countMode;
                PlaylistGeneralFragment playlistGeneralFragment = (PlaylistGeneralFragment) target;
                // The static countMode is passed along with the three counts.
                playlistGeneralFragment.updateContentCounts(channelCount, vodCount, seriesCount, countMode);
                break;
        }
    }
}
