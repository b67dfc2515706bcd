package app.ui;

import android.widget.Toast;

import com.albevo.wave_iptv.FilmsActivity;
import com.oscar.flix.R;

/**
 * Outcome of a films screen database job, told on the main thread. Kinds 11 and 12 come from the
 * session check of a playlist without server credentials (not an "id" playlist, or one missing a
 * credential): its content is in the database, so the content is loaded without the server (only
 * the detail lookups need it). 24 says the favourites were cleared and reloads them; 8, 16, 17,
 * 23 and 25 report a failure.
 */
public final class ErrorToastRunnable implements Runnable {
    public final FilmsActivity activity;
    public final int kind;

    public ErrorToastRunnable(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        FilmsActivity a = activity;
        switch (kind) {
            case 11:
            case 12:
                a.loadInitialContent();
                break;
            case 24:
                Toast.makeText(a, a.getString(R.string.films_favorites_cleared), Toast.LENGTH_SHORT).show();
                AppCache.clear();
                a.countsPreloaded = false;
                if (a.favoritesMode) {
                    a.showFavorites();
                }
                a.updateClearButton();
                break;
            case 16:
            case 23:
                Toast.makeText(a, a.getString(R.string.toast_session_invalide), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(a, a.getString(R.string.btn_erreur_lors_du_chargement_des_donnees), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
