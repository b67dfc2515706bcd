package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.FilmEntity;

import java.util.function.Function;

/**
 * Failure callback for one film's API call. It drops the film's key from loadingKeys so the film
 * isn't left pending, then refreshes the adapter.
 */
public final class FilmErrorHandler implements Function {

    public final SearchResultsAdapter adapter;
    public final FilmEntity film;
    public final String filmKey;

    public FilmErrorHandler(SearchResultsAdapter adapter, FilmEntity film, String filmKey) {
        this.adapter = adapter;
        this.film = film;
        this.filmKey = filmKey;
    }

    @Override
    public final Object apply(Object obj) {
        Throwable thr = (Throwable) obj;
        SearchResultsAdapter adapter = this.adapter;
        adapter.getClass();
        String str = film.title;
        Log.e("GlobalSearchAdapter", "\u00c9chec de l'appel API pour le film " + str + " (" + this.filmKey + ")", thr);
        adapter.loadingKeys.remove(this.filmKey);
        adapter.activity.runOnUiThread(adapter::refresh);
        return null;
    }
}
