/*
 * Handles a tap on a season row by moving the adapter's selection to that season, redrawing the
 * old and new rows, and showing that season's episodes. When the adapter's season listener is the
 * series screen's callback, the screen also records the season and is asked to load its season
 * data.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.SerieDetailsActivity;

import java.util.List;

/** A season row clicked: it becomes the selected season and its episodes are shown. */
public final class SeasonClickListener implements View.OnClickListener {
    public final SeasonAdapter adapter;
    public final int seasonNumber;
    public final SeasonItemHolder holder;
    public final int position;
    public final List episodes;

    public SeasonClickListener(SeasonAdapter adapter, int seasonNumber, SeasonItemHolder holder, int position, List episodes) {
        this.adapter = adapter;
        this.seasonNumber = seasonNumber;
        this.holder = holder;
        this.position = position;
        this.episodes = episodes;
    }

    @Override
    public void onClick(View view) {
        SeasonAdapter a = adapter;
        // The old row is looked up before selectedSeason is overwritten. Done afterwards, the
        // lookup would find the clicked season instead of the previous one.
        int previous = a.findSeasonPosition(a.selectedSeason);
        a.selectedSeason = seasonNumber;
        a.seasonProgress.put(seasonNumber, true);
        // NO_POSITION means no row held the old season, so only the clicked row is redrawn.
        if (previous != RecyclerView.NO_POSITION) a.notifyItemChanged(previous);
        a.notifyItemChanged(position);
        a.updateEpisodes(seasonNumber, episodes);
        if (a.seasonSelectedListener instanceof SerieDetailsCallback) {
            SerieDetailsActivity owner = ((SerieDetailsCallback) a.seasonSelectedListener).owner;
            owner.lastSelectedSeason = seasonNumber;
            owner.loadTmdbSeasonData(seasonNumber);
        }
    }
}
