/*
 * Ends the onboarding sequence on the activity once the new playlist has been renamed, passing the
 * flags it was built with.
 */
package app.intro;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** After the onboarding renamed the new playlist (PlaylistActionRunnable): the sequence ends. */
public final class PlaylistRenameRunnable implements Runnable {
    public final AppIntroActivity activity;
    public final boolean success;
    public final boolean shouldStop;
    public final PlaylistEntity playlist;
    public final boolean wasContentProcessed;

    public PlaylistRenameRunnable(AppIntroActivity activity, boolean success, boolean shouldStop, PlaylistEntity playlist, boolean wasContentProcessed) {
        this.activity = activity;
        this.success = success;
        this.shouldStop = shouldStop;
        this.playlist = playlist;
        this.wasContentProcessed = wasContentProcessed;
    }

    @Override
    public void run() {
        // The playlist must not be null, since its id is read here before finishSequence runs.
        activity.finishSequence(success, shouldStop, playlist, playlist.getPlaylistId(), wasContentProcessed);
    }
}
