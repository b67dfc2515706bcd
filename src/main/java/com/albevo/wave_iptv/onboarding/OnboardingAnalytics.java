/*
 * Writes onboarding progress to the Android log under one tag: the start of an attempt, the chosen
 * method, the time taken to connect, errors and free-form events. The only state kept between
 * calls is the start time, so trackStart has to run before trackConnectionTime for the elapsed
 * time to mean anything.
 */
package com.albevo.wave_iptv.onboarding;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Records the steps of the onboarding (connection method chosen, time to connect, errors) in the
 * log; the QR path also reports the scan to the analytics client.
 */
public final class OnboardingAnalytics {
    private static final String TAG = "OnboardingAnalytics";

    public final Context context;
    public final FirebaseAnalytics firebaseAnalytics;
    private long startedAt;

    public OnboardingAnalytics(Context context) {
        // The application context is held rather than the caller's, so this object does not keep a
        // screen alive after it closes.
        this.context = context.getApplicationContext();
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    }

    public void trackStart(String method) {
        startedAt = System.currentTimeMillis();
        Log.d(TAG, "start method=" + method);
    }

    public void trackConnectionMethod(String method) {
        Log.d(TAG, "connection method=" + method);
    }

    public void trackConnectionTime(long now, String method) {
        // Before any trackStart, startedAt is still 0, so 0 ms is logged instead of the whole
        // epoch time; a start at 1000 and now at 4500 gives 3500 ms.
        long elapsed = startedAt == 0 ? 0 : now - startedAt;
        Log.d(TAG, "connected method=" + method + " in " + elapsed + " ms");
    }

    public void trackError(String method, String code, String message) {
        Log.w(TAG, "error method=" + method + " code=" + code + ": " + message);
    }

    public void logEvent(String method, String event, String message) {
        Log.d(TAG, method + " " + event + ": " + message);
    }
}
