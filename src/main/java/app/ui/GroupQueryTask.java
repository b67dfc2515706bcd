/*
 * Builds the rows of FilmsActivity's grouped view as PagedListState objects. For each group of the
 * type it counts the items, skips empty groups and loads a first page through FilmsLoader. The row
 * fields are reused here: currentPage holds the total count and totalPages the loaded count, and
 * hasMore is derived from the two.
 */
package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Builds the rows of the grouped view off the main thread: one row per visible group of the type
 * (the virtual "all" group left out), with its item count and its first page of posters. Empty
 * groups get no row.
 */
public final class GroupQueryTask implements Callable<ArrayList> {
    public static final int FIRST_PAGE = 20;

    public final FilmsActivity activity;
    public final String type;
    public final int kind;
    public final long playlistId;
    public final long userId;

    public GroupQueryTask(FilmsActivity activity, String type, int kind, long playlistId, long userId) {
        this.activity = activity;
        this.type = type;
        this.kind = kind;
        this.playlistId = playlistId;
        this.userId = userId;
    }

    @Override
    public ArrayList call() throws Exception {
        AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
        // The type key is normalized first, so any spelling that maps to "series" reads the series
        // tables; every other type counts as films.
        boolean series = "series".equalsIgnoreCase(FilmsActivity.normalizeTypeKey(type));
        ArrayList rows = new ArrayList();
        List<GroupEntity> groups = activity.loadGroups(db, type);
        for (GroupEntity group : groups) {
            if (FilmsActivity.isAllGroup(group.getId())) continue;
            String name = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
            PagedListState row = new PagedListState(group.getId(), name, null);
            if (group.isCustom()) {
                // Custom groups are counted by loading their whole list and taking its size, not
                // by a count query.
                row.currentPage = series ? FilmsActivity.loadCustomSeries(db, group.getId(), userId, playlistId).size()
                        : FilmsActivity.loadCustomFilms(db, group.getId(), userId, playlistId).size();
            } else {
                row.currentPage = series ? db.serieDao().countByGroup(userId, playlistId, group.getId())
                        : db.filmDao().countByGroup(userId, playlistId, group.getId());
            }
            if (row.currentPage <= 0) continue;
            row.items.addAll((List) new FilmsLoader(activity, row, series ? "series" : "films", userId, playlistId).call());
            row.totalPages = row.items.size();
            // Example: a group of 45 items with 20 loaded gives hasMore true; 12 loaded out of 12
            // gives false.
            row.hasMore = row.totalPages < row.currentPage;
            rows.add(row);
        }
        return rows;
    }
}
