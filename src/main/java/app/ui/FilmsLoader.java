/*
 * Callable that loads films or series for the group whose id is the query's id, limited to
 * rangeStart and rangeEnd. A type of "films", in any letter case, selects films; every other value
 * selects series. Custom groups are loaded whole through FilmsActivity helpers and then cut by
 * slicePage, while other groups are paged by the DAO, and both paths are given 20 and
 * query.totalPages.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class FilmsLoader implements Callable {
    public final FilmsActivity activity;
    public final PagedListState query;
    public final String type;
    public final long rangeStart;
    public final long rangeEnd;

    public FilmsLoader(FilmsActivity filmsActivity, PagedListState listLoadQuery, String str, long j, long j2) {
        this.activity = filmsActivity;
        this.query = listLoadQuery;
        this.type = str;
        this.rangeStart = j;
        this.rangeEnd = j2;
    }

    @Override
    public final Object call() {
        DecelerateInterpolator decelerateInterpolator = FilmsActivity.decelerateInterpolator;
        AppDatabase appDb = AppDatabase.getInstance(this.activity.getApplicationContext());
        final List arrayList = new ArrayList();
        PagedListState query = this.query;
        long j = query.id;
        // A null group, as for an unknown id, takes the DAO path rather than the custom one.
        GroupEntity group = appDb.groupDao().findById(j);
        if ("films".equalsIgnoreCase(type)) {
            if (group != null && group.isCustom()) {
                final List customFilms = FilmsActivity.loadCustomFilms(appDb, j, this.rangeStart, this.rangeEnd);
                // The custom list is copied into a new ArrayList before slicing, so slicePage
                // works on its own list.
                arrayList.addAll(FilmsActivity.slicePage(new java.util.ArrayList(customFilms), 20, query.totalPages));
            } else {
                arrayList.addAll(appDb.filmDao().getFilmsByGroup(this.rangeStart, this.rangeEnd, j, 20, query.totalPages));
            }
        } else {
            if (group != null && group.isCustom()) {
                final List customSeries = FilmsActivity.loadCustomSeries(appDb, j, this.rangeStart, this.rangeEnd);
                arrayList.addAll(FilmsActivity.slicePage(new java.util.ArrayList(customSeries), 20, query.totalPages));
            } else {
                arrayList.addAll(appDb.serieDao().getSeriesByGroup(this.rangeStart, this.rangeEnd, j, 20, query.totalPages));
            }
        }
        return arrayList;
    }
}
