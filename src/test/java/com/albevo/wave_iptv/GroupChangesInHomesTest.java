/*
 * Checks that edits made through the settings' fragments and tasks appear in what the films and
 * live homes read. Settings fragments are either created bare, with their DAOs and ids set
 * directly, or attached to a host activity when their own loading is needed. Their tasks run to
 * completion off the main thread through TestApp.off, with Runnables wrapped by
 * Executors.callable. Each result is then read through the home's own loader, query or adapter, so
 * the assertions cover the path from setting to display.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import app.data.GroupCacheStore;
import app.ui.EntryState;
import app.ui.FavoritesLoadTask;
import app.ui.FilmsAdapter;
import app.ui.FilmsLoadCallback;
import app.ui.VisibilityTask;
import ui.SortRunnable;

/** What the settings change in groups and channels (visibility, names, order, parental lock), as the homes show it. */
@RunWith(RobolectricTestRunner.class)
public class GroupChangesInHomesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The films home's groups, as its loader builds them. */
    private static List<String> filmGroups(FilmsActivity home, AppDatabase db) throws Exception {
        // Loads off the main thread and names each group through groupDisplayName, so a renamed
        // group reports its new name.
        List<String> names = new ArrayList<>();
        for (GroupEntity g : TestApp.off(() -> home.loadGroups(db, "films"))) names.add(home.groupDisplayName(g));
        return names;
    }

    /** The settings' show/hide of groups (group visibility list). */
    private void setVisible(AppDatabase db, long userId, boolean visible, long groupId) throws Exception {
        // The fragment is never attached; the DAO, lastRequestTime holding the user id, and one
        // EntryState whose timestamp holds the group id are set by hand.
        GroupVisibilityListFragment settings = new GroupVisibilityListFragment();
        settings.groupVisibilityDao = db.groupVisibilityDao();
        settings.lastRequestTime = userId;
        EntryState entry = new EntryState();
        entry.timestamp = groupId;
        ArrayList<EntryState> entries = new ArrayList<>(List.of(entry));
        // Executors.callable turns the task into a Callable, so TestApp.off can run it and return
        // only after it finishes.
        TestApp.off(Executors.callable(new VisibilityTask(settings, entries, visible, app, false)));
    }

    private FilmsActivity filmsHome() throws Exception {
        return Robolectric.buildActivity(FilmsActivity.class,
                new Intent(app, FilmsActivity.class).putExtra("initialContentType", "films")).setup().get();
    }

    @Test
    public void aHiddenGroupLeavesTheFilmsHomeAndComesBackWhenShown() throws Exception {
        // Fresh singletons before the fixture writes, so the home built next reads this test's
        // database.
        TestApp.reset();
        VodFixture data = new VodFixture(app);
        FilmsActivity home = filmsHome();
        // The fixture's one film group is Action; hiding it empties the list and showing it again
        // restores it, read through the same home each time.
        assertEquals(List.of("Action"), filmGroups(home, data.db));
        setVisible(data.db, data.userId, false, data.filmGroupId);
        assertEquals(List.of(), filmGroups(home, data.db));
        setVisible(data.db, data.userId, true, data.filmGroupId);
        assertEquals(List.of("Action"), filmGroups(home, data.db));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void aHiddenLiveGroupLeavesTheLiveHome() throws Exception {
        LiveFixture data = new LiveFixture(app);
        // The group is hidden before the activity exists, so the guide's first load already
        // reflects it.
        setVisible(data.db, data.userId, false, data.sportGroupId);
        EpgFragment guide = Robolectric.buildActivity(MainActivity2.class).setup().get().getEpgFragment();
        TestApp.await(() -> !guide.groupAdapter.getGroups().isEmpty());
        List<String> groups = new ArrayList<>();
        for (GroupEntity g : guide.groupAdapter.getGroups()) groups.add(guide.groupDisplayName(g));
        // Of the fixture's News and Sport groups, only News remains.
        assertEquals(List.of("News"), groups);
    }

    @Test
    public void aRenamedGroupShowsItsNewName() throws Exception {
        TestApp.reset();
        VodFixture data = new VodFixture(app);
        FilmsActivity home = filmsHome();
        GroupListFragment settings = new GroupListFragment();
        settings.database = data.db;
        // Renames the film group to Aventure through the settings' task, run to completion before
        // the home reloads its groups.
        TestApp.off(Executors.callable(new FavoritesLoadTask(settings, data.filmGroupId, "Aventure", 0, 1)));
        assertEquals(List.of("Aventure"), filmGroups(home, data.db));
    }

    @Test
    public void reorderedChannelsKeepTheirOrderInTheLiveHome() throws Exception {
        LiveFixture data = new LiveFixture(app);
        ChannelVisibilityListFragment settings = new ChannelVisibilityListFragment();
        Bundle args = new Bundle();
        args.putLong("arg_group_id", data.newsGroupId);
        settings.setArguments(args);
        // Attaching the fragment to a host with commitNow runs its lifecycle, which loads the
        // group's channels; the test then waits for all three.
        Robolectric.buildActivity(AppIntroActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, settings).commitNow();
        TestApp.await(() -> settings.channels.size() == 3);

        settings.moveChannel(0, 2); // Alpha moved below Gamma, as the remote's DOWN key does
        // Runs the save task to completion before the database is queried.
        TestApp.off(Executors.callable(new SortRunnable(settings, true, null, 0)));
        List<String> order = new ArrayList<>(); // the live home's query of a group's channels
        for (ChaineTVEntity c : TestApp.off(() -> data.db.channelDao().findByGroup(data.playlistId, data.newsGroupId))) order.add(c.name);
        // Fixture sort keys 1, 2, 3 give Alpha, Beta, Gamma; moving index 0 to 2 gives Beta,
        // Gamma, Alpha, which the stored order must reproduce.
        assertEquals(List.of("Beta TV", "Gamma TV", "Alpha TV"), order);
    }

    /** Types a PIN in the unlock dialog, confirms it and waits for the check (run off the main thread). */
    static void enterPin(AlertDialog dialog, String pin) throws Exception {
        // The PIN field is the first child of the dialog's custom view panel.
        EditText field = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        field.setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns once the positive button is enabled again or the dialog has closed, which marks
        // the end of the PIN check.
        TestApp.await(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() || !dialog.isShowing());
    }

    @Test
    public void aLockedGroupAsksForThePinRefusesAWrongOneAndOpensWithTheRightOne() throws Exception {
        TestApp.reset();
        VodFixture data = new VodFixture(app);
        TestApp.off(() -> {
            ParentalCodeEntity code = new ParentalCodeEntity(); // as the settings' PIN creation saves it
            code.setUserId(data.userId);
            // The code is stored as its hashPin value, so the dialog's check must hash the typed
            // PIN the same way to match.
            code.setPinCode(GroupCacheStore.hashPin("4321"));
            code.setActive(true);
            data.db.parentalCodeDao().insert(code);
            return null;
        });
        GroupVisibilityListFragment settings = new GroupVisibilityListFragment(); // the settings' lock of a group
        settings.groupLockDao = data.db.groupLockDao();
        settings.userId = data.userId;
        settings.playlistId = data.playlistId;
        settings.parentalUnlocked = true;
        EntryState entry = new EntryState();
        entry.timestamp = data.filmGroupId;
        settings.toggleGroupLock(entry);
        // Submits a no-op after the lock toggle and waits on it, so the home opens only after the
        // toggle's queued work.
        settings.getExecutor().submit(() -> null).get();

        FilmsActivity home = filmsHome();
        // Waits until the recycler's adapter is a FilmsAdapter before using its groups and
        // callback.
        TestApp.await(() -> home.recyclerView.getAdapter() instanceof FilmsAdapter);
        FilmsAdapter drawer = (FilmsAdapter) home.recyclerView.getAdapter();
        // A saved counter value lets the test show that a wrong PIN requested nothing.
        long before = home.requestCounter.get();
        ((FilmsLoadCallback) drawer.onGroupChosen).accept(drawer.groups.get(drawer.indexOfId(data.filmGroupId)));
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no PIN asked", dialog);

        enterPin(dialog, "1111");
        // A wrong PIN records one failed attempt, keeps the dialog open and leaves the counter
        // unchanged.
        assertEquals(1, (int) TestApp.off(() -> data.db.parentalCodeDao().getByUserId(data.userId).getFailedAttempts()));
        assertTrue(dialog.isShowing());
        assertEquals(before, home.requestCounter.get()); // the group did not open
        enterPin(dialog, "4321");
        // After the right PIN the counter grows and the home's current group is the locked film
        // group.
        TestApp.await(() -> home.requestCounter.get() > before);
        assertEquals(data.filmGroupId, home.currentGroupId);
    }
}
