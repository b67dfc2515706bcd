/*
 * A single long-click listener class serves two unrelated cases, and target and item are cast to
 * different types depending on kind. A wrong pairing throws ClassCastException at the first cast.
 * Any other kind returns false, so the press stays unconsumed. Kind 5 stores a progress row on the
 * activity's executor and then, on the UI thread, refreshes the progress map, the season list and
 * the start/resume button in that order.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.Toast;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.oscar.flix.R;

/** Long clicks on list items, chosen by kind. Kind 4: a group card locks or unlocks its group. Kind 5: the series Start button marks its episode watched. */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final Object target;
    public final Object item;
    public final int kind;

    public ItemLongClickListener(Object target, Object item, int kind) {
        this.target = target;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View view) {
        if (kind == 4) {
            // A group card of the group visibility list: locks or unlocks the group.
            MixedItemAdapter adapter = (MixedItemAdapter) target;
            // A holder that is no longer bound reports a negative position, which the next check
            // rejects.
            int position = ((app.ui.GroupCardHolder) item).getBindingAdapterPosition();
            // The press is left unconsumed when there is no fragment or the position is outside
            // the visibility list.
            if (adapter.fragment == null || position < 0 || position >= adapter.getVisibilityItems().size()) return false;
            adapter.fragment.toggleGroupLock(adapter.getVisibilityItems().get(position));
            return true;
        }
        if (kind != 5) return false;
        SerieDetailsActivity act = (SerieDetailsActivity) target;
        EpisodeEntity episode = (EpisodeEntity) item;
        // This builds a complete watched record for the episode; lastWatchedDate is the current
        // wall-clock time.
        EpisodeProgressEntity progress = new EpisodeProgressEntity();
        progress.userId = act.userId;
        progress.playlistId = act.playlistId;
        progress.episodeId = episode.id;
        progress.serieId = episode.seriesId;
        progress.seasonNumber = episode.seasonNumber;
        progress.isWatched = true;
        progress.lastWatchedDate = System.currentTimeMillis();
        // The insert runs off the main thread. The UI refresh is posted only after it returns, so
        // the screen changes after the row is stored.
        act.executor.execute(() -> {
            act.database.episodeProgressDao().insert(progress);
            act.runOnUiThread(() -> {
                // The in-memory map is updated first, then that same map object is handed to the
                // season adapter before the button is rebuilt.
                act.updateEpisodeProgressMap(true, episode.id, 0L, 0L);
                if (act.seasonAdapter != null) act.seasonAdapter.updateProgressMap(act.episodeProgressMap);
                act.setupStartResumeButton();
                Toast.makeText(act, act.getString(R.string.toast_episode_marque_vu), Toast.LENGTH_SHORT).show();
            });
        });
        // Consumed immediately, before the background insert finishes.
        return true;
    }
}
