package app.ui;

import android.view.View;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.Map;

/**
 * Applies the LiveData streams the films screen observes, kind fixing the stream: 0 and 1 the
 * favourites (the favourites list is reloaded while it is shown), 2 and 6 the item counts per
 * group (the drawer's counts), 3 the poster cache (the grid is redrawn), 4 the loading state,
 * 5 the active playlist of the session (content is loaded for it), 7 the update state (content
 * is reloaded once per finished update).
 */
public final class LiveDataObserver3 implements Observer {
    public final FilmsActivity activity;
    public final int kind;

    public LiveDataObserver3(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        FilmsActivity a = activity;
        switch (kind) {
            case 0:
            case 1:
                if (a.favoritesMode) {
                    a.showFavorites();
                }
                a.updateClearButton();
                break;
            case 2:
            case 6:
                if (value instanceof Map && a.groupsAdapter != null) {
                    a.groupsAdapter.update((Map) value, (Map) value);
                }
                break;
            case 3:
                if (a.adapter != null) {
                    a.adapter.notifyDataSetChanged();
                }
                break;
            case 4:
                if (a.loadingView != null) {
                    a.loadingView.setVisibility(Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
                }
                break;
            case 7: {
                model.UpdateState state = (model.UpdateState) value;
                if (state != null && !state.isUpdating && state.completedAt > a.lastCompletedTime) {
                    // The counts are read again, as after a change of content, and the screen
                    // opens the imported content as it does at its start.
                    AppCache.clear();
                    a.countsPreloaded = false;
                    a.loadGroupData();
                    a.loadInitialContent();
                    a.lastCompletedTime = state.completedAt;
                }
                break;
            }
            default: {
                Long playlistId = (Long) value;
                if (playlistId == null || playlistId == -1L) {
                    a.showEmptyMessage(null);
                    return;
                }
                long profileId = a.countsStore.getProfileId();
                a.loadInBackground(a.countsStore.getUserId());
                a.executor.execute(new DispatchTask(a, playlistId, profileId, 5));
                break;
            }
        }
    }
}
