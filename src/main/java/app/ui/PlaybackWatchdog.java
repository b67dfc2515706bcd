package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Timer périodique qui surveille l'état du playback chaque seconde.
 * Responsabilités :
 *  - Détecter le blocage du player (la position n'avance plus alors que isPlaying = true) à 95 % ou plus de la durée
 *  - Détecter un dépassement de durée (position > durée depuis plus de 10 s)
 *  - Vérifier que l'épisode suivant est prêt quand on approche de la fin (< 10 s)
 *  - Déclencher l'autoplay de secours si la lecture reste à 98 % ou plus depuis plus de 5 s
 */
public final class PlaybackWatchdog implements Runnable {

    /**
     * The fields below carry state from one tick to the next. An overtimeStart of 0 means no
     * overrun is being timed.
     */
    public final VideoPlayerActivity activity;

    public long lastPosition = 0;
    public int stuckCount = 0;
    public long overtimeStart = 0;

    public PlaybackWatchdog(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity host = activity;

        if (host.player != null && host.player.isPlaying()) {
            long duration = host.player.getDuration();
            long position = host.player.getCurrentPosition();

            // --- Détection de blocage ---
            if (Math.abs(position - lastPosition) < 500) {
                // A tick counts as stuck when the position moved less than 500 ms since the
                // previous tick. At one tick per second, normal playback moves about 1000 ms.
                stuckCount++;
                // Five stuck ticks in a row (about 5 s) trigger the fallback only near the end.
                // For duration 3,600,000 ms, that means position ≥ 3,420,000 ms. Earlier stalls
                // just keep counting.
                if (stuckCount >= 5) {
                    if (duration > 0 && position >= duration * 0.95) {
                        // Returning skips the repost below, so the watchdog stops after any
                        // fallback fires. It must be posted again to resume.
                        VideoPlayerActivity.handleAutoplayFallback(host, "lecteur bloqué");
                        return;
                    }
                }
            } else {
                stuckCount = 0;
            }
            lastPosition = position;

            // --- Détection de dépassement de durée ---
            if (duration > 0 && position > duration) {
                // The first tick past the duration only records the time. The fallback fires on
                // the first tick more than 10,000 ms later. Any tick back within the duration
                // resets the timer.
                if (overtimeStart == 0) {
                    overtimeStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - overtimeStart > 10000) {
                    VideoPlayerActivity.handleAutoplayFallback(host, "dépassement durée");
                    return;
                }
            } else {
                overtimeStart = 0;
            }

            // --- Vérification de l'épisode suivant à l'approche de la fin (< 10 s) ---
            long remaining = duration - position;
            // A non-positive duration disables every check in this method. This block only logs;
            // it changes no state.
            if (duration > 0 && remaining < 10000 && host.hasNextEpisode2() && host.autoplayEnabled) {
                if (host.autoplayInProgress) {
                    Log.d("VideoPlayerActivity", "prepareForNextEpisode: Autoplay déjà en cours, ignoré");
                } else if (!host.isSeries) {
                    Log.d("VideoPlayerActivity", "prepareForNextEpisode: Pas du contenu série, ignoré");
                } else if (!host.hasNextEpisode2()) {
                    Log.d("VideoPlayerActivity", "prepareForNextEpisode: Pas d'épisode suivant, ignoré");
                } else {
                    EpisodeEntity nextEpisode = host.getNextEpisode();
                    if (nextEpisode != null) {
                        String nextPosterUrl = nextEpisode.getPosterUrl();
                        Log.d("VideoPlayerActivity", "prepareForNextEpisode: Épisode suivant prêt - S" + nextEpisode.seasonNumber + "E" + nextEpisode.episodeNumber + " (" + nextPosterUrl + ")");
                    } else {
                        Log.w("VideoPlayerActivity", "prepareForNextEpisode: findNextEpisode() a retourné null malgré hasNextEpisode()=true");
                    }
                }
            }

            // --- Autoplay de secours si la lecture reste à 98 % ou plus depuis > 5 s ---
            if (duration > 0 && position >= duration * 0.98) {
                if (host.autoplayEnabled && host.hasNextEpisode2()) {
                    long now = System.currentTimeMillis();
                    // autoplayStartMs lives on the host and is only set here, never cleared, with
                    // 0 meaning not started. For duration 2,400,000 ms, the window opens at
                    // 2,352,000 ms.
                    if (host.autoplayStartMs == 0) {
                        host.autoplayStartMs = now;
                    } else if (now - host.autoplayStartMs > 5000) {
                        VideoPlayerActivity.handleAutoplayFallback(host, "attente 98%");
                        return;
                    }
                }
            }
        }

        // Polling continues every 1000 ms while the player is null or paused. It stops only when a
        // fallback returns early.
        host.handler.postDelayed(this, 1000);
    }
}
