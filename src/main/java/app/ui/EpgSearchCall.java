/*
 * Performs one of two database lookups for a single long id, with the lookup chosen by mode. Mode
 * 0 treats the activity as a GlobalSearchActivity and counts the EPG programs stored for the id.
 * When there are any, it also runs probe queries whose results are only logged. Any other mode
 * treats the activity as a VideoPlayerActivity_TV and returns the playlist found for the id. The
 * result type is Object, so callers must cast it according to the mode they built the call with.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class EpgSearchCall implements Callable {
    public final int mode;
    public final BaseActivity activity;
    public final long id;

    public EpgSearchCall(BaseActivity baseActivity, long id, int mode) {
        this.mode = mode;
        this.activity = baseActivity;
        this.id = id;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int mode = this.mode;
        long id = this.id;
        BaseActivity baseActivity = this.activity;
        switch (mode) {
            case 0:
                AppDatabase databaseInstance = AppDatabase.getInstance(((GlobalSearchActivity) baseActivity).getApplicationContext());
                // A null database gives Boolean.FALSE instead of a count, so mode-0 callers can
                // get back either a Boolean or an Integer.
                if (databaseInstance == null) {
                    return Boolean.FALSE;
                }
                int count = databaseInstance.epgDao().countPrograms(id);
                if (count > 0) {
                    // The probe queries below only write to the log; the value returned stays the
                    // program count.
                    ArrayList results = databaseInstance.epgDao().searchByTitle(10, "%a%", id);
                    Log.d("GlobalSearchActivity", "Test de recherche avec motif 'a': " + Integer.valueOf(results.size()) + " résultats");
                    if (!results.isEmpty()) {
                        EPGEntity epgEntity = (EPGEntity) results.get(0);
                        StringBuilder sb = new StringBuilder("Premier résultat EPG: title=");
                        sb.append(epgEntity.title);
                        sb.append(", desc=");
                        String description = epgEntity.description;
                        // The description is cut to its first 30 characters and "..." is always
                        // appended: a 45-character text logs 30 characters plus "...", and a
                        // 12-character one logs all 12 plus "...".
                        sb.append(description != null ? description.substring(0, Math.min(30, description.length())) + "..." : "null");
                        sb.append(", start=");
                        sb.append(epgEntity.startTime);
                        Log.d("GlobalSearchActivity", sb.toString());
                        String currentTime = DateUtils.currentTimeString();
                        // The current time is passed in whole seconds; integer division truncates,
                        // so 5,250 ms becomes 5.
                        ArrayList currentPrograms = databaseInstance.epgDao().findProgramsInRange(id, System.currentTimeMillis() / 1000);
                        Log.d("GlobalSearchActivity", androidx.media3.exoplayer.analytics.InlineHelpers.concat("Test complet avec currentTime=", currentTime, ": ").append(Integer.valueOf(currentPrograms.size())).append(" résultats").toString());
                    }
                }
                return Integer.valueOf(count);
            default:
                return AppDatabase.getInstance(((VideoPlayerActivity_TV) baseActivity).getApplicationContext()).playlistDao().getPlaylistById(id);
        }
    }
}
