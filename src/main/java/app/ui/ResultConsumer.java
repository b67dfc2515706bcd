/*
 * Consumer for asynchronous results delivered to one of two activities, with mode choosing which.
 * Mode 0 receives series JSON in LoadingActivity, stores it in DataHolder and runs a follow-up
 * DispatchRunnable on the activity's executor, or shows an error when the JSON is null. Other
 * modes receive an EPG InputStream in AppIntroActivity and process it. A GZIP corruption schedules
 * a retry, up to three retries, and other failures and the no-data case are reported through
 * showStatus.
 */
package app.ui;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.oscar.flix.R;
import com.albevo.wave_iptv.LoadingActivity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.json.JSONObject;

import androidx.media3.exoplayer.audio.DispatchRunnable;
import app.playlist.RestoreFailureRunnable;

public final class ResultConsumer implements Consumer {

    public final int mode;
    public final AppCompatActivity activity;
    /**
     * In mode 0 this value is the key under which series info is stored and dispatched; in the EPG
     * mode it counts the retries already made.
     */
    public final int retryCount;

    public ResultConsumer(AppCompatActivity activity, int retryCount, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.retryCount = retryCount;
    }

    @Override
    public final void accept(Object obj) {
        switch (mode) {
            case 0: {
                JSONObject obj2 = (JSONObject) obj;
                LoadingActivity activityTyped = (LoadingActivity) activity;
                if (obj2 != null) {
                    activityTyped.getClass();
                    DataHolder dataHolder = DataHolder.getInstance(activityTyped);
                    dataHolder.putSeriesInfo(retryCount, obj2);
                    // The follow-up work runs asynchronously on the activity's executor, and the
                    // method returns without showing an error.
                    CompletableFuture.runAsync(
                            new DispatchRunnable(activityTyped, retryCount, 9),
                            activityTyped.executor
                    );
                    return;
                }

                String error = activityTyped.getString(R.string.error_impossible_charger_informations);
                activityTyped.showError(error);
                break;
            }
            default: {
                AppIntroActivity activityTyped = (AppIntroActivity) activity;
                activityTyped.getClass();

                if (((InputStream) obj) != null) {
                    try {
                        Log.d("AppIntroActivity", "EPG Background - Traitement du stream EPG");
                        activityTyped.processEpgStream((InputStream) obj);
                        Log.d("AppIntroActivity", "EPG Background - Traitement termin\u00e9 avec succ\u00e8s");
                    } catch (Exception e) {
                        // GZIP corruption is retried while fewer than three retries were made:
                        // retryCount 2 schedules attempt 3, logged as 3/3, while retryCount 3
                        // falls through to the failure status.
                        if (AppIntroActivity.isGzipCorruption(e) && retryCount < 3) {
                            int i = retryCount + 1;
                            Log.w("AppIntroActivity", "EPG background processing error due to GZIP corruption, relance tentative " + i + "/3", e);
                            activityTyped.scheduleEpgRetry(i);
                        } else {
                            Log.w("AppIntroActivity", "EPG background processing error during stream processing", e);
                            String msg = e.getMessage();
                            // A null exception message becomes empty so the formatted text never
                            // contains null.
                            if (msg == null) {
                                msg = "";
                            }
                            String epgFailedMsg = activityTyped.getString(R.string.update_error_epg_failed, msg);
                            int color = activityTyped.statusColor;
                            activityTyped.showStatus(epgFailedMsg, color, color, true);
                        }
                    }
                } else {
                    Log.d("AppIntroActivity", "EPG Background - Aucune donn\u00e9e EPG re\u00e7ue");
                    String noTasksMsg = activityTyped.getString(R.string.update_completed_no_tasks);
                    activityTyped.showStatus(noTasksMsg, 0, 0, true);
                    // The restore runnable runs only when both importPending and tasksPending are
                    // set. Both flags are cleared after it is queued, so it runs once.
                    if (!activityTyped.importPending || !activityTyped.tasksPending) {
                        return;
                    }
                    activityTyped.runOnUiThread(new RestoreFailureRunnable(activityTyped, 7));
                    activityTyped.importPending = false;
                    activityTyped.tasksPending = false;
                    return;
                }
                break;
            }
        }
    }
}
