/*
 * For kind 0, supplies the progress row and favourite flag of one film for the activity's user and
 * playlist. For any other kind, supplies the episode map a DataHolder returns for the id.
 */
package app.ui;

import android.util.Log;
import android.util.Pair;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

import java.util.function.Supplier;

/**
 * Background supplier. Kind 0 loads the favourite flag and the progress of a
 * film for {@link FilmDetailsActivity}; any other kind asks a {@link DataHolder}
 * for the episodes of the given id.
 */
public final class FilmDetailsLoader implements Supplier {

	public final int kind;
	public final Object source;
	public final int filmId;

	public FilmDetailsLoader(Object source, int filmId, int kind) {
		this.kind = kind;
		this.source = source;
		this.filmId = filmId;
	}

	@Override
	public final Object get() {
		Object source = this.source;
		switch (kind) {
		case 0:
			    FilmDetailsActivity activity = (FilmDetailsActivity) source;
			    long _bgStart = System.currentTimeMillis();
			    FilmProgressEntity _bgProgress = null;
			    boolean _bgIsFav = false;
			    try {
			        long _bgFavStart = System.currentTimeMillis();
			        // The id is cast to long, so it is boxed as a Long before the contains check.
			        _bgIsFav = activity.database.movieFavoriteDao().getFavoriteIds(activity.userId, activity.playlistId).contains((long) filmId);
			        Log.d("FilmDetailsActivity", "[PERF BG] DAO isFavorite: " + (System.currentTimeMillis() - _bgFavStart) + " ms");
			        long _bgProgStart = System.currentTimeMillis();
			        _bgProgress = activity.database.filmProgressDao().getProgress(filmId, activity.userId, activity.playlistId);
			        Log.d("FilmDetailsActivity", "[PERF BG] DAO getProgress: " + (System.currentTimeMillis() - _bgProgStart) + " ms");
			    } catch (Exception e) {
			        // Either DAO failure is logged and leaves the defaults. If the favourite read
			        // fails, progress stays null and the flag false; if only the progress read
			        // fails, the flag already read is kept.
			        Log.e("FilmDetailsActivity", "Erreur chargement données Progression/Favoris film en arrière-plan", e);
			    }
			    Log.d("FilmDetailsActivity", "[PERF BG] Tâche background (Progression/Favoris) terminée: " + (System.currentTimeMillis() - _bgStart) + " ms");
			    // The first element is the progress, possibly null; the second is the boxed
			    // favourite flag.
			    return Pair.create(_bgProgress, _bgIsFav);
		
		default:
	        return ((DataHolder) source).getEpisodesMap(filmId);
        
	}
}

}
