/*
 * Compares two films or series under the chosen sort option, and applies the sort direction by
 * negating the result. The field readers handle both entity types and give neutral values (0 or
 * null) for anything else, so mixed lists sort without cast errors.
 */
package app.ui;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

import java.util.Comparator;

/**
 * Order of the films screen's sort dialog: "nom" (title), "date" (release year), "date_ajout"
 * (date added) or "note" (rating), ascending or descending. Films and series sort together.
 */
public final class MediaItemComparator implements Comparator<Object> {
    public final FilmsActivity activity;
    public final String option;
    public final boolean ascending;

    public MediaItemComparator(FilmsActivity activity, String option, boolean ascending) {
        this.activity = activity;
        this.option = option;
        this.ascending = ascending;
    }

    @Override
    public int compare(Object a, Object b) {
        int result;
        switch (option) {
            case "nom": {
                String ta = FilmsActivity.extractTitle(a);
                String tb = FilmsActivity.extractTitle(b);
                // A missing title counts as an empty string, so it sorts first in ascending order.
                // Case is ignored, so "alien" and "Alien" compare equal.
                result = String.CASE_INSENSITIVE_ORDER.compare(ta != null ? ta : "", tb != null ? tb : "");
                break;
            }
            case "date":
                // Items without a year read as 0, which puts them before every real year when
                // ascending.
                result = Integer.compare(year(a), year(b));
                break;
            case "note":
                // Ratings are stored as text and compared as parsed floats.
                result = Float.compare(FilmsActivity.safeParseRating(rating(a)), FilmsActivity.safeParseRating(rating(b)));
                break;
            default:
                // Any option not matched above, "date_ajout" included, sorts by date added.
                result = Long.compare(addedAt(a), addedAt(b));
                break;
        }
        // Negation reverses the order: with ascending false, a result of 1 becomes -1.
        return ascending ? result : -result;
    }

    private static int year(Object item) {
        // A film's year can be null and is checked before unboxing, while a series' year is read
        // directly.
        if (item instanceof FilmEntity && ((FilmEntity) item).year != null) return ((FilmEntity) item).year;
        if (item instanceof SerieEntity) return ((SerieEntity) item).year;
        return 0;
    }

    private static String rating(Object item) {
        if (item instanceof FilmEntity) return ((FilmEntity) item).rating;
        if (item instanceof SerieEntity) return ((SerieEntity) item).rating;
        return null;
    }

    private static long addedAt(Object item) {
        if (item instanceof FilmEntity) return ((FilmEntity) item).addedAt;
        if (item instanceof SerieEntity) return ((SerieEntity) item).addedAt;
        return 0L;
    }
}
