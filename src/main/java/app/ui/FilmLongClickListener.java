package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmDetailsActivity;

import ui.FilmDetailsClickListener;

/**
 * Long clicks shared by several lists; kind picks the action. Kind 1: a long press on the film
 * screen's Watch button plays the film from the beginning, whatever the saved position.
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
        return false;
    }
}
