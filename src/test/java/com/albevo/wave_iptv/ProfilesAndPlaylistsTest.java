/*
 * Exercises the screens that manage playlists and profiles, against a fixture rebuilt for each
 * test: one profile that owns an active playlist and an inactive one and is set as the session.
 * Robolectric only records the intents an activity starts, so each next screen is built directly
 * from the recorded intent, and results are handed back with receiveResult. List rows are found by
 * polling a RecyclerView for a child whose name view shows a given text. Confirmation dialogs are
 * accepted through the latest dialog's positive button. Database work goes through TestApp.off,
 * and tests that import for real run against a ProviderStandIn opened in try-with-resources so
 * that it is closed afterwards.
 */
package com.albevo.wave_iptv;

import static com.albevo.wave_iptv.OnboardingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.oscar.flix.R;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.net.ProviderStandIn;
import app.session.SessionManager2;

/**
 * Playlists renamed, switched to and deleted (never the last one); a second profile added and deleted.
 * An added M3U playlist edited, an activated one shown in the films home once imported (with its header's guide).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesAndPlaylistsTest {
    private AppDatabase db;
    private SessionManager2 session;
    private long ana, home, office;

    @Before
    public void profileWithTwoPlaylists() throws Exception {
        // reset carries only @After here, so it is called first to clear whatever an earlier test
        // class left before the fixture is inserted.
        reset();
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        session = SessionManager2.getInstance(RuntimeEnvironment.getApplication());
        ana = TestApp.off(() -> user("Ana"));
        // Maison is inserted active and Bureau inactive, so Maison is both the owner's active row
        // and the session's playlist.
        home = TestApp.off(() -> playlist(ana, "Maison", true));
        office = TestApp.off(() -> playlist(ana, "Bureau", false));
        session.setActiveSession(ana, home);
    }

    @After
    public void reset() throws Exception {
        TestApp.reset();
    }

    private long user(String name) {
        return TestApp.user(db, name);
    }

    private long playlist(long owner, String name, boolean active) {
        PlaylistEntity playlist = TestApp.playlist(owner, name, "M3U", "http://127.0.0.1:9/" + name + ".m3u", active);
        playlist.addedDate = new Date();
        return db.playlistDao().insertPlaylist(playlist);
    }

    /** The list row whose name view (id) shows the text, once the list has laid it out. */
    private static View row(RecyclerView list, int id, String text) throws Exception {
        // Only the children the RecyclerView currently holds are searched, so the wait also covers
        // the adapter's data arriving and the layout pass; if no row ever matches, waitFor fails
        // at its timeout.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(id);
                // Assigning inside the test stores the row and ends the poll in one step.
                if (name != null && text.equals(name.getText().toString())) return (found[0] = list.getChildAt(i)) != null;
            }
            return false;
        });
        return found[0];
    }

    /**
     * Accepts whichever dialog opened last, so it must directly follow the click that opens the
     * confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the main looper
    }

    @Test
    public void aPlaylistIsRenamedFromTheManagementScreen() throws Exception {
        PlaylistManagementActivity manage = Robolectric.buildActivity(PlaylistManagementActivity.class).setup().get();
        // The edit button starts EditPlaylistActivity for a result; that intent is replayed into a
        // new activity, which must load the playlist before its name field shows Bureau.
        row(manage.listView, R.id.tvPlaylistName, "Bureau").findViewById(R.id.btnEditPlaylist).performClick();
        Intent edit = shadowOf(manage).getNextStartedActivityForResult().intent;
        EditPlaylistActivity editor = Robolectric.buildActivity(EditPlaylistActivity.class, edit).setup().get();
        waitFor(() -> "Bureau".equals(String.valueOf(editor.nameInput.getText())));
        editor.nameInput.setText("Cuisine");
        // Saving must write the new name and finish the editor before the row is read back.
        editor.saveButton.performClick();
        waitFor(editor::isFinishing);
        assertEquals("Cuisine", TestApp.off(() -> db.playlistDao().getPlaylistById(office)).getName());
        // Once RESULT_OK is handed back to the management screen, its list must show the new name.
        shadowOf(manage).receiveResult(edit, Activity.RESULT_OK, null);
        row(manage.listView, R.id.tvPlaylistName, "Cuisine");
    }

    @Test
    public void anotherPlaylistIsSwitchedTo() throws Exception {
        PlaylistManagementActivity manage = Robolectric.buildActivity(PlaylistManagementActivity.class).setup().get();
        // Using another playlist must make it both the session's playlist and the owner's active
        // row, and restart through SplashActivity.
        row(manage.listView, R.id.tvPlaylistName, "Bureau").findViewById(R.id.btnUsePlaylist).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(manage).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(office, session.getPlaylistId());
        assertEquals(office, TestApp.off(() -> db.playlistDao().getActivePlaylistByUserOwner(ana)).getPlaylistId());
    }

    @Test
    public void aPlaylistIsDeletedButNeverTheLastOne() throws Exception {
        PlaylistManagementActivity manage = Robolectric.buildActivity(PlaylistManagementActivity.class).setup().get();
        // Deleting the active playlist must move the session to the remaining one; this is polled
        // because the change arrives from background work.
        row(manage.listView, R.id.tvPlaylistName, "Maison").findViewById(R.id.btnDeletePlaylist).performClick();
        confirm();
        waitFor(() -> session.getPlaylistId() == office);
        assertNull(TestApp.off(() -> db.playlistDao().getPlaylistById(home)));

        // With one playlist left, the confirmed delete must be refused with the toast and leave
        // that row in place.
        row(manage.listView, R.id.tvPlaylistName, "Bureau").findViewById(R.id.btnDeletePlaylist).performClick();
        confirm();
        waitFor(() -> manage.getString(R.string.playlist_management_error_delete_last).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, TestApp.off(() -> db.playlistDao().getPlaylistsByUserOwner(ana)).size());
    }

    @Test
    public void anAddedM3uPlaylistIsEditedWithItsUrlAndEpg() throws Exception {
        PlaylistManagementActivity manage = Robolectric.buildActivity(PlaylistManagementActivity.class).setup().get();
        // Adds an M3U playlist through AddPlaylistActivity, whose new id comes back in the
        // result's playlistId extra, or -1 if it is absent.
        manage.findViewById(R.id.btnAddPlaylist).performClick();
        AddPlaylistActivity add = Robolectric.buildActivity(AddPlaylistActivity.class, shadowOf(manage).getNextStartedActivityForResult().intent).setup().get();
        add.nameInput.setText("Famille HD");
        add.serverUrlInput.setText("http://127.0.0.1:9/famille.m3u");
        add.m3uUrlInput.setText("http://127.0.0.1:9/epg.xml"); // the field this screen labels as the EPG URL
        add.saveButton.performClick();
        waitFor(add::isFinishing);
        long family = shadowOf(add).getResultIntent().getLongExtra("playlistId", -1L);

        // The editor is opened with the playlist_id extra, a different key from the add screen's
        // result. Its M3U field must show the server URL typed on the add screen, and its EPG
        // field the URL typed into that screen's m3uUrlInput.
        Intent edit = new Intent(manage, EditPlaylistActivity.class).putExtra("playlist_id", family);
        EditPlaylistActivity editor = Robolectric.buildActivity(EditPlaylistActivity.class, edit).setup().get();
        waitFor(() -> "http://127.0.0.1:9/famille.m3u".equals(String.valueOf(editor.m3uUrlInput.getText())));
        assertEquals("http://127.0.0.1:9/epg.xml", String.valueOf(editor.epgUrlInput.getText()));
        editor.saveButton.performClick();
        waitFor(editor::isFinishing);
        // Saving without changes must keep the type M3U.
        assertEquals("M3U", TestApp.off(() -> db.playlistDao().getPlaylistById(family)).getType());
    }

    @Test
    public void thePlaylistLoaderStillReadsItsFormOnceRecreated() throws Exception {
        // recreate rebuilds the activity as a configuration change would, so idFragment and
        // btnLoad below belong to the rebuilt instance.
        ActivityController<M3ULoadingActivity> controller = Robolectric.buildActivity(M3ULoadingActivity.class).setup();
        M3ULoadingActivity loader = controller.recreate().get();
        // Only the URL is filled in, so the error toast must list the username and password labels
        // joined by a comma and a space.
        loader.idFragment.urlEditText.setText("http://127.0.0.1:9");
        loader.findViewById(R.id.btnLoad).performClick();
        assertEquals(loader.getString(R.string.error_fields_required, loader.getString(R.string.text_nom_utilisateur) + ", " + loader.getString(R.string.text_mot_de_passe)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anActivatedPlaylistIsShownInTheFilmsHomeOnceImported() throws Exception {
        try (ProviderStandIn provider = new ProviderStandIn("stubs/provider/data")) {
            // given no guide address: the one its #EXTM3U header names serves
            long family = TestApp.off(() -> db.playlistDao().insertPlaylist(TestApp.playlist(ana, "Famille HD", "M3U", provider.url + "/playlist.m3u", false)));
            // The update service is bound before the switch so that its controller is ready to
            // receive the start command below.
            ServiceController<UpdateService> service = TestApp.bindUpdateService();
            PlaylistManagementActivity manage = Robolectric.buildActivity(PlaylistManagementActivity.class).setup().get();
            row(manage.listView, R.id.tvPlaylistName, "Famille HD").findViewById(R.id.btnUsePlaylist).performClick();
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(manage).getNextStartedActivity()) != null);
            // The splash is built from the intent the management screen started and, after its
            // delay, starts FilmsActivity.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next[0]).setup().get();
            TestApp.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null); // after the splash's delay
            FilmsActivity home = Robolectric.buildActivity(FilmsActivity.class, next[0]).setup().get();
            // The system hands the service the import the splash started.
            waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
            // Robolectric records started services without running them, so the recorded intent is
            // delivered by hand with flags 0 and start id 1.
            service.withIntent(next[0]).startCommand(0, 1);
            RecyclerView grid = home.findViewById(R.id.rvFilmThumbnails);
            // The home was built before the import ran, so the film showing up means the displayed
            // grid picks up the imported rows.
            waitFor(() -> VodFixture.texts(grid).contains("The Long Chase"));
            assertEquals(View.GONE, home.emptyMessageText.getVisibility());
            PlaylistEntity imported = TestApp.off(() -> db.playlistDao().getPlaylistById(family));
            // After the import the playlist must have an update date and the EPG URL from the
            // header, xmltv.php with the same credentials.
            assertNotNull(imported.getLastUpdateDate());
            assertEquals(provider.url + "/xmltv.php?username=demo&password=secret", imported.getEpgUrl());
        }
    }

    /** The profile screen's add button, then the new profile's form with its name and second avatar. */
    private static AddEditProfileActivity profileForm(String name) throws Exception {
        // Opens the profile screen, follows its add button to the form, types the name, waits
        // until at least two avatars are listed and clicks the one at index 1.
        ProfileSelectionActivity profiles = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        profiles.findViewById(R.id.btnAddProfile).performClick();
        AddEditProfileActivity form = Robolectric.buildActivity(AddEditProfileActivity.class,
                shadowOf(profiles).getNextStartedActivity()).setup().get();
        form.profileNameInput.setText(name);
        waitFor(() -> form.avatarsList.getChildCount() > 1);
        form.avatarsList.getChildAt(1).performClick();
        return form;
    }

    /** Saves the form; the new profile's first playlist is then asked of the onboarding. */
    private static Intent save(AddEditProfileActivity form) throws Exception {
        // The profile is saved before AppIntroActivity starts;
        // aNewProfileNeedsANameAndIsDroppedWithoutItsFirstPlaylist confirms this by counting two
        // users at that point.
        form.saveButton.performClick();
        Intent[] introIntent = new Intent[1];
        waitFor(() -> (introIntent[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals(AppIntroActivity.class.getName(), introIntent[0].getComponent().getClassName());
        return introIntent[0];
    }

    @Test
    public void aSecondProfileIsAddedWithItsFirstPlaylist() throws Exception {
        AddEditProfileActivity form = profileForm("Léo");
        Intent introIntent = save(form);
        try (ProviderStandIn provider = new ProviderStandIn("stubs/provider/data")) {
            // The onboarding is built from the form's intent and goes straight to the URL method;
            // for this second profile it asks for a playlist name in namingDialog rather than
            // opening the first-setup dialog.
            AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class, introIntent).setup().get();
            intro.findViewById(R.id.btnMethodUrl).performClick();
            OnboardingTest.submitUrl(intro, provider.url + "/playlist.m3u");
            waitFor(() -> intro.namingDialog != null && intro.namingDialog.isShowing());
            ((EditText) intro.namingDialog.findViewById(R.id.etPlaylistNameDialog)).setText("Films de Léo");
            intro.namingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(intro::isFinishing);
            // The onboarding's own result code and intent are passed back to the form, which must
            // then finish with the session on the new profile and its playlist.
            shadowOf(form).receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        }
        waitFor(form::isFinishing);
        UserEntity leo = TestApp.off(() -> db.userDao().findById(session.getUserId()));
        assertEquals("Léo", leo.getName());
        // profil8 is the value stored for the avatar clicked at index 1 in profileForm.
        assertEquals("profil8", leo.getAvatar());
        PlaylistEntity playlist = TestApp.off(() -> db.playlistDao().getPlaylistById(session.getPlaylistId()));
        assertEquals("Films de Léo", playlist.getName());
        assertEquals(leo.getUserId(), playlist.getUserOwnerId());
        assertEquals(2, TestApp.off(() -> db.userDao().countUsers()).intValue());
    }

    @Test
    public void aNewProfileNeedsANameAndIsDroppedWithoutItsFirstPlaylist() throws Exception {
        // A name made of a single space counts as empty and is refused with the layout's error.
        AddEditProfileActivity form = profileForm(" ");
        form.saveButton.performClick();
        assertEquals("Le nom du profil ne peut pas être vide.", String.valueOf(form.profileNameLayout.getError()));

        form.profileNameInput.setText("Léo");
        Intent intro = save(form);
        assertEquals(2, TestApp.off(() -> db.userDao().countUsers()).intValue());
        // Cancelling the onboarding must remove the profile that save already created and give the
        // session back to the fixture's profile.
        shadowOf(form).receiveResult(intro, Activity.RESULT_CANCELED, null);
        waitFor(form::isFinishing);
        form.viewModel.executor.submit(() -> null).get(); // the profile's removal was queued before
        assertEquals(1, TestApp.off(() -> db.userDao().countUsers()).intValue());
        assertEquals(ana, session.getUserId());
    }

    @Test
    public void profilesAreDeletedWithTheirPlaylistsAndTheLastOneRestartsTheOnboarding() throws Exception {
        // A second profile with one active playlist, next to the fixture's profile and its two
        // playlists.
        long leo = TestApp.off(() -> user("Léo"));
        TestApp.off(() -> playlist(leo, "Films", true));
        ProfileSelectionActivity profiles = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        row(profiles.profilesRecycler, R.id.tvProfileName, "Léo").findViewById(R.id.btnDeleteProfile).performClick();
        confirm();
        profiles.viewModel.executor.submit(() -> null).get(); // the deletion runs there
        // The deleted profile's playlists must go with it, while the other profile's two remain.
        assertNull(TestApp.off(() -> db.userDao().findById(leo)));
        assertEquals(0, TestApp.off(() -> db.playlistDao().getPlaylistsByUserOwner(leo)).size());
        assertEquals(2, TestApp.off(() -> db.playlistDao().getPlaylistsByUserOwner(ana)).size());

        // Deleting the only profile left must send the app back to AppIntroActivity and clear the
        // session's user id to -1.
        row(profiles.profilesRecycler, R.id.tvProfileName, "Ana").findViewById(R.id.btnDeleteProfile).performClick();
        confirm();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(profiles).getNextStartedActivity()) != null);
        assertEquals(AppIntroActivity.class.getName(), next[0].getComponent().getClassName());
        waitFor(() -> session.getUserId() == -1L);
    }
}
