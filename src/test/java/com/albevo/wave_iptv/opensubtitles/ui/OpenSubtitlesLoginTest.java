package com.albevo.wave_iptv.opensubtitles.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.oscar.flix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;

import app.customgroups.ActionClickListener;

/** Issue 19: the settings' OpenSubtitles login against the stand-in server (billing set paid here). */
@RunWith(RobolectricTestRunner.class)
public class OpenSubtitlesLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Process server;

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/opensubtitles/OpenSubtitlesServer.java",
                "stubs/opensubtitles/data", String.valueOf(port)).inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 200) throw e;
                Thread.sleep(100);
            }
        }
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                .putString("open_subtitles_base_url", "http://127.0.0.1:" + port).putString("open_subtitles_api_key", "test-key").commit();
        context.getSharedPreferences("SubscriptionPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("remotePremiumActive", true).putBoolean("isLifetimePremium", true).commit();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    private static void login(OpenSubtitlesSettingsFragment fragment, String user, String password) throws InterruptedException {
        EditText userField = new EditText(fragment.requireContext());
        userField.setText(user);
        EditText passwordField = new EditText(fragment.requireContext());
        passwordField.setText(password);
        new ActionClickListener(userField, passwordField, fragment, 5).onClick(new AlertDialog.Builder(fragment.requireContext()).create(), 0);
        for (int i = 0; i < 100 && Boolean.TRUE.equals(fragment.viewModel.loading.getValue()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        AppIntroActivity activity = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        OpenSubtitlesSettingsFragment fragment = new OpenSubtitlesSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        login(fragment, "viewer", "wrong");
        assertEquals(fragment.getString(R.string.opensubtitles_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Boolean.TRUE.equals(fragment.viewModel.loggedIn.getValue()));

        login(fragment, "viewer", "viewer-pass");
        assertTrue(fragment.viewModel.loggedIn.getValue());
        assertEquals("viewer", fragment.viewModel.userInfo.getValue().getUsername());
    }
}
