package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmDetailsActivity;

import ui.FilmDetailsClickListener;

/**
 * Long clicks shared by several lists; kind picks the action. Kind 1: a long press on the film
 * screen's Watch button plays the film from the beginning, whatever the saved position. Kind 2: a
 * long press on a group of the group management list opens its options.
 */
public final class FilmLongClickListener implements View.OnLongClickListener {
    public final Object target;
    public final int kind;

    public FilmLongClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View view) {
        if (kind == 1) {
            FilmDetailsActivity activity = (FilmDetailsActivity) target;
            if (activity.film == null) return false;
            FilmDetailsClickListener.startPlayer(activity, null);
            return true;
        }
        if (kind == 2) {
            // A group row of the group management list: its options (rename).
            BadgeHolder holder = (BadgeHolder) target;
            int position = holder.getBindingAdapterPosition();
            if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return false;
            ((com.albevo.wave_iptv.GroupListFragment) holder.adapter.getHost()).showGroupOptions(position);
            return true;
        }
        return false;
    }
}
