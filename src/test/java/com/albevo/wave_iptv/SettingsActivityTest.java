/*
 * Drives SettingsActivity under Robolectric through its navigation drawer, checking the page each
 * item shows, the user-agent preference round trip, the update-now import, the connection test and
 * the auto-update time handed to WorkManager. Each test first clears app singletons with
 * TestApp.reset(), then starts WorkManager's start-up provider and binds UpdateService before the
 * activity is built, so the screen finds both when it is created. Tests that need provider data
 * call withProvider(), which seeds a VodFixture pointing at ProviderStandIn's url and waits for
 * the session to publish the active playlist. Work posted to the main looper runs only when the
 * test drains it, so results are waited for with idle() or TestApp.await().
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.albevo.wave_iptv.entity.PlaylistEntity;

import com.oscar.flix.R;

import app.net.ProviderStandIn;
import app.session.SessionManager2;
import app.util.TaggedDelegate;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings drawer opens each section (the version page shows the manifest's version); a preference
 * is stored and read back; "update now", the connection test and the auto-update time work against the provider stand-in
 * and WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Shared context for preferences, WorkManager and SessionManager2 in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    /**
     * Kept so that the start requests the screen sends can be delivered to the service by hand
     * with startCommand.
     */
    private ServiceController<UpdateService> service;
    /**
     * Set only by withProvider(); tests that never call it leave it null, hence the null check in
     * stop().
     */
    private ProviderStandIn provider;

    /** The update service the screen binds, as the system would hand it over. */
    @Before
    public void start() throws Exception {
        // Must run before anything touches the database or session, or the activity would pick up
        // singletons left by an earlier test.
        TestApp.reset();
        Robolectric.setupContentProvider(InitializationProvider.class); // WorkManager, as the manifest starts it
        // Registered before the activity is built so that the screen's bind call is answered with
        // this service's binder.
        service = TestApp.bindUpdateService();
        // setup() takes the activity through create, start and resume, so the drawer and the first
        // page exist on return.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Closes ProviderStandIn so the next test can start its own.
        if (provider != null) provider.close();
    }

    /** A profile whose active playlist is the provider stand-in's account demo/secret. */
    private VodFixture withProvider() throws Exception {
        // Built on the checked-in data directory; tests here only read from it.
        provider = new ProviderStandIn("stubs/provider/data");
        VodFixture data = new VodFixture(app, provider.url);
        // activePlaylist is filled asynchronously; pages opened before it has a value would see no
        // playlist. TestApp.await gives up silently after about 10 s, so a missing playlist shows
        // up as a later assertion failure.
        TestApp.await(() -> SessionManager2.getInstance(app).activePlaylist.getValue() != null);
        return data;
    }

    private static void idle() {
        // Runs every task already due on the main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment open(int itemId, String tag) {
        // onNavigationItemSelected returns true when it handles the item; the fragment swap it
        // starts is committed later, hence the idle that follows.
        assertTrue(activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(itemId)));
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Checks that the fragment is attached and has built its view; the tag is the failure
        // message, naming the section that broke.
        assertTrue(tag, shown != null && shown.isAdded() && shown.getView() != null);
        // currentFragmentTag must follow the last section opened.
        assertEquals(tag, activity.currentFragmentTag);
        return shown;
    }

    @Test
    public void eachDrawerSectionOpensItsPage() {
        // The activity shows the "general" page on start, with no item selected.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("general") instanceof PlaylistGeneralFragment);
        assertTrue(open(R.id.nav_playlist_settings, "settings") instanceof PlaylistSettingsFragment);
        assertTrue(open(R.id.nav_version, "version") instanceof InfoHelpFragment);
        // The version page shows the manifest's version name followed by its code in parentheses.
        assertEquals("Version 1.0 (1)", ((AppVersionFragment) open(R.id.nav_app_version, "app_version")).versionText.getText().toString());
        assertTrue(open(R.id.nav_group_management, "group_management") instanceof GroupManagementFragment);
        assertTrue(open(R.id.nav_group_visibility, "group_visibility") instanceof GroupVisibilityFragment);
        assertTrue(open(R.id.nav_channel_visibility_management, "channel_visibility_management")
                instanceof ChannelVisibilityManagementFragment);
        assertTrue(open(R.id.nav_remote_mapping, "remote_mapping") instanceof RemoteControlMappingFragment);
        assertTrue(open(R.id.nav_connection_test, "connection_test") instanceof ConnectionTestFragment);
        assertTrue(open(R.id.nav_preferences, "preferences") instanceof PreferencesFragment);
        // The toolbar title follows the page last opened, here the preferences.
        assertEquals(activity.getString(R.string.menu_preferences), activity.toolbarTitle.getText().toString());
        // Returning to the first page checks that "general" can be shown again after other pages
        // replaced it.
        open(R.id.nav_playlist_general, "general");

        // The terms item opens no page; it shows an AlertDialog instead, which is what the last
        // two checks look for.
        assertTrue(activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_terms)));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void userAgentSavedInPreferencesIsTheOneThePlayerReads() {
        Fragment page = open(R.id.nav_preferences, "preferences");
        EditText input = page.getView().findViewById(R.id.etCustomUserAgent);
        // Padded with spaces to show that the save trims them: "  MyBox/2.0  " is read back as
        // "MyBox/2.0".
        input.setText("  MyBox/2.0  ");
        page.getView().findViewById(R.id.btnSaveUserAgent).performClick();
        // A new TaggedDelegate reads the stored value, so this checks what was written to
        // preferences, not the field on screen.
        assertEquals("MyBox/2.0", new TaggedDelegate(activity, 0).getUserAgent());

        // A value the player can't send falls back to the default.
        activity.getSharedPreferences("user_agent_config", 0).edit().putString("custom_user_agent", "a\nb").commit();
        // The value was written straight into the "user_agent_config" store past the page, so it
        // is the reading side that refuses the line break and returns the default.
        assertEquals("OscarFlix/1.0 ExoPlayer/Media3", new TaggedDelegate(activity, 0).getUserAgent());
    }

    @Test
    public void updateNowImportsFromTheProviderAndShowsItsProgress() throws Exception {
        withProvider();
        PlaylistGeneralFragment page = (PlaylistGeneralFragment) open(R.id.nav_playlist_general, "general");
        page.updateNowButton.performClick();
        // The progress bar is shown by the click itself, before any request reaches the service.
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        // The system hands the service the requests the screen started.
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(request).startCommand(0, 1);
        // Polls for at most 120 s while the page reports progress, draining the looper and
        // sleeping so the service's worker threads can advance; a timeout fails through the
        // assertions below, not here.
        for (long end = System.currentTimeMillis() + 120000; page.progressVisible && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(100);
        }
        // A progress above zero shows that the service reported progress back to the page.
        assertTrue(page.progressBar.getProgress() > 0);
        assertEquals(activity.getString(R.string.update_completed_success), page.progressText.getText().toString());
        // The channel count is refreshed after the completion message, so it is awaited first;
        // await does not fail on timeout, hence the assertion after it.
        TestApp.await(() -> "3".contentEquals(page.channelsCountText.getText()));
        assertEquals("3", page.channelsCountText.getText().toString());
    }

    private static String testConnection(ConnectionTestFragment page) throws InterruptedException {
        // Each run of the test ends with the progress bar gone and the results shown; the returned
        // text is the authentication line.
        page.testButton.performClick();
        TestApp.await(() -> page.progressBar.getVisibility() == View.GONE && page.resultsLayout.getVisibility() == View.VISIBLE);
        return page.authStatusText.getText().toString();
    }

    @Test
    public void connectionTestReportsTheAccountAndAWrongPassword() throws Exception {
        VodFixture data = withProvider();
        ConnectionTestFragment page = (ConnectionTestFragment) open(R.id.nav_connection_test, "connection_test");
        // For the account demo/secret the provider reports the status "Active", which the page
        // formats into the success message.
        assertEquals(activity.getString(R.string.settings_test_auth_ok, "Active"), testConnection(page));
        assertEquals(activity.getString(R.string.settings_test_status_ok), page.statusText.getText().toString());

        // Room refuses queries on the main thread, so the read and update run through TestApp.off.
        PlaylistEntity playlist = TestApp.off(() -> data.db.playlistDao().getPlaylistById(data.playlistId));
        playlist.password = "wrong";
        TestApp.off(() -> { data.db.playlistDao().updatePlaylist(playlist); return null; });
        // Selecting the playlist again makes the session reload it from the database with the
        // changed password.
        SessionManager2.getInstance(app).setActivePlaylistId(data.playlistId);
        // Without this wait the next test run could still use the cached playlist with the right
        // password.
        TestApp.await(() -> "wrong".equals(SessionManager2.getInstance(app).activePlaylist.getValue().password));
        // The same page, run again, now reports the authentication error.
        assertEquals(activity.getString(R.string.btn_authentification_erreur), testConnection(page));
    }

    private static TimePicker findPicker(View view) {
        // Depth-first search of the dialog's view tree; the first TimePicker found wins, and null
        // comes back if there is none.
        if (view instanceof TimePicker) return (TimePicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void autoUpdateTimeSetIsTheOneWorkManagerIsGiven() throws Exception {
        PlaylistSettingsFragment page = (PlaylistSettingsFragment) open(R.id.nav_playlist_settings, "settings");
        // Auto-update is switched on before the time is chosen.
        page.autoUpdateSwitch.setChecked(true);
        page.timeText.performClick();
        // Clicking the time text shows the picker dialog, which is the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = findPicker(dialog.getWindow().getDecorView());
        picker.setHour(21);
        picker.setMinute(35);
        // The positive button applies the picked time; idle() then runs what it posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The chosen time is shown as HH:mm, 21 and 35 giving "21:35".
        assertEquals("21:35", page.timeText.getText().toString());
        // Unique work name used by the screen; get() blocks until WorkManager answers.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_update_work").get();
        // Exactly one entry must exist under that name.
        assertEquals(1, work.size());
        // The next run time is read back in the default zone, where it must fall at the chosen
        // 21:35.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(work.get(0).getNextScheduleTimeMillis());
        assertEquals(21, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(35, next.get(Calendar.MINUTE));
    }
}
