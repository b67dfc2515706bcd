package app.onboarding;

import android.util.Log;
import android.view.View;

import androidx.leanback.widget.t_2;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.oscar.flix.R;

import app.playlist.M3UTaskParams;
import app.session.SessionManager2;

/**
 * The end of a cloud import started from a pairing session on the onboarding. Kind 7: the pulled
 * playlists are in the database; the active one becomes the session's and its content is loaded
 * like a playlist typed in the forms. Kind 1: the import failed; the connection menu says why.
 */
public final class IntroActivityListener implements OnSuccessListener<Object>, OnFailureListener {
    public final AppIntroActivity activity;
    public final int kind;

    public IntroActivityListener(AppIntroActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        activity.cloudImportInProgress = false;
        PlaylistEntity playlist = (PlaylistEntity) result;
        if (playlist == null) {
            showFailure(activity.getString(R.string.cloud_sync_error_no_playlist));
            return;
        }
        Log.d("AppIntroActivity", "[CLOUD SYNC] import done, loading playlistId=" + playlist.playlistId);
        SessionManager2.getInstance(activity).setActiveSession(playlist.userOwnerId, playlist.playlistId);
        String type = "id".equals(playlist.type) ? "id" : "M3U";
        activity.startLoad(new M3UTaskParams(playlist.name, type, playlist.serverUrl, playlist.username,
                playlist.password, playlist.epgUrl));
    }

    @Override
    public void onFailure(Exception e) {
        activity.cloudImportInProgress = false;
        showFailure(activity.getString(CloudSyncViewModel.messageRes(t_2.from(e))));
    }

    private void showFailure(String message) {
        ConnectionMenuSlideFragment slide = activity.connectionMenuSlide;
        if (slide != null && slide.cloudSyncStatusText != null) {
            if (slide.cloudSyncProgress != null) {
                slide.cloudSyncProgress.setVisibility(View.GONE);
            }
            slide.cloudSyncStatusText.setText(message);
        } else {
            activity.showMessage(message);
        }
    }
}
