/*
 * Groups the film details screen's deferred actions into one Runnable whose kind picks the action,
 * reading and writing the FilmDetailsActivity's fields directly. Some kinds chain into others:
 * kind 2 posts kind 4 to the main handler, and kind 4 posts kind 7 onto the summary view. As a
 * result the summary text is set before its overflow is checked. Kinds 6 and 8 re-render the film
 * only while the activity is neither finishing nor destroyed. The last two kinds look up the
 * playlist and, for an "id" playlist, build API credentials and load the film from the server,
 * logging any exception instead of propagating it.
 */
package app.ui;

import android.widget.TextView;

import app.net.ApiCredentials;
import app.util.DateUtils;
import com.oscar.flix.R;

/**
 * Tâches de l'écran de détails d'un film, choisies par 'kind'.
 */
public final class FilmDetailsTask implements Runnable {

    /**
     * Values above 11 all take the default branch.
     */
    public final int kind;
    public final com.albevo.wave_iptv.FilmDetailsActivity activity;

    public FilmDetailsTask(com.albevo.wave_iptv.FilmDetailsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        com.albevo.wave_iptv.FilmDetailsActivity act = activity;
        switch (kind) {
            case 0:
                act.updateProgressButton(null);
                break;
            case 1:
                // The date is formatted on whichever thread runs this task; only the resulting
                // text is handed to the main handler as a UiTask of kind 15.
                String formatted = DateUtils.formatReleaseDate(act.releaseDate);
                act.mainHandler
                        .post(new UiTask(act, formatted, 15));
                break;
            case 2:
                act.mainHandler.post(new FilmDetailsTask(act, 4));
                break;
            case 3:
                // The flag check keeps this path from starting the enter transition again once it
                // has been started.
                if (!act.enterTransitionStarted) {
                    act.startEnterTransitionOnce();
                }
                break;
            case 4:
                TextView summaryView = act.summaryView;
                CharSequence summaryText = act.summary;

                summaryView.setText(summaryText);
                if (act.summaryView != null) {
                    act.summaryView.setVisibility(android.view.View.VISIBLE);
                }
                // The overflow check is posted to the view rather than run here, so it runs after
                // this task returns and the view has taken the new text.
                act.summaryView.post(new FilmDetailsTask(act, 7));
                break;
            case 5:
                act.summaryView.updateScrollingState();
                break;
            case 6:
                // pendingDisplay is cleared before rendering, so a second queued kind-6 task finds
                // it false and does nothing; a null film also skips rendering.
                if (act.pendingDisplay && act.film != null && !act.isFinishing() && !act.isDestroyed()) {
                    act.pendingDisplay = false;
                    act.applyFilmEntity(act.film);
                    act.displayFilmDetails();
                    // TextUtils.isEmpty is true for both null and "", so neither starts a backdrop
                    // load.
                    if (!android.text.TextUtils.isEmpty(act.backdropUrl)) {
                        act.loadBackdrop(act.backdropUrl);
                    }
                    act.onDetailsDisplayed();
                }
                break;
            case 7:
                if (act.summaryView.getLineCount() > act.summaryView.getMaxLines()) {
                    act.summaryView.invalidate();
                }
                break;
            case 8:
                if (!act.isFinishing() && !act.isDestroyed()) {
                    // The returned pair drives the rest: second gates the backdrop load and first
                    // is passed with the poster's current drawable to the background loader.
                    FlagPair flags = act.applyFilmEntity(act.film);
                    act.displayFilmDetails();
                    if (flags.second && !android.text.TextUtils.isEmpty(act.backdropUrl)) {
                        act.loadBackdrop(act.backdropUrl);
                    }
                    act.loadPosterBackground(act.posterImage.getDrawable(), flags.first);
                    // The remote details fetch is started last, after the locally held film data
                    // is already displayed.
                    act.fetchTmdbDetails();
                }
                break;
            case 9:
                act.updateFavoriteButton();
                String toastMessage;
                // The favorite flag, already toggled by the time this runs, picks the added or
                // removed message; the film title is formatted into either one.
                if (act.favorite) {
                    toastMessage = act.getString(R.string.toast_film_ajoute_favoris_format, act.filmTitle);
                } else {
                    toastMessage = act.getString(R.string.toast_film_retire_favoris_format, act.filmTitle);
                }
                android.widget.Toast.makeText(act, toastMessage, android.widget.Toast.LENGTH_SHORT).show();
                // The result is set on every toggle, whether the film was added or removed.
                act.setResultWithFilm();
                break;
            case 10:
                break;
            case 11:
                try {
                    com.albevo.wave_iptv.entity.PlaylistEntity ped =
                            act.database.playlistDao().getPlaylistById(act.playlistId);
                    // "id".equalsIgnoreCase(null) is false, so a playlist with no type is skipped
                    // without an exception, and "ID" matches as well as "id".
                    if (ped != null && "id".equalsIgnoreCase(ped.getType())) {
                        ApiCredentials creds = com.albevo.wave_iptv.FilmDetailsActivity.createIdApi(
                                ped.getServerUrl(), ped.getUsername(), ped.getPassword());
                        // Null credentials leave the film unloaded without any error.
                        if (creds != null) {
                            act.loadFilmFromServer(creds);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.w("FilmDetailsActivity",
                            "maybeFetchTmdbDetails: " + "erreur lors de la récupération des identifiants API", e);
                }
                break;
            default:
                // Same lookup and load as kind 11; only the prefix of the warning message differs.
                try {
                    com.albevo.wave_iptv.entity.PlaylistEntity ped =
                            act.database.playlistDao().getPlaylistById(act.playlistId);
                    if (ped != null && "id".equalsIgnoreCase(ped.getType())) {
                        ApiCredentials creds = com.albevo.wave_iptv.FilmDetailsActivity.createIdApi(
                                ped.getServerUrl(), ped.getUsername(), ped.getPassword());
                        if (creds != null) {
                            act.loadFilmFromServer(creds);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.w("FilmDetailsActivity",
                            "maybeFetchMissingMetadata: " + "erreur lors de la récupération des identifiants API", e);
                }
                break;
        }
    }
}
