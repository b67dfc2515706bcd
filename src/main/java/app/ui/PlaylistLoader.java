/*
 * Backs the side panel with a mixed list of film and episode objects, drawn as plain text rows.
 * updateFilms fills the list and recomputes the highlighted row. Binding then reads items and
 * currentIndex, and each row's click listener carries its own item.
 */
package app.ui;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Related content of the player's side panel: films of the same group or episodes of the same
 * series. A click plays the item (DispatchClickListener kind 7); currentIndex marks the item
 * playing, -1 when none.
 */
public final class PlaylistLoader extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final VideoPlayerActivity activity;
    /**
     * Holds FilmEntity or EpisodeEntity objects; onBindViewHolder casts anything that is not a
     * film to EpisodeEntity.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    public int currentIndex = -1;

    public PlaylistLoader(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    /** Replaces the list; the current film or episode sets currentIndex. */
    public void updateFilms(List<?> list, FilmEntity currentFilm, EpisodeEntity currentEpisode) {
        items.clear();
        // A null list leaves the panel empty.
        if (list != null) items.addAll(list);
        currentIndex = -1;
        // The loop does not stop at a match, so an item listed twice highlights its last copy.
        // Films match on id with ==; episodes match with TextUtils.equals, which also accepts null
        // ids.
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (currentFilm != null && o instanceof FilmEntity && ((FilmEntity) o).id == currentFilm.id
                    || currentEpisode != null && o instanceof EpisodeEntity && TextUtils.equals(((EpisodeEntity) o).id, currentEpisode.id)) {
                currentIndex = i;
            }
        }
        // Every row is rebound, since any row may have gained or lost the highlight.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code. They are focusable so a remote can move through them, and the
        // padding is in pixels.
        TextView view = new TextView(parent.getContext());
        view.setFocusable(true);
        view.setPadding(24, 16, 24, 16);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(item instanceof FilmEntity ? ((FilmEntity) item).title : ((EpisodeEntity) item).getTitle());
        // The selected state marks the item playing; with currentIndex at -1, no row is selected.
        view.setSelected(position == currentIndex);
        view.setOnClickListener(new DispatchClickListener(this, item, 7));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
