/*
 * Runs a provider login test on a worker thread, blocks until its result arrives and posts the
 * outcome to the fragment's handler. A missing user_info object, or an auth value of 0, counts as
 * a failure, the same as any thrown exception. Success stores the JSON in accountInfo and failure
 * clears it.
 */
package app.ui;

import android.os.Handler;

import com.albevo.wave_iptv.PlaylistGeneralFragment;
import com.oscar.flix.R;

import org.json.JSONObject;

import app.net.ApiCredentials;

/**
 * Background check of a playlist's credentials. Kind 1: logs in to the provider for
 * PlaylistGeneralFragment, times the answer and hands the account to the main thread.
 */
public final class CredentialsTask implements Runnable {
    public final int kind;
    public final Object target;
    public final ApiCredentials credentials;

    public CredentialsTask(Object target, ApiCredentials credentials, int kind) {
        this.kind = kind;
        this.target = target;
        this.credentials = credentials;
    }

    @Override
    public void run() {
        PlaylistGeneralFragment fragment = (PlaylistGeneralFragment) target;
        Handler handler = fragment.handler;
        long start = System.currentTimeMillis();
        try {
            JSONObject result = credentials.runTest().get();
            // Measures only the wait for the test result, timed from just before the call.
            long elapsed = System.currentTimeMillis() - start;
            JSONObject user = result.optJSONObject("user_info");
            if (user == null || user.optInt("auth", 1) == 0) {
                throw new IllegalStateException("authentication refused");
            }
            fragment.accountInfo = result;
            // getString needs an attached fragment, so a detached one gets an empty label.
            String label = fragment.isAdded() ? fragment.getString(R.string.text_en_ligne) : "";
            handler.post(new androidx.media3.exoplayer.video.k_2(fragment, label, elapsed, 4));
            handler.post(new PlaylistFragmentTask(fragment, 1));
        } catch (Exception e) {
            fragment.accountInfo = null;
            // The handler runs these posts in order: kind 4 first, then kind 2.
            handler.post(new PlaylistFragmentTask(fragment, 4));
            handler.post(new PlaylistFragmentTask(fragment, 2));
        }
    }
}
