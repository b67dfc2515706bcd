package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.util.AppUtils;

/**
 * A channel row of the live player's channel history: logo, channel name, the programme airing
 * and its time and progress. An id missing from the row layout leaves its field null.
 */
public final class TileHolder extends RecyclerView.ViewHolder {
    public final ImageView logoView;
    public final TextView nameView;
    public final TextView programView;
    public final TextView timeView;
    public final ProgressBar progressBar;
    /** Read once per holder, like the favourites rows. */
    public final SimpleDateFormat timeFormat;
    /** Reused for each bind. */
    public final StringBuilder timeBuilder = new StringBuilder(16);

    public TileHolder(View itemView) {
        super(itemView);
        logoView = itemView.findViewById(R.id.history_channel_logo);
        nameView = itemView.findViewById(R.id.history_channel_name);
        programView = itemView.findViewById(R.id.history_program_title);
        timeView = itemView.findViewById(R.id.history_program_time);
        progressBar = itemView.findViewById(R.id.history_program_progress);
        timeFormat = new SimpleDateFormat(AppUtils.getTimeFormatPattern(itemView.getContext()), Locale.getDefault());
    }

    /** The two labels that follow focus (their marquee runs while selected). */
    public TextView getPrimaryView() {
        return nameView;
    }

    public TextView getSecondaryView() {
        return programView;
    }
}
