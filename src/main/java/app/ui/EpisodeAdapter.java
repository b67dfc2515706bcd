/*
 * A RecyclerView adapter for episode rows, each showing a title, a thumbnail and a watch-progress
 * bar. A full bind picks the first usable image URL from the episode image, backdrop, poster and
 * season poster. It loads that URL with Glide and passes the remaining candidates to
 * ImageFallbackListener. Progress is looked up in progressMap by episode id. A partial bind with
 * the payload "PROGRESS_ONLY" refreshes only the progress bar and poster alpha. Clicks and focus
 * changes are handed to MultiClickListener and FocusDispatcher. progressMap must be non-null,
 * because the constructor and every bind call size() on it.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.customgroups.FocusDispatcher;
import app.customgroups.MultiClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.RequestBuilder;
import com.oscar.flix.R;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EpisodeAdapter extends RecyclerView.Adapter {

    /**
     * Holds EpisodeEntity items. When it is null, getItemCount reports 0, so no bind runs.
     */
    public List episodes;

    /**
     * Last image fallback. The constructor does not set it, so it stays null, and that fallback is
     * skipped, until it is assigned.
     */
    public String seasonPosterUrl;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final PlaybackCallback callback;

    /**
     * Maps an episode id to its EpisodeProgressEntity. A missing id is treated as no progress.
     */
    public Map progressMap;

    public final String backdropUrl;

    public final String posterUrl;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindEpisode((ChannelViewHolder3) viewHolder, position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List list) {
        ChannelViewHolder3 channelViewHolder3 = (ChannelViewHolder3) viewHolder;
        // RecyclerView passes an empty payload list for a full bind. Only a list containing
        // "PROGRESS_ONLY" skips the title and image, so the thumbnail is not reloaded.
        if (!list.isEmpty() && list.contains("PROGRESS_ONLY")) {
            EpisodeEntity episodeEntity = (EpisodeEntity) this.episodes.get(position);
            Log.d("EpisodeAdapter", "onBindViewHolder (PROGRESS_ONLY) Pos:" + position + " EpID:" + episodeEntity.id + " - ProgressMap size: " + this.progressMap.size());
            EpisodeProgressEntity episodeProgressEntity = (EpisodeProgressEntity) this.progressMap.get(episodeEntity.id);
            StringBuilder sb = new StringBuilder("onBindViewHolder (PROGRESS_ONLY) Pos:");
            sb.append(position);
            sb.append(" EpID:");
            sb.append(episodeEntity.id);
            sb.append(" - ProgressEntity ");
            sb.append(episodeProgressEntity != null ? "TROUVÉE" : "NON trouvée");
            sb.append(".");
            Log.d("EpisodeAdapter", sb.toString());
            bindProgress(channelViewHolder3, episodeProgressEntity);
        } else {
            bindEpisode(channelViewHolder3, position);
        }
    }

    public EpisodeAdapter(PlaybackCallback playbackCallback, HashMap hashMap, String backdropUrl, String posterUrl) {
        this.callback = playbackCallback;
        this.progressMap = hashMap;
        this.backdropUrl = backdropUrl;
        this.posterUrl = posterUrl;
        Log.d("EpisodeAdapter", "Constructor - ProgressMap size: " + this.progressMap.size());
    }

    // False when the view belongs to an activity that is finishing or destroyed.
    public static boolean canLoadImage(ImageView imageView) {
        Activity activity;
        Context context = imageView.getContext();
        while (true) {
            if (!(context instanceof ContextWrapper)) {
                activity = null;
                break;
            }
            if (context instanceof Activity) {
                activity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (activity == null) {
            return true;
        }
        return (activity.isFinishing() || activity.isDestroyed()) ? false : true;
    }

    // Unescapes slashes and strips surrounding quotes; returns null unless the result is an http(s) URL.
    public static String normalizeUrl(String str) {
        if (str == null) {
            return null;
        }
        String url = str.replace("\\/", "/");
        if (url.startsWith("\"") && url.endsWith("\"")) {
            url = url.substring(1, url.length() - 1);
        }
        if (!url.isEmpty() && url.startsWith("http")) {
            return url;
        }
        return null;
    }

    /**
     * A null entity counts as 0 progress, 0 duration and not watched. The bar is shown only when
     * the episode is unwatched and both values are positive. Example: progress 600000 and duration
     * 1800000 give max 1800000 and a bar one third full. A watched episode hides the bar and dims
     * the poster to 0.7.
     */
    public static void bindProgress(ChannelViewHolder3 channelViewHolder3, EpisodeProgressEntity episodeProgressEntity) {
        long progress;
        long duration;
        boolean watched;
        if (episodeProgressEntity != null) {
            progress = episodeProgressEntity.getProgress();
            duration = episodeProgressEntity.getDuration();
            watched = episodeProgressEntity.isWatched();
        } else {
            progress = 0;
            duration = 0;
            watched = false;
        }
        if (watched || progress <= 0 || duration <= 0) {
            channelViewHolder3.progressBar.setVisibility(View.GONE);
            channelViewHolder3.posterView.setAlpha(!watched ? 1.0f : 0.7f);
        } else {
            channelViewHolder3.progressBar.setVisibility(View.VISIBLE);
            channelViewHolder3.progressBar.setMax((int) duration);
            channelViewHolder3.progressBar.setProgress((int) progress);
            channelViewHolder3.posterView.setAlpha(1.0f);
        }
    }

    /**
     * The placeholder shows while Glide loads. The three fallbacks go to ImageFallbackListener,
     * which is given the adapter and the view. When the activity is gone, the placeholder is set
     * directly and no request starts.
     */
    public final void loadImage(ImageView imageView, String url, String backdrop, String poster, String season) {
        if (canLoadImage(imageView)) {
            Glide.with(imageView.getContext()).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.episode_item_background).listener(new ImageFallbackListener(this, backdrop, imageView, poster, season)).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.episode_item_background);
        }
    }

    @Override
    public final int getItemCount() {
        List list = this.episodes;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. viewType is ignored,
        // so every row uses the same layout.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_episode, viewGroup, false);
        ChannelViewHolder3 channelViewHolder3 = new ChannelViewHolder3(view);
        channelViewHolder3.posterView = (ImageView) view.findViewById(R.id.ivEpisodePoster);
        channelViewHolder3.titleView = (TextView) view.findViewById(R.id.tvEpisodeTitle);
        channelViewHolder3.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        return channelViewHolder3;
    }

    public final void bindEpisode(ChannelViewHolder3 channelViewHolder3, int position) {
        EpisodeEntity episodeEntity = (EpisodeEntity) this.episodes.get(position);
        channelViewHolder3.titleView.setText(episodeEntity.getTitle());
        Log.d("EpisodeAdapter", "onBindViewHolder pos:" + position + " EpID:" + episodeEntity.id + " - ProgressMap size: " + this.progressMap.size());
        String imageUrl = episodeEntity.getImageUrl();
        String seasonUrl = this.seasonPosterUrl;
        String primary = normalizeUrl(imageUrl);
        String backdrop = normalizeUrl(this.backdropUrl);
        String poster = normalizeUrl(this.posterUrl);
        String season = normalizeUrl(seasonUrl);
        StringBuilder sb = new StringBuilder("Loading image with fallbacks: Primary=");
        sb.append(primary);
        sb.append(", Backdrop=");
        sb.append(backdrop);
        sb.append(", Poster=");
        sb.append(poster);
        sb.append(", Season=");
        sb.append(season);
        Log.d("EpisodeAdapter", sb.toString());
        ImageView imageView = channelViewHolder3.posterView;
        // Each branch passes only the candidates after the one it loads, so a failed load never
        // retries an earlier source. Example: a null primary and a valid backdrop load the
        // backdrop, with the poster and season as fallbacks.
        if (primary != null && !primary.isEmpty() && primary.startsWith("http")) {
            loadImage(imageView, primary, backdrop, poster, season);
        } else if (backdrop != null && !backdrop.isEmpty() && backdrop.startsWith("http")) {
            loadImage(imageView, backdrop, null, poster, season);
        } else if (poster != null && !poster.isEmpty() && poster.startsWith("http")) {
            loadImage(imageView, poster, null, null, season);
        } else if (season != null && !season.isEmpty() && season.startsWith("http")) {
            loadImage(imageView, season, null, null, null);
        } else {
            Log.d("EpisodeAdapter", "Aucune URL valide ou fallback, utilisation de l'image par défaut");
            imageView.setImageResource(R.drawable.episode_item_background);
        }
        channelViewHolder3.progressBar.setVisibility(View.GONE);
        channelViewHolder3.posterView.setAlpha(1.0f);
        EpisodeProgressEntity episodeProgressEntity = (EpisodeProgressEntity) this.progressMap.get(episodeEntity.id);
        Log.d("EpisodeAdapter", "onBindViewHolder pos:" + position + " EpID:" + episodeEntity.id + " - ProgressEntity " + (episodeProgressEntity != null ? "TROUVÉE" : "NON trouvée") + ".");
        bindProgress(channelViewHolder3, episodeProgressEntity);
        // Both listeners are replaced on every bind, so a recycled holder reports the episode it
        // now shows.
        channelViewHolder3.itemView.setOnFocusChangeListener(new FocusDispatcher(channelViewHolder3, 10));
        channelViewHolder3.itemView.setOnClickListener(new MultiClickListener(this, episodeEntity, 13));
    }
}
