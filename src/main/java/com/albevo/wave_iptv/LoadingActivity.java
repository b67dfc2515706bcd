/*
 * Fetches a series' info off the main thread while only a spinner is on screen. The worker reads
 * the session's playlist and requires both a series id and a playlist whose type is "id". It then
 * asks the server through ApiCredentials, and success goes to ResultConsumer kind 0. launchIntent
 * is built before the request starts. Every failure ends the same way: a long toast, then the
 * activity finishes.
 */
package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.oscar.flix.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.net.ApiCredentials;
import app.session.SessionManager2;
import app.ui.ResultConsumer;
import app.ui.UiTaskRunner;

/**
 * A loading screen before a series' details: the series' info is fetched from the Xtream server
 * and cached (ResultConsumer kind 0), its images are fetched (audio DispatchRunnable kind 9), then
 * SerieDetailsActivity opens. Extra: "serieId".
 */
public class LoadingActivity extends BaseActivity {
    /**
     * Two threads; the lookup task runs on one of them. onDestroy shuts the pool down.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Intent launchIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressBar spinner = new ProgressBar(this);
        setContentView(spinner);
        launchIntent = new Intent(this, SerieDetailsActivity.class);
        // -1 marks a missing extra, and the worker rejects it.
        int serieId = getIntent().getIntExtra("serieId", -1);
        executor.execute(() -> {
            SessionManager2 session = SessionManager2.getInstance(getApplicationContext());
            PlaylistEntity playlist = AppDatabase.getInstance(getApplicationContext()).playlistDao().getPlaylistById(session.getPlaylistId());
            // A missing id, a missing playlist or a playlist of another type all give the same
            // error message.
            if (serieId == -1 || playlist == null || !"id".equals(playlist.getType())) {
                runOnUiThread(new UiTaskRunner(this, getString(R.string.error_impossible_charger_informations), 3));
                return;
            }
            // getSeriesInfo returns a future. exceptionally catches a failure of the request and
            // also an exception thrown inside the ResultConsumer.
            new ApiCredentials(playlist.getServerUrl(), playlist.getUsername(), playlist.getPassword())
                    .getSeriesInfo(serieId)
                    .thenAccept(new ResultConsumer(this, serieId, 0))
                    .exceptionally(error -> {
                        // exceptionally runs on whichever thread completed the future, so the
                        // toast and finish are moved to the UI thread.
                        runOnUiThread(() -> showError(getString(R.string.error_impossible_charger_informations)));
                        return null;
                    });
        });
    }

    /**
     * Finishes after the toast, so every error also leaves this screen.
     */
    public final void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
