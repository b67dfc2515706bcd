/*
 * Reacts to the VOD player's callbacks by writing the activity's playback flags and posting
 * follow-up work to its handler or UI thread rather than acting inline. attach and detach pair the
 * listener with one ExoPlayer. The sourceRetried flag lives as long as this listener and nothing
 * here resets it, so the single source retry is spent once per listener.
 */
package app.ui;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Player events of the VOD player: readiness, end of the item, its tracks and errors. A codec error closes
 * with its message; an audio output error switches to PCM once; a first source error rebuilds
 * the player on the same URL and position; anything else closes the player.
 */
public final class PlayerEventListener2 implements Player.Listener {
    public final VideoPlayerActivity activity;
    /**
     * Set by the first source error that has a URL to retry; after that, errors that are neither
     * codec nor audio errors go to PlayerRestartTask kind 1.
     */
    public boolean sourceRetried;

    public PlayerEventListener2(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void attach(ExoPlayer player) {
        player.addListener(this);
    }

    public void detach(ExoPlayer player) {
        player.removeListener(this);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        VideoPlayerActivity act = activity;
        // Ready means buffering is over and the formats can be read; a null audio format marks the
        // item as having no audio track.
        if (state == Player.STATE_READY) {
            act.hideLoadingIndicator();
            act.isBuffering = false;
            if (act.player != null) {
                act.onFormatDetected(act.player.getVideoFormat());
                act.hasAudioTrack = act.player.getAudioFormat() != null;
            }
        } else if (state == Player.STATE_BUFFERING) {
            act.isBuffering = true;
        } else if (state == Player.STATE_ENDED) {
            // At the end of an item, a series hands over to autoplay through the handler. A film
            // saves its progress before the activity closes, so its resume point is kept.
            if (act.isSeries) {
                act.handler.post(new AutoplayRunnable(new AutoplayOwner(act), 0));
            } else {
                act.savePlaybackProgress();
                act.finish();
            }
        }
    }

    /** Once per item, when its subtitle tracks are known: the automatic subtitle language choice. */
    @Override
    public void onTracksChanged(Tracks tracks) {
        VideoPlayerActivity act = activity;
        String mediaId = act.getCurrentMediaId();
        // Track changes can arrive more than once per item. Remembering the media id makes the
        // subtitle choice run only for the first change of a new item that carries text tracks.
        if (!tracks.containsType(C.TRACK_TYPE_TEXT) || mediaId.equals(act.autoSubtitleMediaId)) return;
        act.autoSubtitleMediaId = mediaId;
        act.handler.post(new DispatchTask(15, act, act.buildSubtitlePreferences(), null));
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        VideoPlayerActivity act = activity;
        Log.e("VideoPlayerActivity", "Erreur de lecture: " + error.getErrorCodeName(), error);
        int code = error.errorCode;
        // Decoder set-up failures and unsupported formats set codecErrorSeen and run
        // ActivityAction kind 19 instead of a source retry.
        if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            act.codecErrorSeen = true;
            act.runOnUiThread(new ActivityAction(act, 19));
        } else if (code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED) {
            // Audio output errors pick PlayerActionRunnable2 kind 0 when the fallback is not
            // active yet, and kind 2 when it already is.
            act.runOnUiThread(new PlayerActionRunnable2(this, act.audioFallbackActive ? 2 : 0));
        } else if (!sourceRetried && act.currentUrl != null) {
            sourceRetried = true;
            // The position is clamped at 0; with no player, the earlier resume point stays.
            act.resumePositionMs = act.player != null ? Math.max(0L, act.player.getCurrentPosition()) : act.resumePositionMs;
            act.handler.postDelayed(new PlayerRestartTask2(this, act.currentUrl, 0), 1000L);
        } else if (sourceRetried) {
            act.runOnUiThread(new PlayerRestartTask(this, 1));
        } else {
            // Reached only when no retry was done and there is no URL to retry.
            act.runOnUiThread(new VideoPlayerExitRunnable(this, 0));
        }
    }
}
