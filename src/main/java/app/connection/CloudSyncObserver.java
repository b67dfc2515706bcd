/*
 * Reacts to live updates for the connection menu's cloud sync area, and the constructor's type
 * picks one of two modes. In the sync-result mode, a non-null value hides the prompt, progress and
 * error views and shows the result view. In the pairing mode, the progress indicator and status
 * text follow the pairing status. When a session with an identifier arrives, its details are shown
 * and an import starts on the hosting activity as a chained background task. Null values are
 * ignored in both modes, and each view is checked for null before use.
 */
package app.connection;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.c0_2;
import androidx.leanback.widget.t_2;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.Tasks;
import com.oscar.flix.R;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

import java.util.concurrent.ExecutorService;

import app.playlistsync.PlaylistSyncCoordinator;
import app.cloudsync.SyncSession;
import app.onboarding.IntroActivityListener;
import app.syncstate.CloudSyncResult;
import app.syncstate.PairingState;
import app.tasks.ImportTaskCallable;
import app.util.EnumUtils;

/**
 * Observer for cloud sync updates on the connection menu.
 *
 * <ul>
 *   <li>type 0 — sync result observer</li>
 *   <li>other — pairing state observer</li>
 * </ul>
 */
public final class CloudSyncObserver implements Observer<Object> {
    /**
     * Fragment whose views this observer updates; it also supplies strings, detail formatting and
     * the hosting activity.
     */
    public final ConnectionMenuSlideFragment f;
    /**
     * 0 selects the sync-result mode; any other value selects the pairing mode.
     */
    public final int type;

    public CloudSyncObserver(ConnectionMenuSlideFragment fragment, int type) {
        f = fragment;
        this.type = type;
    }

    @Override
    public void onChanged(Object value) {
        switch (type) {
            case 0: { // sync result
                // The cast throws ClassCastException if a value of another type reaches a type-0
                // observer, so each instance must observe only data of its own mode.
                CloudSyncResult result = (CloudSyncResult) value;
                if (result == null) return;
                // Only visibility changes here; none of the result's fields are read.
                if (f.syncPromptView != null) {
                    f.syncPromptView.setVisibility(View.GONE);
                }
                if (f.syncResultView != null) {
                    f.syncResultView.setVisibility(View.VISIBLE);
                }
                if (f.syncProgressView != null) {
                    f.syncProgressView.setVisibility(View.GONE);
                }
                if (f.syncErrorView != null) {
                    f.syncErrorView.setVisibility(View.GONE);
                }
                break;
            }
            default: { // pairing state
                PairingState state = (PairingState) value;
                if (state == null) return;

                // Raw status 2 shows the indicator and any other status hides it; this compares
                // the field directly, while the text below switches on EnumUtils.ordinal of the
                // same field.
                if (f.cloudSyncProgress != null) {
                    f.cloudSyncProgress.setVisibility(
                            state.status == 2 ? View.VISIBLE : View.GONE);
                }

                if (f.cloudSyncStatusText != null) {
                    // A status whose ordinal is not 0 to 3 matches no case and leaves the text as
                    // it was.
                    switch (EnumUtils.ordinal(state.status)) {
                        case 0:
                            f.cloudSyncStatusText.setText(R.string.cloud_sync_description);
                            break;
                        case 1:
                            f.cloudSyncStatusText.setText(R.string.cloud_sync_loading);
                            break;
                        case 2: { // session available: show its details and start the import
                            SyncSession result = state.session;
                            // A missing session leaves the text unchanged and starts nothing; an
                            // empty identifier below does the same.
                            if (result == null) break;
                            String sessionId = result.sessionId;
                            if (!TextUtils.isEmpty(sessionId)) {
                                // Builds the description from the session identifier and both
                                // details, each passed through the fragment's formatDetail.
                                String description = f.getString(
                                        R.string.cloud_sync_result_details,
                                        sessionId,
                                        f.formatDetail(result.firstDetail),
                                        f.formatDetail(result.secondDetail));
                                f.cloudSyncStatusText.setText(description);

                                // Without an attached activity the details are shown but no import
                                // starts.
                                AppIntroActivity activity = f.introActivity;
                                if (activity != null) {
                                    Log.d("AppIntroActivity",
                                            "[CLOUD SYNC] startCloudImportFromSession sessionId=" + sessionId);
                                    // The activity's connection slide is read separately from f;
                                    // when it is f itself, the loading text set below replaces the
                                    // details written just above.
                                    ConnectionMenuSlideFragment connectionSlide = activity.connectionMenuSlide;
                                    if (connectionSlide != null) {
                                        connectionSlide.showCloudSyncSection();
                                        if (connectionSlide.cloudSyncProgress != null) {
                                            connectionSlide.cloudSyncProgress.setVisibility(View.VISIBLE);
                                        }
                                        if (connectionSlide.cloudSyncStatusText != null) {
                                            connectionSlide.cloudSyncStatusText.setText(R.string.cloud_sync_loading);
                                        }
                                    }
                                    // The importer is created lazily with the application context
                                    // and then reused for later imports.
                                    if (activity.cloudImporter == null) {
                                        activity.cloudImporter = new c0_2(activity.getApplicationContext());
                                    }
                                    // The flag is raised before the task chain is submitted, so it
                                    // is already set when any listener runs.
                                    activity.cloudImportInProgress = true;
                                    c0_2 importer = activity.cloudImporter;
                                    // The callable runs on the importer's executor field, and
                                    // PlaylistSyncCoordinator starts the follow-up task for this
                                    // session only if the callable succeeds. The listeners attach
                                    // to that follow-up task, which also fails when the first step
                                    // fails, so the failure listeners see errors from either step.
                                    Tasks.call((ExecutorService) importer.e, new ImportTaskCallable(importer, 2))
                                            .onSuccessTask(new PlaylistSyncCoordinator(importer, sessionId))
                                            .addOnFailureListener(new androidx.media3.common.d_2(16))
                                            .addOnSuccessListener(new IntroActivityListener(activity, 7))
                                            .addOnFailureListener(new IntroActivityListener(activity, 1));
                                }
                            }
                            break;
                        }
                        case 3: { // error
                            TextView errView = f.cloudSyncStatusText;
                            t_2 errInfo = state.error;
                            String msg;
                            if (errInfo == null) {
                                msg = f.getString(R.string.cloud_sync_error_generic);
                            } else {
                                // The error's field a is mapped by ordinal: ordinal 2 gives the
                                // rate-limited message, while ordinal 7 or a null error gives the
                                // generic one.
                                switch (EnumUtils.ordinal(errInfo.a)) {
                                    case 0:
                                        msg = f.getString(R.string.cloud_sync_error_invalid_code);
                                        break;
                                    case 1:
                                        msg = f.getString(R.string.cloud_sync_error_expired);
                                        break;
                                    case 2:
                                        msg = f.getString(R.string.cloud_sync_error_rate_limited);
                                        break;
                                    case 3:
                                        msg = f.getString(R.string.cloud_sync_error_permission);
                                        break;
                                    case 4:
                                        msg = f.getString(R.string.cloud_sync_error_not_premium);
                                        break;
                                    case 5:
                                        msg = f.getString(R.string.cloud_sync_error_network);
                                        break;
                                    default:
                                        msg = f.getString(R.string.cloud_sync_error_generic);
                                        break;
                                }
                            }
                            errView.setText(msg);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
}
