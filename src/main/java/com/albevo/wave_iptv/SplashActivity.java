/*
 * The launch screen. onCreate records the start time, fetches the SessionManager2 instance and
 * calls continueLaunch. continueLaunch arms a 15 s timeout on the main handler, then checks on one
 * background thread that a session exists and that its playlist is still in the database, and
 * hands the outcome back to the main thread. navigationState settles the race between that check,
 * the timeout and the asynchronous restore: recovery runs only from state 0, and navigateToMain
 * moves to state 2. onDestroy removes what is still queued on the handler and shuts the worker
 * down.
 */
package com.albevo.wave_iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.activity.o_2;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.oscar.flix.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.media3.exoplayer.video.k_2;
import app.session.LoginResult;
import app.session.SessionManager2;
import app.ui.DispatchTask;
import app.ui.ErrorHandlerFunction;
import app.ui.SplashNavigationRunnable;
import app.ui.ViewUpdateConsumer;

/**
 * The launcher. Checks the stored session off the main thread, then opens the start screen chosen
 * in the settings, or recovers the session, or sends a new user to the onboarding.
 */
public class SplashActivity extends BaseActivity {

    public static int staticIndex;
    public static boolean initFlag;

    /** Past this delay without a decision, the session is recovered. */
    private static final long SESSION_TIMEOUT_MS = 15000L;

    /**
     * A main-looper handler, so the timeout runs on the UI thread together with the other state
     * changes.
     */
    public final Handler launchHandler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true on the first navigateToMain and is never reset, so the k_2 task is queued at
     * most once per activity even if navigation is entered twice.
     */
    public final AtomicBoolean updateInProgress = new AtomicBoolean(false);
    /**
     * One worker: the session check and the task queued by navigateToMain run one after the other,
     * in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public SessionManager2 sessionManager;
    /** 0 checking, 1 recovering, 2 navigating. */
    public int navigationState;
    public long startElapsedRealtime;
    public Runnable pendingLaunch;

    /**
     * Kept in one field so that cancelTimeout removes the same instance continueLaunch posted.
     */
    private final Runnable timeoutRunnable = () -> recoverSession("timeout");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect this start
        // time.
        startElapsedRealtime = SystemClock.elapsedRealtime();
        sessionManager = SessionManager2.getInstance(getApplicationContext());
        continueLaunch(true);
    }

    public final void continueLaunch(boolean coldBoot) {
        navigationState = 0;
        // Armed before the background check starts; if no decision comes within 15000 ms,
        // recoverSession("timeout") runs.
        launchHandler.postDelayed(timeoutRunnable, SESSION_TIMEOUT_MS);
        executor.execute(() -> {
            try {
                // Short-circuits: the database is queried only when a session exists, and valid
                // also needs the stored playlist id to resolve to a row.
                boolean valid = sessionManager.hasSession()
                        && AppDatabase.getInstance(getApplicationContext()).playlistDao()
                                .getPlaylistById(sessionManager.getPlaylistId()) != null;
                // The worker never touches views; the boolean or the error reaches the main thread
                // through DispatchTask kind 12.
                runOnUiThread(new DispatchTask(this, null, valid, 12));
            } catch (Throwable error) {
                runOnUiThread(new DispatchTask(this, error, null, 12));
            }
        });
    }

    public final void cancelTimeout() {
        launchHandler.removeCallbacks(timeoutRunnable);
    }

    /** Opens the start screen; a cold boot waits less for the splash. */
    public final void navigateToMain(boolean coldBoot) {
        // Cancelling the timeout first and then setting state 2 stops a late timeout or a late
        // restore from starting a second navigation.
        cancelTimeout();
        navigationState = 2;
        SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
        // compareAndSet lets only the first caller submit the task; later calls skip it.
        if (updateInProgress.compareAndSet(false, true)) {
            executor.execute(new k_2(this, sessionManager.getPlaylistId(), prefs, 6));
        }
        // Example: startup_screen "last" with last_screen "series" opens FilmsActivity with
        // initialContentType "series"; with nothing stored the result is "films".
        String screen = prefs.getString("startup_screen", "last");
        if ("last".equalsIgnoreCase(screen)) {
            screen = prefs.getString("last_screen", "films");
        }
        Intent intent;
        // Only "epg" goes to MainActivity2; any value other than "epg" or "series", case ignored,
        // lands on films.
        if ("epg".equalsIgnoreCase(screen)) {
            intent = new Intent(this, MainActivity2.class);
            intent.putExtra("navigateTo", "epg");
        } else {
            intent = new Intent(this, FilmsActivity.class);
            intent.putExtra("initialContentType", "series".equalsIgnoreCase(screen) ? "series" : "films");
        }
        new o_2(this, new SplashNavigationRunnable(this, intent, 0), coldBoot ? 2 : 1, 16).run();
    }

    public final void recoverSession(String reason) {
        cancelTimeout();
        // Acts only from the checking state: a timeout after navigation has begun, or a second
        // call during a restore, returns here.
        if (navigationState != 0) {
            return;
        }
        // Moving to state 1 before the asynchronous restore makes any later timeout return at the
        // check above.
        navigationState = 1;
        Log.w("SplashActivity", "Récupération de session: " + reason);
        // The outcome goes to ViewUpdateConsumer kind 3 and a failure to ErrorHandlerFunction kind
        // 3, each given the reason.
        sessionManager.restoreSession()
                .thenAccept(new ViewUpdateConsumer(this, reason, 3))
                .exceptionally(new ErrorHandlerFunction(this, 3, reason));
    }

    public final void handleLoginResult(LoginResult result, String reason) {
        // A null result counts as not restored.
        if (result != null && result.restored) {
            navigationState = 0;
            navigateToMain(false);
        } else {
            handleStartupResult(result, reason);
        }
    }

    /** No session could be restored: known users choose a profile, a new user starts the onboarding. */
    public final void handleStartupResult(LoginResult result, String reason) {
        // The restore answers asynchronously, so the screen may already be closing; in that case
        // nothing is started.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A stored login or a stored session means a known user; a null result, or neither flag
        // set, means a new user.
        Intent intent = result != null && (result.hasStoredLogin || result.hasStoredSession)
                ? new Intent(this, ProfileSelectionActivity.class)
                : new Intent(this, AppIntroActivity.class);
        new SplashNavigationRunnable(this, intent, 1).run();
    }

    @Override
    protected void onDestroy() {
        // The timeout and any pending launch are removed before shutdown so neither runs on a
        // destroyed activity; shutdown lets a running task finish but accepts no new ones.
        cancelTimeout();
        if (pendingLaunch != null) {
            launchHandler.removeCallbacks(pendingLaunch);
        }
        executor.shutdown();
        super.onDestroy();
    }
}
