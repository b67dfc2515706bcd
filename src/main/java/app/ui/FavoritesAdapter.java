/*
 * Adapter for the favourites panel, built on ListAdapter's background diffing. submitFavorites
 * turns the favourites into one leading EmptyItem followed by one ChannelItem per non-null entry.
 * View types come from each item's count(): type 0 inflates the clear_all_favorites_item layout
 * into a SearchResultViewHolder, and any other type inflates favorite_item into a
 * FavoriteChannelViewHolder. Both binding paths check the holder type and the item type together,
 * so a mismatch binds nothing. A "PAYLOAD_PROGRESS_UPDATE" payload refreshes only a row's progress
 * bar. Every other bind redraws the whole row through the holder's bind method, with the panel
 * manager as listener.
 */
package app.ui;

import app.text.LogMessageBuilder;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import app.util.DownloadProgress;

import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FavoritesAdapter extends androidx.recyclerview.widget.ListAdapter<Object, androidx.recyclerview.widget.RecyclerView.ViewHolder> {
    /**
     * One static diff callback is shared by every adapter instance.
     */
    public static final ItemDiffCallback diffCallback = new ItemDiffCallback(3);
    public final Activity activity;
    public final FavoritesPanelManager listener;

    public FavoritesAdapter(Activity activity, FavoritesPanelManager listener) {
        super(diffCallback);
        this.activity = activity;
        this.listener = listener;
    }

    public final void submitFavorites(ArrayList favorites) {
        ArrayList items = new ArrayList();
        // An empty input produces an empty list, so the leading row never appears alone. For
        // example, [a, null, b] becomes [EmptyItem, ChannelItem(a), ChannelItem(b)].
        if (!favorites.isEmpty()) {
            items.add(new EmptyItem());
            Iterator it = favorites.iterator();
            while (it.hasNext()) {
                ChannelEntry2 entry = (ChannelEntry2) it.next();
                if (entry != null) {
                    items.add(new ChannelItem(entry));
                }
            }
        }
        // submitList diffs against the current list, so the displayed rows change only after that
        // diff is applied.
        submitList(items);
    }

    /** The favourites update task's name for {@link #submitFavorites(ArrayList)}. */
    public final void submitItems(ArrayList favorites) {
        submitFavorites(favorites);
    }

    @Override
    public final int getItemCount() {
        // The count includes the leading EmptyItem whenever there are favourites.
        return getCurrentList().size();
    }

    @Override
    public final long getItemId(int position) {
        // Positions out of range, the leading row, and favourites with a null entry or channel all
        // return -1. This means several rows can share -1.
        if (position >= 0) {
            List differ = getCurrentList();
            if (position < differ.size()) {
                CountProvider item = (CountProvider) differ.get(position);
                if (item instanceof EmptyItem) return -1L;
                if (item instanceof ChannelItem) {
                    ChannelEntry2 entry = ((ChannelItem) item).entry;
                    return entry != null && entry.channel != null ? entry.channel.channelId : -1L;
                }
            }
        }
        return -1L;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position >= 0) {
            List differ = getCurrentList();
            if (position < differ.size()) {
                CountProvider item = (CountProvider) differ.get(position);
                // A null item, or a position that has become stale after a list swap, defaults to
                // type 1 and so uses the favourite layout.
                return item != null ? item.count() : 1;
            }
        }
        return 1;
    }

    @Override
    public final void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        if (position >= 0) {
            List differ = getCurrentList();
            if (position < differ.size()) {
                CountProvider item = (CountProvider) differ.get(position);
                if (item == null) return;
                if (holder instanceof SearchResultViewHolder && (item instanceof EmptyItem)) {
                    ((SearchResultViewHolder) holder).bind(this.listener);
                    return;
                }
                if (holder instanceof FavoriteChannelViewHolder && (item instanceof ChannelItem)) {
                    ChannelEntry2 entry = ((ChannelItem) item).entry;
                    ((FavoriteChannelViewHolder) holder).bind(entry, this.listener, this.activity);
                }
            }
        }
    }

    @Override
    public final void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position, List payloads) {
        if (position >= 0) {
            List differ = getCurrentList();
            if (position < differ.size()) {
                CountProvider item = (CountProvider) differ.get(position);
                if (item == null) return;

                if (holder instanceof FavoriteChannelViewHolder && (item instanceof ChannelItem)) {
                    ChannelEntry2 entry = ((ChannelItem) item).entry;
                    FavoriteChannelViewHolder favHolder = (FavoriteChannelViewHolder) holder;
                    // An empty payload list means a full bind.
                    if (payloads.isEmpty()) {
                        favHolder.bind(entry, this.listener, this.activity);
                        return;
                    }
                    for (Object payload : payloads) {
                        // The first progress payload is handled and the method returns, so any
                        // other payloads are ignored. When no payload matches, the loop ends and
                        // the row gets a full bind.
                        if ("PAYLOAD_PROGRESS_UPDATE".equals(payload)) {
                            Context context = favHolder.itemView.getContext();
                            ProgressBar pb = favHolder.progress;
                            if (context == null) {
                                pb.setVisibility(View.GONE);
                            } else {
                                DownloadProgress state = DownloadProgress.compute(context, entry.startTime, entry.endTime);
                                // A null, inactive or invalid result hides the bar and clears the
                                // row's selected state.
                                if (state == null || !state.active || !state.isValid()) {
                                    pb.setVisibility(View.GONE);
                                    favHolder.itemView.setSelected(false);
                                } else {
                                    // The computed progress is written back to the entry as well
                                    // as to the bar, and the row is marked selected while the bar
                                    // shows.
                                    entry.progress = state.progress;
                                    pb.setProgress(state.progress);
                                    pb.setVisibility(View.VISIBLE);
                                    favHolder.programTitle.setVisibility(View.VISIBLE);
                                    favHolder.programTime.setVisibility(View.VISIBLE);
                                    favHolder.itemView.setSelected(true);
                                }
                            }
                            return;
                        }
                    }
                    favHolder.bind(entry, this.listener, this.activity);
                } else if (holder instanceof SearchResultViewHolder && (item instanceof EmptyItem)) {
                    ((SearchResultViewHolder) holder).bind(this.listener);
                }
            }
        }
    }

    @Override
    public final androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 0 gets the clear-all layout. Every other value, including the default 1
        // from getItemViewType, gets the favourite layout.
        if (viewType == 0) {
            View v = LogMessageBuilder.inflate(parent, R.layout.clear_all_favorites_item, parent, false);
            return new SearchResultViewHolder(v);
        }
        View v = LogMessageBuilder.inflate(parent, R.layout.favorite_item, parent, false);
        return new FavoriteChannelViewHolder(v);
    }
}
