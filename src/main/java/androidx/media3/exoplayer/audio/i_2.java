package androidx.media3.exoplayer.audio;

import android.util.Log;
import android.widget.Button;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App background task (the app's own code under this package name), chosen by kind. Kind 17: the
 * series screen's Start/Resume button from the loaded episodes — the next unwatched episode, as
 * "Resume" when it has saved progress. Kind 15: the preferences page's "backup now".
 */
public final class i_2 implements Runnable {
    public final int kind;
    public final Object a, b, c, d;

    // The package is @NonNullApi in media3; callers pass nullable values (e.g. a layout manager).
    public i_2(int kind, @androidx.annotation.Nullable Object a, @androidx.annotation.Nullable Object b,
               @androidx.annotation.Nullable Object c, @androidx.annotation.Nullable Object d) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public void run() {
        switch (kind) {
            case 17: {
                SerieDetailsActivity activity = (SerieDetailsActivity) a;
                ConcurrentHashMap progressMap = (ConcurrentHashMap) b;
                Map episodesMap = (Map) c;
                Button button = (Button) d;
                EpisodeEntity next = SerieDetailsActivity.findNextUnwatchedEpisode(episodesMap, progressMap);
                EpisodeProgressEntity progress = next != null && progressMap != null ? (EpisodeProgressEntity) progressMap.get(next.id) : null;
                boolean resume = progress != null && progress.getProgress() > 0L && !progress.isWatched();
                activity.runOnUiThread(() -> activity.updateStartResumeButtonUi(button, next, resume));
                break;
            }
            case 15: {
                // Backup now (preferences page): writes the backup file, records its time and
                // shows it; a failure shows the backup failure text.
                com.albevo.wave_iptv.PreferencesFragment fragment = (com.albevo.wave_iptv.PreferencesFragment) a;
                android.content.Context context = (android.content.Context) b;
                android.widget.TextView statusView = (android.widget.TextView) c;
                android.content.SharedPreferences prefs = (android.content.SharedPreferences) d;
                try {
                    java.io.File file = app.backup.BackupFile.write(context, app.util.AppUtils.loadBackupSelection(context));
                    prefs.edit().putLong("backup_last_at", System.currentTimeMillis()).apply();
                    if (fragment.isAdded()) {
                        fragment.requireActivity().runOnUiThread(() -> {
                            fragment.updateBackupStatus(statusView, prefs);
                            android.widget.Toast.makeText(context, context.getString(com.oscar.flix.R.string.prefs_backup_saved, file.getAbsolutePath()), android.widget.Toast.LENGTH_LONG).show();
                        });
                    }
                } catch (Exception e) {
                    Log.e("PreferencesFragment", "Backup failed", e);
                    if (fragment.isAdded()) {
                        fragment.requireActivity().runOnUiThread(new app.ui.BackupStatusTask(fragment, statusView, 2));
                    }
                }
                break;
            }
            default:
                Log.w("i_2", "Tâche inconnue: " + kind);
                break;
        }
    }
}
