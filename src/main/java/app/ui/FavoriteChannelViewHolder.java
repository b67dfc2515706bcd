package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.customgroups.FocusDispatcher;
import app.customgroups.FocusKeyListener;
import app.customgroups.MultiClickListener;
import app.util.AppUtils;
import app.util.DownloadProgress;

/**
 * ViewHolder dédié pour la liste des chaînes favorites.
 */
public final class FavoriteChannelViewHolder extends RecyclerView.ViewHolder {

    public final ImageView logo;
    public final TextView channelName;
    public final TextView programTitle;
    public final TextView programTime;
    public final ProgressBar progress;
    /**
     * One formatter per holder, and the pattern is read once here, so a later change of the time
     * format setting shows only in holders created afterwards.
     */
    public final SimpleDateFormat timeFormat;
    /**
     * This builder is reused for every bind and reset with setLength(0), so it only ever holds the
     * current row's time range.
     */
    public final StringBuilder timeBuilder = new StringBuilder(16);

    public FavoriteChannelViewHolder(@NonNull View itemView) {
        super(itemView);
        logo = itemView.findViewById(R.id.favoriteChannelLogo);
        channelName = itemView.findViewById(R.id.favoriteChannelName);
        programTitle = itemView.findViewById(R.id.favoriteProgramTitle);
        programTime = itemView.findViewById(R.id.favoriteProgramTime);
        progress = itemView.findViewById(R.id.favoriteProgramProgress);

        String pattern = AppUtils.getTimeFormatPattern(itemView.getContext());
        this.timeFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        // Set up focus listener
        itemView.setOnFocusChangeListener(new FocusDispatcher(this, 12));

        // Set up key listener
        itemView.setOnKeyListener(new FocusKeyListener(itemView, 10));
    }

    /**
     * Lie les données de la chaîne à la vue.
     *
     * @param itemEntry L'élément contenant les données de la chaîne à afficher.
     * @param manager   - For callbacks
     * @param activity  Activité utilisée pour les images Glide et le formatage des heures
     */
    public void bind(@NonNull final ChannelEntry2 itemEntry, @NonNull FavoritesPanelManager manager, @NonNull Activity activity) {
        final ChaineTVEntity channel = itemEntry.channel;
        // The zone is set again on every bind so the times follow a device time zone change made
        // after the holder was created.
        timeFormat.setTimeZone(TimeZone.getDefault()); // Assurer que le fuseau horaire est correct

        // 1. Mettre à jour le nom de la chaîne
        String data = channel.getDisplayName();
        channelName.setText(data);

        // 2. Mettre à jour le logo avec Glide
        if (channel.streamUrl != null && !channel.streamUrl.isEmpty()) {
            // A null or empty URL skips Glide and shows the placeholder directly.
            Glide.with(activity)
                    .load(channel.streamUrl)
                    .placeholder(R.drawable.programguide_icon_placeholder)
                    .error(R.drawable.programguide_icon_placeholder)
                    .into(logo);
        } else {
            logo.setImageResource(R.drawable.programguide_icon_placeholder);
        }

        // 3. Calculer l'état du programme à partir des heures de début et de fin
        long startTime = itemEntry.startTime;
        long endTime = itemEntry.endTime;
        DownloadProgress programProgress = DownloadProgress.compute(activity, startTime, endTime);
        boolean isLive = programProgress != null && programProgress.active;

        // 4. Mettre à jour le titre du programme
        String programTitleText = itemView.getContext().getString(R.string.text_information_non_disponible);
        if (itemEntry.title != null) {
            programTitleText = itemEntry.title;
        }
        // A real title equal to the "not available" text is treated like a missing title and shows
        // the unavailable label.
        boolean isNoInfo = programTitleText.equals(itemView.getContext().getString(R.string.text_information_non_disponible));
        if (isNoInfo) {
            programTitle.setText(itemView.getContext().getString(R.string.btn_programme_indisponible));
            programTitle.setVisibility(View.VISIBLE);
        } else {
            programTitle.setText(programTitleText);
            programTitle.setVisibility(View.VISIBLE);
        }

// 5. Mettre à jour l'heure du programme
        if (programProgress != null && programProgress.isValid()) {
            timeBuilder.setLength(0);
            String s1 = AppUtils.formatTimeWithOffset(activity, startTime, timeFormat);
            String s3 = AppUtils.formatTimeWithOffset(activity, endTime, timeFormat);

            programTime.setText(timeBuilder.append(s1).append(" - ").append(s3).toString());
            programTime.setVisibility(View.VISIBLE);
        } else {
            programTime.setText(itemView.getContext().getString(R.string.text__1));
            programTime.setVisibility(View.VISIBLE);
        }

// 6. Gérer la barre de progression
        if (programProgress != null && programProgress.isValid()) {
            if (programProgress.active) {
                int formattedProgress = programProgress.progress;
                // The percent is written back to the entry only while the program is live. In the
                // other branches the value stored earlier stays unchanged.
                itemEntry.progress = formattedProgress;
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(formattedProgress);
            } else {
                progress.setProgress(0);
                progress.setVisibility(View.GONE);
            }
        } else {
            progress.setProgress(0);
            progress.setVisibility(View.GONE);
        }

        // Live rows are marked selected. A null result from compute counts as not live.
        itemView.setSelected(isLive);

        // 7. Listeners
        itemView.setOnClickListener(new MultiClickListener(manager, channel, 14));
        // Both listeners are rebuilt on every bind, so a recycled row acts on its current channel.
        itemView.setOnLongClickListener(new ChannelLongClickListener(this, manager, channel, 0));
    }
}
