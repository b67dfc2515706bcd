/*
 * Called with the group picked for an item; it resolves the current user and playlist, extracts
 * the film or series id and queues CustomGroupItemAdder on the activity's background executor,
 * returning Unit in every case.
 */
package app.ui;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Adds the selected film or series to the chosen group on the background executor
public final class FilmGroupCallback implements Function1 {
    public final FilmsActivity activity;
    public final Object item;
    public final String label;

    public FilmGroupCallback(FilmsActivity filmsActivity, Object obj, String str) {
        this.activity = filmsActivity;
        this.item = obj;
        this.label = str;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        final GroupEntity groupEntity = (GroupEntity) obj;
        // A missing counts store yields -1 for both ids, which the next check handles like any
        // unset id and stops.
        long userId = this.activity.countsStore != null ? this.activity.countsStore.getUserId() : -1L;
        long playlistId = this.activity.countsStore != null ? this.activity.countsStore.getPlaylistId() : -1L;
        if (userId == -1 || playlistId == -1) {
            this.activity.runOnUiThread(new FilmsUiTask(this.activity, 29));
            return Unit.INSTANCE;
        }
        Object obj2 = this.item;
        long j;
        if (obj2 instanceof FilmEntity) {
            j = ((FilmEntity) obj2).id;
        } else if (obj2 instanceof SerieEntity) {
            j = ((SerieEntity) obj2).id;
        } else {
            // Items that are neither films nor series are ignored without any message.
            return Unit.INSTANCE;
        }
        this.activity.backgroundExecutor.execute(new CustomGroupItemAdder(this.activity, groupEntity, userId, playlistId, this.label, j));
        return Unit.INSTANCE;
    }
}
