/*
 * Turns import and progress broadcasts into UI updates on one of three hosts. For the two playlist
 * fragments, it reads the status text and percentage from UPDATE_STATUS, or the success flag and
 * message from UPDATE_COMPLETE, and hands them to runnables run on the host activity's UI thread.
 * For the series screen, it merges one episode's progress into the activity's progress map and
 * passes that map to the season adapter. If the episode belongs to the season on screen, it then
 * refreshes only that row of the episode list.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.PlaylistGeneralFragment;
import com.albevo.wave_iptv.PlaylistSettingsFragment;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One receiver type serves three targets picked by mode: 0 PlaylistGeneralFragment, 1
 * PlaylistSettingsFragment, 2 SerieDetailsActivity; another mode's o() call is left out of the build.
 */
public final class ProgressBroadcastReceiver extends BroadcastReceiver {

    public final int mode;
    /**
     * Cast back in each branch to the host type that matches mode; a mismatched pair fails with
     * ClassCastException.
     */
    public final Object target;

    public ProgressBroadcastReceiver(Object playlistSettingsFragment, int i) {
        this.mode = i;
        this.target = playlistSettingsFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                PlaylistGeneralFragment playlistGeneralFragment = (PlaylistGeneralFragment) this.target;
                // A fragment detached from its activity ignores the broadcast, since there is no
                // activity to run the UI update on.
                if (playlistGeneralFragment.getActivity() != null) {
                    String action = intent.getAction();
                    if ("com.albevo.wave_iptv.UPDATE_STATUS".equals(action)) {
                        String status = intent.getStringExtra("status");
                        // Missing extras give a null status and 0 progress.
                        int progress = intent.getIntExtra("progress", 0);

                        playlistGeneralFragment.getActivity().runOnUiThread(new androidx.activity.o_2(this, status, progress, 11));
                        return;
                    }
                    if ("com.albevo.wave_iptv.UPDATE_COMPLETE".equals(action)) {
                        boolean success = intent.getBooleanExtra("success", false);
                        String message = intent.getStringExtra("message");
                        playlistGeneralFragment.getActivity().runOnUiThread(new ImportCompleteRunnable(this, success, message, 7));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // A null intent or action is checked first, because action.equals below would
                // otherwise throw.
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                try {
                    String action = intent.getAction();
                    int s = -1;
                    // Unknown actions leave s at -1 and are ignored.
                    if (action.equals("com.albevo.wave_iptv.UPDATE_COMPLETE")) {
                        s = 1;
                    } else if (action.equals("com.albevo.wave_iptv.UPDATE_STATUS")) {
                        s = 0;
                    }
                    PlaylistSettingsFragment playlistSettingsFragment = (PlaylistSettingsFragment) this.target;
                    switch (s) {
                        case 0:
                            String statusMessage = intent.getStringExtra("status");
                            int progress = intent.getIntExtra("progress", 0);
                            if (playlistSettingsFragment.getActivity() != null) {
                                playlistSettingsFragment.getActivity().runOnUiThread(
                                        new androidx.activity.o_2(this, statusMessage, progress, 12));
                                return;
                            }
                            return;
                        case 1:
                            boolean success = intent.getBooleanExtra("success", false);
                            String message = intent.getStringExtra("message");
                            // Cleared before the activity check, so the fragment leaves the
                            // updating state even when it is detached and no UI update is posted.
                            playlistSettingsFragment.isUpdating = false;
                            if (playlistSettingsFragment.getActivity() != null) {
                                playlistSettingsFragment.getActivity().runOnUiThread(new ImportCompleteRunnable(this, success, message, 8));
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    // Any exception while handling the broadcast is dropped, so a failing update
                    // never escapes onReceive.
                    return;
                }
            case 2:
                // The episode id arrives as a string, and progress is a long that defaults to 0.
                String stringExtra = intent.getStringExtra("episodeId");
                long longExtra = intent.getLongExtra("progress", 0L);
                // Without an episode id nothing is updated and the method returns.
                if (stringExtra != null) {
                    SerieDetailsActivity serieDetailsActivity = (SerieDetailsActivity) this.target;
                    ConcurrentHashMap concurrentHashMap = serieDetailsActivity.episodeProgressMap;
                    EpisodeProgressEntity episodeProgressEntity = concurrentHashMap != null ? (EpisodeProgressEntity) concurrentHashMap.get(stringExtra) : null;

                    // Extras take precedence. Otherwise the cached entry supplies isWatched and
                    // duration, and an episode with no cache entry falls back to false and 0.
                    boolean isWatched = intent.hasExtra("isWatched") ? intent.getBooleanExtra("isWatched", false) : episodeProgressEntity != null && episodeProgressEntity.isWatched();

                    long duration = intent.hasExtra("duration") ? intent.getLongExtra("duration", 0L) : (episodeProgressEntity != null) ? episodeProgressEntity.getDuration() : 0L;

                    // The map is updated first, so the season adapter receives a map that already
                    // includes this progress.
                    serieDetailsActivity.updateEpisodeProgressMap(isWatched, stringExtra, longExtra, duration);

                    SeasonAdapter seasonAdapter = serieDetailsActivity.seasonAdapter;
                    Integer seasonKey = null;
                    if (seasonAdapter != null) {
                        seasonAdapter.updateProgressMap(serieDetailsActivity.episodeProgressMap);

                        SeasonAdapter currentSeasonAdapter = serieDetailsActivity.seasonAdapter;
                        int episodeIndex = -1;

                        // The first episode whose id equals the episodeId extra decides the
                        // season and the index.
                        for (Map.Entry entry : (Set<Map.Entry>) currentSeasonAdapter.seasons.entrySet()) {
                            List episodeList = (List) entry.getValue();
                            for (int s = 0; s < episodeList.size(); s++) {
                                EpisodeEntity episodeEntity = (EpisodeEntity) episodeList.get(s);
                                if (String.valueOf(episodeEntity.id).equals(stringExtra)) {
                                    seasonKey = (Integer) entry.getKey();
                                    episodeIndex = s;
                                    break;
                                }
                            }
                            if (seasonKey != null) {
                                break;
                            }
                        }

                        // Example: episode 42 is found at index 3 of season 2. With season 2
                        // selected, row 3 of rvEpisodes gets a PROGRESS_ONLY partial update; with
                        // season 1 selected, nothing is refreshed.
                        if (seasonKey != null && seasonKey.intValue() == currentSeasonAdapter.selectedSeason) {
                            RecyclerView recyclerView = (RecyclerView) currentSeasonAdapter.activity.findViewById(R.id.rvEpisodes);

                            if (recyclerView != null && recyclerView.getAdapter() instanceof EpisodeAdapter) {
                                RecyclerView.Adapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                                if (episodeIndex != -1) {
                                    // The payload goes to the episode adapter's partial bind
                                    // instead of a full rebind of the row.
                                    episodeAdapter.notifyItemChanged(episodeIndex, "PROGRESS_ONLY");
                                }
                            } else {
                                Log.w("SeasonAdapter", "RecyclerView des épisodes ou son adapter non trouvé/valide pour notifier la progression.");
                            }
                        }
                    }
                    // Mode 2 ends here only after a non-null id; mode values other than 0, 1 and 2
                    // fall out of the switch and do nothing.
                    break;
                }
                return;
        }
    }
}
