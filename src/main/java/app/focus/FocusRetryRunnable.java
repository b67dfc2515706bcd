package app.focus;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.SerieDetailsActivity;

/** Tries again to focus an episode whose view the list had not created yet (at most 5 attempts). */
public final class FocusRetryRunnable implements Runnable {
    public final SerieDetailsActivity activity;
    public final RecyclerView episodesRecyclerView;
    public final int position;
    public final int attempt;

    public FocusRetryRunnable(SerieDetailsActivity activity, RecyclerView episodesRecyclerView, int position, int attempt) {
        this.activity = activity;
        this.episodesRecyclerView = episodesRecyclerView;
        this.position = position;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        activity.focusEpisodeWithRetry(episodesRecyclerView, position, attempt + 1);
    }
}
