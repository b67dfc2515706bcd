package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import callbacks.ResultListener;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.bumptech.glide.Glide;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Result grid of the global search: one card per result (poster, title, description and the
 * favourite star), and a full-width loading footer while the next page loads. The shown list
 * follows the screen's filter (all, movies, series, channels, programmes).
 */
public final class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_RESULT = 0;
    public static final int TYPE_FOOTER = 2;

    /** Asks for the next page of results. */
    public interface OnLoadMoreListener {
        void onLoadMore(int nextPage);
    }

    /** Long press on a result. */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, SearchResult result);
    }

    public final GlobalSearchActivity activity;
    public final ArrayList items = new ArrayList();
    public final ArrayList movieItems = new ArrayList();
    public final ArrayList seriesItems = new ArrayList();
    public final ArrayList channelItems = new ArrayList();
    public int currentPage;
    public boolean canLoadMore;
    public boolean hasMore;
    public boolean isLoadingMore;
    public boolean loading;
    public boolean footerShown;
    public int pendingCount;
    public String searchQuery = "";
    public ResultListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;
    public OnLoadMoreListener onLoadMoreListener;

    /** Keys (filmKey) of the films whose details get_vod_info is fetching, and of those fetched. */
    public final java.util.Set<String> loadingKeys = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public final java.util.Set<String> loadedKeys = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static String filmKey(com.albevo.wave_iptv.FilmEntity film) {
        return "film_" + film.id;
    }

    /** A film the search found without the details its card shows (plot, genre or poster). */
    public static boolean isIncomplete(com.albevo.wave_iptv.FilmEntity film) {
        return com.albevo.wave_iptv.FilmDetailsActivity.isBlankText(film.plot)
                || com.albevo.wave_iptv.FilmDetailsActivity.isBlankText(film.genre)
                || com.albevo.wave_iptv.FilmDetailsActivity.isBlankText(film.posterUrl);
    }

    /**
     * Fills a film's empty fields from the active playlist's get_vod_info, then redraws the list;
     * a failure (FilmErrorHandler) only forgets the key so that a later pass may try again.
     */
    public final void loadFilm(com.albevo.wave_iptv.FilmEntity film, String key) {
        if (!loadingKeys.add(key)) return;
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            long playlistId = app.session.SessionManager2.getInstance(activity).getPlaylistId();
            com.albevo.wave_iptv.entity.PlaylistEntity playlist =
                    com.albevo.wave_iptv.AppDatabase.getInstance(activity).playlistDao().getPlaylistById(playlistId);
            if (playlist == null || playlist.getServerUrl() == null || playlist.getUsername() == null || playlist.getPassword() == null) {
                throw new IllegalStateException("no provider account for playlist " + playlistId);
            }
            return new app.net.ApiCredentials(playlist.getServerUrl(), playlist.getUsername(), playlist.getPassword());
        }).thenCompose(api -> api.getVodInfo(film.id)).thenAccept(json -> {
            ui.FilmDetailsConsumer.mergeVodInfo(film, json);
            loadedKeys.add(key);
            loadingKeys.remove(key);
            activity.runOnUiThread(this::refresh);
        }).exceptionally(new FilmErrorHandler(this, film, key));
    }

    /** The screen's context, for the search-error toast (TaggedDispatcher). */
    public android.content.Context getContext() {
        return activity;
    }

    /** The screen as a context, its database and the subscriptions of the channel rows (ChannelLogoConsumer, EpgLoadCallable). */
    public final android.content.Context context;
    public final com.albevo.wave_iptv.AppDatabase database;
    public final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    public SearchResultsAdapter(GlobalSearchActivity activity) {
        this.activity = activity;
        this.context = activity;
        this.database = com.albevo.wave_iptv.AppDatabase.getInstance(activity);
    }

    /** Plays a channel as a chosen channel result does (ChannelDialogListener); program is unused there. */
    public final void playChannel(com.albevo.wave_iptv.ChaineTVEntity channel, Object program) {
        SearchResult result = new SearchResult();
        result.type = "channel";
        result.item = channel;
        if (onItemClickListener != null) onItemClickListener.onResultClick(activity.resultsRecycler, result);
    }

    public final void setOnItemClickListener(ResultListener listener) {
        onItemClickListener = listener;
    }

    public final void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public final void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public final void setSearchQuery(String query) {
        searchQuery = query != null ? query : "";
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final void setLoadingMore(boolean loadingMore) {
        isLoadingMore = loadingMore;
        showLoadingFooter(loadingMore);
    }

    public final void showLoadingFooter(boolean shown) {
        if (footerShown == shown) return;
        footerShown = shown;
        if (shown) notifyItemInserted(items.size()); else notifyItemRemoved(items.size());
    }

    /** Shows a new result list, split by type for the filters. */
    public final void setResults(List results) {
        items.clear();
        movieItems.clear();
        seriesItems.clear();
        channelItems.clear();
        if (results != null) {
            for (Object o : results) {
                SearchResult r = (SearchResult) o;
                if ("film".equals(r.type)) movieItems.add(r);
                else if ("serie".equals(r.type)) seriesItems.add(r);
                else channelItems.add(r);
                items.add(r);
            }
        }
        loading = false;
        footerShown = false;
        isLoadingMore = false;
        notifyDataSetChanged();
    }

    public final SearchResult getItem(int position) {
        return position >= 0 && position < items.size() ? (SearchResult) items.get(position) : null;
    }

    /** Key of a result: its type and id ("film_12"). */
    public static String getItemKey(Object item) {
        SearchResult result = (SearchResult) item;
        return result.type + "_" + result.id;
    }

    /** Position of the result with this type and id ("film_12"), or -1. */
    public final int findPositionByKey(String key) {
        for (int i = 0; i < items.size(); i++) {
            SearchResult r = (SearchResult) items.get(i);
            if ((r.type + "_" + r.id).equals(key)) return i;
        }
        return -1;
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    /** Shows a channel's current programme on its card (null stop time: none airs now). */
    public final void bindProgramStatus(ContentViewHolder holder, long key, String tvgId, String stopTime) {
        if (holder.metaText4 != null && stopTime == null) {
            holder.metaText4.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (footerShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position >= items.size() ? TYPE_FOOTER : TYPE_RESULT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_footer, parent, false)) {
            };
        }
        View view = inflater.inflate(R.layout.item_search_result, parent, false);
        ContentViewHolder holder = new ContentViewHolder(view);
        holder.posterImage = view.findViewById(R.id.search_result_poster);
        holder.titleText = view.findViewById(R.id.search_result_title);
        holder.subtitleText = view.findViewById(R.id.search_result_subtitle);
        holder.metaText2 = view.findViewById(R.id.search_result_program);
        holder.metaText4 = view.findViewById(R.id.search_result_live);
        holder.progressBar = view.findViewById(R.id.search_result_progress);
        holder.favoriteIcon = view.findViewById(R.id.search_result_favorite);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof ContentViewHolder)) {
            return;
        }
        ContentViewHolder holder = (ContentViewHolder) viewHolder;
        SearchResult result = (SearchResult) items.get(position);
        holder.titleText.setText(result.title);
        holder.subtitleText.setText(result.description != null ? result.description : "");
        if (result.imageUrl != null && !result.imageUrl.isEmpty()) {
            Glide.with(holder.posterImage).load(result.imageUrl).apply(FilmsActivity.defaultImageOptions()).into(holder.posterImage);
        } else {
            Glide.with(holder.posterImage).clear(holder.posterImage);
            holder.posterImage.setImageResource(R.drawable.default_image);
        }
        try {
            holder.loadByType(Integer.parseInt(result.id), result.type);
        } catch (NumberFormatException e) {
            holder.favoriteIcon.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onResultClick(v, result);
        });
        holder.itemView.setOnLongClickListener(v -> onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(v, result));
    }

    /** Near the end of the results, asks once for the next page. */
    public final void maybeLoadMore(int lastVisiblePosition) {
        if (canLoadMore && !isLoadingMore && onLoadMoreListener != null && lastVisiblePosition >= items.size() - 4) {
            setLoadingMore(true);
            onLoadMoreListener.onLoadMore(currentPage + 1);
        }
    }
}
