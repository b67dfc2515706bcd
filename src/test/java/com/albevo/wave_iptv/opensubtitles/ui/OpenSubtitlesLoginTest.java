/*
 * Exercises the OpenSubtitles settings section and the player's online subtitle search against a
 * ProviderStandIn built from a server source and a data directory; its url and an API key are
 * stored in the IPTVPrefs preferences before each test so the app talks to it. section() opens
 * SettingsActivity with the extra that shows the section and returns that fragment by its tag.
 * login() feeds ActionClickListener two fresh EditTexts and waits while the view model reports
 * loading. Free users are refused with a premium toast; users made paid with TestApp.paid() log
 * in, are refused with a wrong password, and from the player receive a subtitle in the language
 * they chose.
 */
package com.albevo.wave_iptv.opensubtitles.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.MediaItem;

import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.TestApp;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.oscar.flix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.customgroups.ActionClickListener;
import app.net.ProviderStandIn;
import app.ui.SubtitleMenuEvent;

/** The OpenSubtitles section and the player's subtitle search against the stand-in server (paid set here by paid()). */
@RunWith(RobolectricTestRunner.class)
public class OpenSubtitlesLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ProviderStandIn server;

    @Before
    public void startServer() throws Exception {
        TestApp.reset();
        // Unlike the IPTV provider, this one is built from a server source file as well as a data
        // directory.
        server = new ProviderStandIn("stubs/opensubtitles/OpenSubtitlesServer.java", "stubs/opensubtitles/data");
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                .putString("open_subtitles_base_url", server.url).putString("open_subtitles_api_key", "test-key").commit();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The settings screen opened on its OpenSubtitles section, as the player asks for it. */
    private OpenSubtitlesSettingsFragment section() {
        // The same extra the player puts on its intent when it sends the user to this section.
        return section(new Intent(context, SettingsActivity.class).putExtra("extra_open_subtitles_settings", true));
    }

    private static OpenSubtitlesSettingsFragment section(Intent intent) {
        // SettingsActivity binds the update service on start, so it is bound before the activity
        // is built.
        TestApp.bindUpdateService();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment transaction is committed only when the looper runs; without this the lookup
        // below finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return (OpenSubtitlesSettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("open_subtitles_settings");
    }

    private static void login(OpenSubtitlesSettingsFragment fragment, String user, String password) throws InterruptedException {
        // Plain EditTexts stand for the dialog's fields; they are never attached to a window.
        EditText userField = new EditText(fragment.requireContext());
        userField.setText(user);
        EditText passwordField = new EditText(fragment.requireContext());
        passwordField.setText(password);
        // A dialog is created but never shown; only the click handler is exercised.
        new ActionClickListener(userField, passwordField, fragment, 5).onClick(new AlertDialog.Builder(fragment.requireContext()).create(), 0);
        // Waits up to 100 × 50 ms = 5 s while loading is TRUE; a null value counts as not loading,
        // so the loop ends at once if loading has not been set yet.
        for (int i = 0; i < 100 && Boolean.TRUE.equals(fragment.viewModel.loading.getValue()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aFreeUserSeesTheSectionDisconnectedAndTheLoginAsksForPremium() throws Exception {
        OpenSubtitlesSettingsFragment fragment = section();
        // Before any login the section reads as disconnected and offers the login button.
        assertEquals(context.getString(R.string.opensubtitles_status_disconnected), fragment.statusText.getText().toString());
        assertEquals(View.VISIBLE, fragment.loginButton.getVisibility());
        login(fragment, "viewer", "viewer-pass");
        // The premium check refuses the login and shows its toast.
        assertEquals(context.getString(R.string.opensubtitles_premium_required), ShadowToast.getTextOfLatestToast());
        // Boolean.TRUE.equals treats a still-null loggedIn as not logged in.
        assertFalse(Boolean.TRUE.equals(fragment.viewModel.loggedIn.getValue()));
    }

    @Test
    public void aPaidUserLogsInFromThePlayerChoosesALanguageAndGetsTheFilmsSubtitle() throws Exception {
        // Paid status is stored before the player starts.
        TestApp.paid(context);
        Intent play = new Intent(context, VideoPlayerActivity.class).putExtra("filmName", "Alpha Film")
                .putExtra("videoUrl", "http://127.0.0.1:9/movie/demo/secret/101.mp4").putExtra("tmdb_id", "9201");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // Not connected yet: the subtitle search sends the user to the OpenSubtitles section.
        player.onSubtitleMenuAction(SubtitleMenuEvent.SEARCH_ONLINE);
        // The intent the player started when not connected is reused, so the section opens exactly
        // as the player asked.
        OpenSubtitlesSettingsFragment fragment = section(shadowOf(player).getNextStartedActivity());
        login(fragment, "viewer", "viewer-pass");
        // The same credentials that a free user was refused with succeed once paid.
        assertTrue(fragment.viewModel.loggedIn.getValue());
        assertEquals("fr", fragment.viewModel.languages.getValue().get(1).getCode());
        // The dialog's list is clicked at position 1, the same entry whose code "fr" is checked
        // just above.
        fragment.showLanguageDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        // Now logged in, the same menu action searches and adds a subtitle instead of opening
        // settings.
        player.onSubtitleMenuAction(SubtitleMenuEvent.SEARCH_ONLINE);
        // Polls up to 200 × 50 ms = 10 s until the current media item carries a subtitle
        // configuration.
        for (int i = 0; i < 200 && player.player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MediaItem.SubtitleConfiguration subtitle = player.player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0);
        // The added subtitle has the language chosen in the dialog.
        assertEquals("fr", subtitle.language);
        assertEquals(context.getString(R.string.opensubtitles_subtitles_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        TestApp.paid(context);
        OpenSubtitlesSettingsFragment fragment = section();
        // A refused password leaves the section logged out but usable for another attempt.
        login(fragment, "viewer", "wrong");
        assertEquals(fragment.getString(R.string.opensubtitles_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Boolean.TRUE.equals(fragment.viewModel.loggedIn.getValue()));

        // The second attempt, on the same fragment and view model, logs in and fills the user
        // info.
        login(fragment, "viewer", "viewer-pass");
        assertTrue(fragment.viewModel.loggedIn.getValue());
        assertEquals("viewer", fragment.viewModel.userInfo.getValue().getUsername());
    }
}
