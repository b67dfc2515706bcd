package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.List;

import ui.FilmsEventListener;

/**
 * Poster grid of the films screen: one card per film or series with its poster and title, and a
 * badge on watched items. Focus and choice of a card go back to the screen.
 */
public class EntityList extends RecyclerView.Adapter<EntityList.CardHolder> {

    public final Context context;
    public final int kind;
    public ArrayList items;
    public FilmsScreenCallback screenCallback;
    public FilmsEventListener itemListener;
    public FilmsEventListener focusCallback;
    public FilmsEventListener itemCallback;
    public PositionListener positionListener;
    public View.OnFocusChangeListener focusListener;
    /** The card that had focus last, given focus back when a menu over the grid closes. */
    public View lastFocusedView;
    /** The screen, told of favourite changes made from a card's menu (DispatchClickListener). */
    public Object listener;
    public boolean watchedBadgeEnabled;
    public final ViewPreloadSizeProvider sizeProvider = new ViewPreloadSizeProvider();

    public EntityList(Context context, FilmsScreenCallback screenCallback, ArrayList items, int kind) {
        this.context = context;
        this.screenCallback = screenCallback;
        this.listener = screenCallback;
        this.items = items != null ? items : new ArrayList();
        this.kind = kind;
    }

    public final void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.focusListener = listener;
    }

    /** Replaces the shown items. */
    public final void setItems(List newItems) {
        items = new ArrayList(newItems != null ? newItems : new ArrayList());
        notifyDataSetChanged();
    }

    /** Appends a loaded page after the shown items. */
    public final void addItems(List page) {
        if (page == null || page.isEmpty()) return;
        int start = items.size();
        items.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    public final void updateItems(List newItems) {
        setItems(newItems);
    }

    public final void submitItems(List newItems) {
        setItems(newItems);
    }

    /** True once the grid has items to show. */
    public final boolean isReady() {
        return !items.isEmpty();
    }

    /** The screen told of favourite changes made from a card's menu (the favourite button's name). */
    public final FilmsScreenCallback getListener() {
        return screenCallback;
    }

    /** The card's menu popup, when one is shown. */
    public android.widget.PopupWindow popup;

    /** Closes the card's menu popup; its dismiss listener gives focus back to the card. */
    public final void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    public final Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Marks the film with this id as watched or not and redraws its card. */
    public final void setWatched(int filmId, boolean watched) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof FilmEntity && ((FilmEntity) item).id == filmId) {
                ((FilmEntity) item).watched = watched;
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_film_card, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        Object item = items.get(position);
        String title = null;
        String poster = null;
        boolean watched = false;
        if (item instanceof FilmEntity) {
            FilmEntity film = (FilmEntity) item;
            title = film.title != null ? film.title : film.name;
            poster = film.posterUrl;
            watched = film.watched;
        } else if (item instanceof SerieEntity) {
            SerieEntity serie = (SerieEntity) item;
            title = serie.title != null ? serie.title : serie.name;
            poster = serie.cover != null ? serie.cover : serie.posterUrl;
            watched = serie.watched;
        }
        holder.title.setText(title);
        holder.watchedBadge.setVisibility(watchedBadgeEnabled && watched ? View.VISIBLE : View.GONE);
        if (poster != null && !poster.isEmpty()) {
            Glide.with(holder.poster).load(poster).apply(FilmsActivity.defaultImageOptions()).into(holder.poster);
        } else {
            Glide.with(holder.poster).clear(holder.poster);
            holder.poster.setImageResource(R.drawable.default_image);
        }
        sizeProvider.setView(holder.poster);
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            int pos = holder.getBindingAdapterPosition();
            if (hasFocus) {
                lastFocusedView = v;
            }
            FilmsEventListener listener = itemListener != null ? itemListener : (focusCallback != null ? focusCallback : itemCallback);
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemFocusChanged(pos, v, hasFocus);
            }
            if (focusListener != null) {
                focusListener.onFocusChange(v, hasFocus);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (positionListener != null) {
                positionListener.onPositionSelected(pos);
            } else if (screenCallback != null) {
                screenCallback.openItem(items.get(pos));
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) showCardMenu(v, items.get(pos));
            return true;
        });
    }

    /**
     * The card's menu: its favourite button, styled and bound by a FavoriteButtonBinder once the
     * favourite state is known; closing it gives focus back to the card (DismissDispatcher).
     */
    public final void showCardMenu(View card, Object item) {
        if (!(item instanceof FilmEntity) && !(item instanceof SerieEntity)) return;
        android.widget.LinearLayout container = new android.widget.LinearLayout(context);
        ImageView star = new ImageView(context);
        TextView label = new TextView(context);
        container.addView(star);
        container.addView(label);
        container.setFocusable(true);
        container.setEnabled(false);
        lastFocusedView = card;
        popup = new android.widget.PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOnDismissListener(new DismissDispatcher(this, this instanceof app.epg.FilmCardBinder ? 3 : 1));
        popup.showAsDropDown(card);
        int kind = (this instanceof app.epg.FilmCardBinder ? 2 : 0) + (item instanceof SerieEntity ? 1 : 0);
        FavoriteButtonBinder binder = new FavoriteButtonBinder(this, star, label, container, (android.os.Parcelable) item, item, kind);
        java.util.function.Consumer onState = state -> container.post(() -> binder.accept(state));
        if (item instanceof FilmEntity) {
            FavoriteRepository.getInstance(context).loadFilmFavorite(((FilmEntity) item).id, onState);
        } else {
            FavoriteRepository.getInstance(context).loadSeriesFavorite(((SerieEntity) item).id, onState);
        }
    }

    public static final class CardHolder extends RecyclerView.ViewHolder {
        public final ImageView poster;
        public final TextView title;
        public final View watchedBadge;

        public CardHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.ivFilmThumbnail);
            title = itemView.findViewById(R.id.film_card_title);
            watchedBadge = itemView.findViewById(R.id.film_card_watched);
        }
    }
}
