/*
 * Refreshes the TV player's program-info overlay for one channel from one EPG program, as a
 * Runnable. run stops early if the activity is finishing or destroyed, or if the activity's
 * currentChannel now has a different channel id, so an update for a previous channel does not
 * overwrite the screen. With a program it fills title, description and time range, stores the
 * offset-adjusted start and end as the activity's timeshift bounds, refreshes the time labels, and
 * shows the live badge and progress only while now falls inside the program. Without a program it
 * resets those views and clears the activity's current program.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.util.AppUtils;

public final class EpgUpdater implements Runnable {

    public final VideoPlayerActivity_TV activity;
    public final ProgramEntity program;
    /**
     * percentView, liveBadge and progressBar are null-checked in run and may be absent; titleView,
     * descriptionView and timeRangeView are used directly and must be non-null.
     */
    public final TextView percentView;
    public final TextView liveBadge;
    public final TextView titleView;
    public final TextView descriptionView;
    public final ChaineTVEntity channel;
    public final TextView timeRangeView;
    public final ProgressBar progressBar;

    public EpgUpdater(VideoPlayerActivity_TV activity, ChaineTVEntity channel, ProgramEntity program,
                      TextView titleView, TextView descriptionView, TextView timeRangeView,
                      TextView liveBadge, ProgressBar progressBar, TextView percentView) {
        this.activity = activity;
        this.channel = channel;
        this.program = program;
        this.titleView = titleView;
        this.descriptionView = descriptionView;
        this.timeRangeView = timeRangeView;
        this.liveBadge = liveBadge;
        this.progressBar = progressBar;
        this.percentView = percentView;
    }

    @Override
    public final void run() {
        VideoPlayerActivity_TV localActivityRef = activity;

        if (localActivityRef.isFinishing() || localActivityRef.isDestroyed()) {
            return; // L'activité est déjà fermée, on n'a plus le droit d'y toucher
        }

        ChaineTVEntity local4kChannel = localActivityRef.currentChannel;

        // A null currentChannel does not block the update; only a known channel with a different
        // id does.
        if (local4kChannel != null && channel.channelId != local4kChannel.channelId) {
            return;
        }

        ProgramEntity localProgram = program;
        TextView localInfoProgrammeTitre = this.titleView;
        TextView localInfoProgrammeDescription = descriptionView;
        TextView localInfoProgrammeHoraires = timeRangeView;
        View localInfoLiveBadge = liveBadge;
        ProgressBar localInfoProgressBar = progressBar;
        TextView localInfoProgressText = percentView;

        if (localProgram != null) {
            localActivityRef.showOverlaySubtitle(localProgram);

            String programTitle = localProgram.title;
            // A null or empty title falls back to the "no information" string resource.
            localInfoProgrammeTitre.setText(TextUtils.isEmpty(programTitle) ? localActivityRef.getString(R.string.btn_pas_dinformation) : programTitle);

            String description = localProgram.description;
            if (!TextUtils.isEmpty(description)) {
                localInfoProgrammeDescription.setText(description);
            } else {
                localInfoProgrammeDescription.setText("");
            }

            // The formatter is built on each run from the pattern AppUtils returns for this
            // activity, in the device's default time zone.
            DateFormat timeFormat = new SimpleDateFormat(AppUtils.getTimeFormatPattern(localActivityRef), Locale.getDefault());
            timeFormat.setTimeZone(TimeZone.getDefault());

            // The catch-up offset is applied once here, and the shifted values feed the displayed
            // times, the timeshift bounds, the live check and the percentage alike.
            long startDisplay = AppUtils.applyCatchupOffset(localActivityRef, localProgram.startTime);
            long endDisplay = AppUtils.applyCatchupOffset(localActivityRef, localProgram.endTime);

            String startTime = timeFormat.format(new Date(startDisplay));
            String endTime = timeFormat.format(new Date(endDisplay));
            localInfoProgrammeHoraires.setText(startTime + " - " + endTime);

            // The timeshift bounds are stored on the activity before updateTimeLabels and
            // updateTimeText are called.
            localActivityRef.timeshiftStartMs = startDisplay;
            localActivityRef.timeshiftEndMs = endDisplay;
            localActivityRef.updateTimeLabels();

            Player exo = localActivityRef.player;
            // With no player the position shown is 0.
            long position = (exo != null) ? exo.getCurrentPosition() : 0L;
            localActivityRef.updateTimeText(position);

            localActivityRef.setInfoVisible(false);

            long currentTimeMs = System.currentTimeMillis();
            // Live is a half-open window: start inclusive, end exclusive, so at exactly the end
            // time the badge and progress are hidden.
            boolean isLive = (currentTimeMs >= startDisplay && currentTimeMs < endDisplay);

            if (localInfoLiveBadge != null) localInfoLiveBadge.setVisibility(isLive ? View.VISIBLE : View.GONE);

            // Pourcentage à 0 si la durée est invalide
            int percent = 0;
            if (endDisplay > startDisplay) {
                // Now is clamped into the program window before the division, so the result stays
                // between 0 and 100. Example: start 20:00, end 21:00, now 20:30 gives 30 min * 100
                // / 60 min = 50. Math.max(1, ...) keeps the divisor positive.
                percent = (int)((Math.max(startDisplay, Math.min(currentTimeMs, endDisplay)) - startDisplay) * 100L / Math.max(1L, endDisplay - startDisplay));
            }

            if (localInfoProgressBar != null) {
                // The bar is shown only for a live program with a positive duration; otherwise it
                // is reset to 0 and hidden.
                if (isLive && endDisplay > startDisplay) {
                    localInfoProgressBar.setVisibility(View.VISIBLE);
                    localInfoProgressBar.setProgress(Math.max(0, Math.min(100, percent)));
                } else {
                    localInfoProgressBar.setProgress(0);
                    localInfoProgressBar.setVisibility(View.GONE);
                }
            }

            if (localInfoProgressText != null) {
                if (isLive && endDisplay > startDisplay) {
                    localInfoProgressText.setVisibility(View.VISIBLE);
                    // Un seul pourcentage, jamais de décimales !
                    localInfoProgressText.setText(percent + "%");
                } else {
                    localInfoProgressText.setVisibility(View.GONE);
                }
            }

        } else {
            // With no program, every overlay field is blanked or hidden and the activity's current
            // program is cleared.
            localActivityRef.showOverlaySubtitle(null);
            localActivityRef.showOverlaySubtitle(null);

            localInfoProgrammeTitre.setText(localActivityRef.getString(R.string.btn_pas_dinformation));
            localInfoProgrammeDescription.setText("");
            localInfoProgrammeHoraires.setText("");
            localActivityRef.clearCurrentProgram();

            if (localInfoLiveBadge != null) localInfoLiveBadge.setVisibility(View.GONE);

            if (localInfoProgressBar != null) {
                localInfoProgressBar.setProgress(0);
                localInfoProgressBar.setVisibility(View.GONE);
            }
            if (localInfoProgressText != null) localInfoProgressText.setVisibility(View.GONE);
        }
    }
}
