package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import app.util.TaggedDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 14: the settings drawer opens each section; a preference is stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    @Before
    public void start() {
        TestApp.bindUpdateService();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment open(int itemId, String tag) {
        assertTrue(activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(itemId)));
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, shown != null && shown.isAdded() && shown.getView() != null);
        assertEquals(tag, activity.currentFragmentTag);
        return shown;
    }

    @Test
    public void eachDrawerSectionOpensItsPage() {
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("general") instanceof PlaylistGeneralFragment);
        assertTrue(open(R.id.nav_playlist_settings, "settings") instanceof PlaylistSettingsFragment);
        assertTrue(open(R.id.nav_version, "version") instanceof InfoHelpFragment);
        assertTrue(open(R.id.nav_app_version, "app_version") instanceof AppVersionFragment);
        assertTrue(open(R.id.nav_group_management, "group_management") instanceof GroupManagementFragment);
        assertTrue(open(R.id.nav_group_visibility, "group_visibility") instanceof GroupVisibilityFragment);
        assertTrue(open(R.id.nav_channel_visibility_management, "channel_visibility_management")
                instanceof ChannelVisibilityManagementFragment);
        assertTrue(open(R.id.nav_remote_mapping, "remote_mapping") instanceof RemoteControlMappingFragment);
        assertTrue(open(R.id.nav_connection_test, "connection_test") instanceof ConnectionTestFragment);
        assertTrue(open(R.id.nav_preferences, "preferences") instanceof PreferencesFragment);
        assertEquals(activity.getString(R.string.menu_preferences), activity.toolbarTitle.getText().toString());
        open(R.id.nav_playlist_general, "general");

        assertTrue(activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_terms)));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void userAgentSavedInPreferencesIsTheOneThePlayerReads() {
        Fragment page = open(R.id.nav_preferences, "preferences");
        EditText input = page.getView().findViewById(R.id.etCustomUserAgent);
        input.setText("  MyBox/2.0  ");
        page.getView().findViewById(R.id.btnSaveUserAgent).performClick();
        assertEquals("MyBox/2.0", new TaggedDelegate(activity, 0).getUserAgent());

        // A value the player can't send falls back to the default.
        activity.getSharedPreferences("user_agent_config", 0).edit().putString("custom_user_agent", "a\nb").commit();
        assertEquals("OscarFlix/1.0 ExoPlayer/Media3", new TaggedDelegate(activity, 0).getUserAgent());
    }
}
