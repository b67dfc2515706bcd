/*
 * Runs one of two playlist steps, chosen by the constructor used. The presenter form dismisses a
 * dialog and asks the presenter to load the playlist; the intro form renames the playlist, stores
 * it and queues a follow-up on the UI thread. Both forms pass the same three flags, reload,
 * showProgress and navigateAfter, unchanged to the next step.
 */
package app.ui;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import app.intro.PlaylistRenameRunnable;

import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

public final class PlaylistActionRunnable implements Runnable {
    public final int action;
    /**
     * owner and target are untyped: with action 0 they hold the dialog and the presenter, with
     * action 1 the intro activity and the new name.
     */
    public final Object owner;
    public final Object target;
    public final PlaylistEntity playlist;
    public final boolean reload;
    public final boolean showProgress;
    public final boolean navigateAfter;

    /**
     * Sets action 0; run dismisses the dialog before the load starts.
     */
    public PlaylistActionRunnable(PlaylistEntity playlistEntity, PlaylistPresenter playlistPresenter, AlertDialog appDialog, boolean reload, boolean showProgress, boolean navigateAfter) {
        this.action = 0;
        this.owner = appDialog;
        this.target = playlistPresenter;
        this.playlist = playlistEntity;
        this.reload = reload;
        this.showProgress = showProgress;
        this.navigateAfter = navigateAfter;
    }

    /**
     * Sets action 1; the string is the new playlist name.
     */
    public PlaylistActionRunnable(AppIntroActivity appIntroActivity, PlaylistEntity playlistEntity, String str, boolean reload, boolean showProgress, boolean navigateAfter) {
        this.action = 1;
        this.owner = appIntroActivity;
        this.playlist = playlistEntity;
        this.target = str;
        this.reload = reload;
        this.showProgress = showProgress;
        this.navigateAfter = navigateAfter;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        Object obj2 = this.owner;
        switch (this.action) {
            case 0:
                int step = M3ULoadingActivity.progressStep;
                ((AlertDialog) obj2).dismiss();
                int limit = PlaylistPresenter.retryLimit;
                ((PlaylistPresenter) obj).loadPlaylist(this.playlist, this.reload, this.showProgress, this.navigateAfter);
                return;
            default:
                String[] permissions = AppIntroActivity.REQUIRED_PERMISSIONS;
                AppIntroActivity appIntroActivity = (AppIntroActivity) obj2;
                appIntroActivity.getClass();
                PlaylistEntity playlistEntity = this.playlist;
                String str = (String) obj;
                // The name is set on the entity and written through the playlist DAO before the UI
                // follow-up is queued.
                playlistEntity.setName(str);
                appIntroActivity.database.playlistDao().updatePlaylist(playlistEntity);
                Log.d("AppIntroActivity", "Playlist renommée: " + str);
                boolean reloadFlag = this.reload;
                boolean showProgressFlag = this.showProgress;
                boolean navigateFlag = this.navigateAfter;
                // runOnUiThread queues the follow-up for the main thread, or runs it at once when
                // already on it.
                appIntroActivity.runOnUiThread(new PlaylistRenameRunnable(appIntroActivity, reloadFlag, showProgressFlag, playlistEntity, navigateFlag));
                return;
        }
    }
}
