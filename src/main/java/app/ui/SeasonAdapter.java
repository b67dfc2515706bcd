/*
 * Adapter for a series' season list, where seasons maps each season number to its episode list and
 * positions follow the map's key iteration order. Binding position 0 while nothing is selected
 * selects that season, fills the activity's rvEpisodes list with a new EpisodeAdapter and notifies
 * the season listener; clicks go through SeasonClickListener. The EpisodeAdapter gets a copy of
 * progressMap, and later maps reach it only through updateProgressMap. cleanUrl normalizes every
 * image URL before use.
 */
package app.ui;

import app.text.LogMessageBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.session.SessionManager2;

import com.oscar.flix.R;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.utils.StickyLinearLayoutManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SeasonAdapter extends RecyclerView.Adapter {
    public final SerieDetailsActivity activity;
    public final Map seasons;
    /**
     * Starts empty; updateEpisodes looks up the season number here and falls back to defaultImage
     * when no usable URL is found.
     */
    public final HashMap seasonImages;
    public final String defaultImage;
    public HashMap seasonProgress;
    public RecyclerView episodesView;
    /** The season list this adapter is set on (SerieDetailsActivity assigns it). */
    public RecyclerView recyclerView;
    /**
     * Season number currently shown, not a position; -1 means none yet.
     */
    public int selectedSeason;
    public PlaybackCallback episodeClickListener;
    public Marker seasonSelectedListener;
    public Map progressMap;

    /**
     * progressMap must be non-null, since its size is read for the log below.
     */
    public SeasonAdapter(SerieDetailsActivity activity, Map seasons, String defaultImage, HashMap progressMap) {
        this.selectedSeason = -1;
        this.seasonProgress = new HashMap<>();
        this.seasonImages = new HashMap<>();
        this.activity = activity;
        this.seasons = seasons;
        this.defaultImage = defaultImage;
        this.progressMap = progressMap;
        Log.d("FadeMove", "SeasonAdapter Constructor - ProgressMap size: " + this.progressMap.size());
        this.seasonProgress = new HashMap<>();
        SessionManager2.get(activity).getUserId();
        SessionManager2.get(activity).getPlaylistId();
    }

    public static String cleanUrl(String url) {
        if (url == null) return null;
        String cleaned = url.replace("\\/", "/");
        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        if (cleaned.isEmpty() || !cleaned.startsWith("http")) {
            return null;
        }
        url.equals(cleaned);
        return cleaned;
    }

    /**
     * Walks the keys in the same iteration order onBindViewHolder uses, so the index matches the
     * adapter position; Integer unboxing makes the comparison by value. With keys 1, 2, 4, season
     * 4 gives 2 and season 3 gives -1.
     */
    public final int findSeasonPosition(int seasonNumber) {
        int position = 0;
        for (Integer season : (Set<Integer>) seasons.keySet()) {
            if (season == seasonNumber) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Works on the activity's rvEpisodes, not on a view inside this list, and does nothing if that
     * view is absent; a null or empty episode list hides it instead.
     */
    public final void updateEpisodes(int seasonNumber, List episodes) {
        final SerieDetailsActivity context = activity;
        final RecyclerView recyclerView = (RecyclerView) context.findViewById(R.id.rvEpisodes);
        if (recyclerView == null) {
            return;
        }
        if (episodes == null || episodes.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            return;
        }
        // Sorts in place by episode number, which reorders the caller's list, the same list stored
        // in seasons when called from onBindViewHolder.
        episodes.sort(java.util.Comparator.comparingInt(e -> ((EpisodeEntity) e).episodeNumber));
        Log.d("FadeMove", "updateEpisodesRecyclerView - Taille map avant création EpisodeAdapter: " + this.progressMap.size());
        // A copy, so later changes to this.progressMap do not reach the new adapter until
        // updateProgressMap pushes them.
        final HashMap mapForAdapter = new HashMap(this.progressMap);
        Log.d("FadeMove", "updateEpisodesRecyclerView - Création EpisodeAdapter avec COPIE de ProgressMap (taille: " + mapForAdapter.size() + ")");
        String seasonImage = cleanUrl((String) this.seasonImages.get(seasonNumber));
        if (seasonImage == null) {
            seasonImage = cleanUrl(this.defaultImage);
        }
        String backdropUrl = null;
        String posterUrl = null;
        // Backdrop and poster stay null when the activity has no serie.
        if (context != null && context.serie != null) {
            backdropUrl = cleanUrl(context.serie.backdropPath);
            posterUrl = cleanUrl(context.serie.cover);
            LogMessageBuilder.appendAndLog(LogMessageBuilder.concat("Fallbacks configurés - Backdrop: ", backdropUrl,
                    ", Poster/Logo: ", posterUrl, ", Season: "), seasonImage, "FadeMove");
        }
        final EpisodeAdapter episodeAdapter = new EpisodeAdapter(this.episodeClickListener, mapForAdapter, backdropUrl, posterUrl);
        episodeAdapter.episodes = episodes;
        episodeAdapter.seasonPosterUrl = seasonImage;
        episodeAdapter.notifyDataSetChanged();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        StickyLinearLayoutManager stickyLayoutManager;
        // An existing StickyLinearLayoutManager is reused; any other or missing manager is
        // replaced by a new one.
        if (layoutManager instanceof StickyLinearLayoutManager) {
            stickyLayoutManager = (StickyLinearLayoutManager) layoutManager;
        } else {
            stickyLayoutManager = new StickyLinearLayoutManager();
            recyclerView.setLayoutManager(stickyLayoutManager);
        }
        stickyLayoutManager.stickyEnabled = true;
        // These clamps evaluate to fixed values: sticky position 2 and offset fraction 0.38.
        stickyLayoutManager.stickyPosition = Math.max(0, 2);
        stickyLayoutManager.stickyOffsetFraction = Math.max(0.0f, Math.min(1.0f, 0.38f));
        recyclerView.setAdapter(episodeAdapter);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public final void updateProgressMap(Map newProgressMap) {
        // Stored as a copy, or as an empty map for null, so the caller can keep changing its own
        // map.
        this.progressMap = newProgressMap != null ? new HashMap(newProgressMap) : new HashMap();
        StringBuilder sb = new StringBuilder();
        sb.append("SeasonAdapter updateProgressMap - Nouvelle map reçue (taille: ").append(this.progressMap.size())
          .append("). SelectedSeason: ");
        LogMessageBuilder.appendAndLog(sb, this.selectedSeason, "FadeMove");
        // The map is pushed only while a season is shown and its EpisodeAdapter is attached. The
        // reference is swapped and the adapter is told to rebind the rows' progress.
        if (this.selectedSeason != -1) {
            RecyclerView recyclerView = (RecyclerView) this.activity.findViewById(R.id.rvEpisodes);
            if (recyclerView != null && (recyclerView.getAdapter() instanceof EpisodeAdapter)) {
                Log.d("FadeMove", "SeasonAdapter updateProgressMap - Mise à jour de la map dans EpisodeAdapter existant.");
                EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                Map currentMap = this.progressMap;
                if (currentMap == null) {
                    currentMap = new HashMap();
                }
                episodeAdapter.progressMap = currentMap;
                episodeAdapter.notifyItemRangeChanged(0, episodeAdapter.getItemCount(), "PROGRESS_ONLY");
                Log.d("EpisodeAdapter", "updateProgressMap - Nouvelle map reçue. Size: " + episodeAdapter.progressMap.size());
            }
        }
    }

    public void setOnEpisodeClickListener(PlaybackCallback listener) {
        this.episodeClickListener = listener;
    }

    public void setOnSeasonSelectedListener(Marker listener) {
        this.seasonSelectedListener = listener;
    }

    @Override
    public final int getItemCount() {
        return this.seasons.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SeasonItemHolder holder = (SeasonItemHolder) viewHolder;
        // The key is found by converting the key set to an array on each bind, so position i means
        // the i-th key in iteration order; keys must be Integer season numbers.
        final Object seasonKey = this.seasons.keySet().toArray()[i];
        final int seasonNumber = (Integer) seasonKey;
        final List episodes = (List) this.seasons.get(seasonKey);
        Object[] formatArgs = {seasonKey};
        String seasonTitle = this.activity.getString(R.string.text_saison_format, formatArgs);
        holder.title.setText(seasonTitle);
        // A missing episode list shows a count of 0.
        String episodeCount = this.activity.getString(R.string.text_episodes_format, episodes != null ? episodes.size() : 0);
        holder.episodeCount.setText(episodeCount);
        holder.expandButton.setVisibility(View.GONE);
        boolean isSelected = (seasonNumber == this.selectedSeason);
        holder.title.setSelected(isSelected);
        holder.title.setTextColor(this.activity.getResources().getColor(isSelected ? android.R.color.holo_blue_light : android.R.color.white));
        holder.itemView.setOnClickListener(new SeasonClickListener(this, seasonNumber, holder, i, episodes));
        boolean isFirstSeason = (i == 0);
        boolean noSelection = (this.selectedSeason == -1);
        // Only the first bind of position 0 with no selection triggers this; setting
        // selectedSeason stops later rebinds from reloading episodes.
        if (isFirstSeason && noSelection) {
            this.selectedSeason = seasonNumber;
            holder.title.setSelected(true);
            holder.title.setTextColor(this.activity.getResources().getColor(android.R.color.holo_blue_light));
            this.seasonProgress.put(seasonKey, true);
            Log.d("FadeMove", "SeasonAdapter onBindViewHolder - Appel initial updateEpisodesRecyclerView pour saison " + seasonNumber + " (position 0). ProgressMap size: " + this.progressMap.size());
            updateEpisodes(seasonNumber, episodes);
            Marker listener = this.seasonSelectedListener;
            if (listener != null) {
                // The listener must be a SerieDetailsCallback whose owner is a
                // SerieDetailsActivity, or this cast throws.
                SerieDetailsActivity serieActivity = (SerieDetailsActivity) ((SerieDetailsCallback) listener).owner;
                serieActivity.lastSelectedSeason = seasonNumber;
                serieActivity.loadTmdbSeasonData(seasonNumber);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, as RecyclerView requires.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_season, parent, false);
        SeasonItemHolder holder = new SeasonItemHolder(view);
        holder.title = (TextView) view.findViewById(R.id.tvSeasonTitle);
        holder.episodeCount = (TextView) view.findViewById(R.id.tvEpisodeCount);
        holder.expandButton = (ImageView) view.findViewById(R.id.btnExpandSeason);
        RecyclerView episodesList = (RecyclerView) view.findViewById(R.id.rvEpisodes);
        return holder;
    }
}
